/*
 * Renders a LogCard as a focusable leanback card with an image and a title in an info area laid
 * over it. Construction inflates card_log as this view's children and keeps the theme. updateUi
 * must come after that, since it finds those children by id to fill the title, the optional image
 * and their themed appearance.
 */
package ac.vpn.androidapp.cards.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.LogCard;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedNonOverlappingRelativeLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.leanback.widget.BaseCardView;

public class LogCardView extends BaseCardView {

    /**
     * Stored once and reused for all themed views and for choosing the card's drawable.
     */
    private int theme;

    /**
     * Kept private, so callers from other classes have to supply a theme.
     */
    private LogCardView(Context context) {
        super(context);
    }

    private LogCardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private LogCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LogCardView(Context context, int theme) {
        super(context, null, R.style.NoBackgroundImageCardViewStyle);
        this.theme = theme;
        LayoutInflater.from(getContext()).inflate(R.layout.card_log, this);

        this.setFocusable(true);
        this.setCardType(CARD_TYPE_INFO_OVER);
    }

    public void updateUi(LogCard card) {
        // Handle theme
        ThemedLinearLayout rlContainer = findViewById(R.id.llMainContainer);
        rlContainer.setThemedAppearance(this.theme);

        final AppCompatImageView imageView = findViewById(R.id.ivImage);
        // When the card has no drawable id, ivImage keeps its current image.
        if (card.hasDrawableResId()) {
            imageView.setImageResource(card.getDrawableResId(this.theme));
        }

        ThemedTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(card.getTitle());
        tvTitle.setThemedAppearance(this.theme);

        (
                (ThemedNonOverlappingRelativeLayout) findViewById(R.id.rlInfoArea)
        ).setThemedAppearance(this.theme);
    }
}
