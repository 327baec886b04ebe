/*
 * Builds the focusable leanback card for a ThemesCard, with an image and a title in an info area
 * over it. The constructor inflates card_themes as this view's children and stores the theme
 * number. updateUi finds those children, fills the title and the optional image, and passes the
 * stored theme to the container, title and info area.
 */
package ac.vpn.androidapp.cards.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.ThemesCard;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedNonOverlappingRelativeLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.leanback.widget.BaseCardView;

public class ThemesCardView extends BaseCardView {

    /**
     * Set once at construction; updateUi also passes it to getDrawableResId.
     */
    private int theme;

    /**
     * These are private, so other classes always build the card with a theme and an inflated
     * layout.
     */
    private ThemesCardView(Context context) {
        super(context);
    }

    private ThemesCardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private ThemesCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ThemesCardView(Context context, int theme) {
        super(context, null, R.style.NoBackgroundImageCardViewStyle);
        this.theme = theme;
        LayoutInflater.from(getContext()).inflate(R.layout.card_themes, this);

        this.setFocusable(true);
        this.setCardType(CARD_TYPE_INFO_OVER);
    }

    public void updateUi(ThemesCard card) {
        // Handle theme
        ThemedLinearLayout rlContainer = findViewById(R.id.llMainContainer);
        rlContainer.setThemedAppearance(this.theme);

        final AppCompatImageView imageView = findViewById(R.id.ivImage);
        // Skipped when the card has no drawable id, leaving ivImage as it was.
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
