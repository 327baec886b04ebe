/*
 * Displays an always-on VPN tile as a leanback info-over card. The public constructor stores the
 * theme and inflates card_always_on_vpn into the view. updateUi then looks up the inflated
 * children to apply the theme, the themed image and the title. It relies on that inflation having
 * happened first.
 */
package ac.vpn.androidapp.cards.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.AlwaysOnVpnCard;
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
public class AlwaysOnVpnCardView extends BaseCardView {

    /**
     * Used on each updateUi call both to theme the children and to pick the drawable variant.
     */
    private int theme;

    /**
     * All standard constructors are private, so XML inflation is not possible. Only the (Context,
     * int) constructor produces a usable card.
     */
    private AlwaysOnVpnCardView(Context context) {
        super(context);
    }

    private AlwaysOnVpnCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AlwaysOnVpnCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlwaysOnVpnCardView(Context context, int theme) {
        // The style resource sits in the defStyleAttr argument, with no attribute set.
        super(context, null, R.style.NoBackgroundImageCardViewStyle);

        this.theme = theme;

        // Attaches the layout's views directly under this card, so findViewById in updateUi
        // searches them.
        LayoutInflater.from(getContext()).inflate(R.layout.card_always_on_vpn, this);
        setFocusable(true);
        setCardType(CARD_TYPE_INFO_OVER);
    }

    public void updateUi(AlwaysOnVpnCard alwaysOnVpnCard) {
        ThemedLinearLayout llMainContainer = findViewById(R.id.llMainContainer);
        llMainContainer.setThemedAppearance(theme);

        AppCompatImageView ivImage = findViewById(R.id.ivImage);

        // Without a drawable, a recycled view keeps any image set by a previous bind.
        if (alwaysOnVpnCard.hasDrawableResId()) {
            ivImage.setImageResource(alwaysOnVpnCard.getDrawableResId(theme));
        }

        // The title and all themed containers are reapplied on every bind, so a reused view
        // reflects only the current card.
        ThemedTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(alwaysOnVpnCard.getTitle());
        tvTitle.setThemedAppearance(theme);

        ThemedNonOverlappingRelativeLayout llInfoArea = findViewById(R.id.rlInfoArea);
        llInfoArea.setThemedAppearance(theme);
    }

}
