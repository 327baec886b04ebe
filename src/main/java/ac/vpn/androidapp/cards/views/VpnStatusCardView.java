/*
 * Shows a VpnStatusCard as a focusable leanback card styled by a single theme value. The public
 * constructor keeps the theme, inflates card_vpn_status into this view and sets the info-over card
 * type. updateUi then looks up the inflated children by id and pushes the card's title, its
 * optional drawable and the stored theme into them, so it depends on that constructor having
 * inflated the layout.
 */
package ac.vpn.androidapp.cards.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.VpnStatusCard;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedNonOverlappingRelativeLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.leanback.widget.BaseCardView;

public class VpnStatusCardView extends BaseCardView {
    /**
     * Private and leaving theme unset, so code outside this class must use the themed constructor.
     */
    private VpnStatusCardView(Context context) {
        super(context);
    }

    private VpnStatusCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private VpnStatusCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VpnStatusCardView(Context context, int theme) {
        super(context, null, R.style.NoBackgroundImageCardViewStyle);

        this.theme = theme;

        LayoutInflater.from(getContext()).inflate(R.layout.card_vpn_status, this);

        setFocusable(true);
        setCardType(CARD_TYPE_INFO_OVER);
    }

    public void updateUi(VpnStatusCard card) {
        ((ThemedLinearLayout) findViewById(R.id.llMainContainer)).setThemedAppearance(theme);
        AppCompatImageView ivImage = findViewById(R.id.ivImage);

        // A card with no drawable leaves the previous image in place.
        if (card.hasDrawableResId())
            ivImage.setImageResource(card.getDrawableResId(theme));

        ThemedTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(card.getTitle());
        tvTitle.setThemedAppearance(theme);
        ((ThemedNonOverlappingRelativeLayout) findViewById(R.id.rlInfoArea)).setThemedAppearance(theme);
    }

    private int theme;
}
