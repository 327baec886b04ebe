/*
 * Displays a connect tile as a leanback info-over card. The public constructor stores the theme
 * and inflates card_connect into itself. updateUi then pulls the children by id and applies the
 * theme, the themed image and the title, so it must only be called on a constructed card.
 */
package ac.vpn.androidapp.cards.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.ConnectCard;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedNonOverlappingRelativeLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.leanback.widget.BaseCardView;

@SuppressLint("ViewConstructor")
public class ConnectCardView extends BaseCardView {

    /**
     * Passed to every themed child and to the card's drawable lookup during updateUi.
     */
    private int theme;

    /**
     * Being private, the standard constructors block XML inflation. Only the themed constructor
     * creates the card.
     */
    private ConnectCardView(Context context) {
        super(context);
    }

    private ConnectCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ConnectCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ConnectCardView(Context context, int theme) {
        // Null attrs, with the no-background card style in the defStyleAttr position.
        super(context, null, R.style.NoBackgroundImageCardViewStyle);

        this.theme = theme;

        // The layout's views become direct children here, which updateUi's findViewById relies on.
        LayoutInflater.from(getContext()).inflate(R.layout.card_connect, this);
        setFocusable(true);
        setCardType(CARD_TYPE_INFO_OVER);
    }

    public void updateUi(ConnectCard connectCard) {
        ThemedLinearLayout llMainContainer = findViewById(R.id.llMainContainer);
        llMainContainer.setThemedAppearance(theme);

        AppCompatImageView ivImage = findViewById(R.id.ivImage);

        // Skipped when there is no drawable, so a recycled view may still show its previous image.
        if (connectCard.hasDrawableResId()) {
            ivImage.setImageResource(connectCard.getDrawableResId(theme));
        }

        ThemedTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(connectCard.getTitle());
        tvTitle.setThemedAppearance(theme);

        ThemedNonOverlappingRelativeLayout llInfoArea = findViewById(R.id.rlInfoArea);
        llInfoArea.setThemedAppearance(theme);
    }

}
