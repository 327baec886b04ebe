/*
 * Shows a news item as a focusable leanback card with its title, formatted date and a marker for
 * unseen items. The constructor inflates card_news and keeps a theme number. updateUi passes that
 * theme to each themed child while reading the text from the card's NewsItem. The setSelected
 * override hides the marker whenever the selection changes.
 */
package ac.vpn.androidapp.cards.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.NewsCard;
import ac.vpn.androidapp.utils.TvCommonUtilities;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedNonOverlappingRelativeLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;
import androidx.leanback.widget.BaseCardView;

public class NewsCardView extends BaseCardView {

    private int theme;

    private NewsCardView(Context context) {
        super(context);
    }

    private NewsCardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private NewsCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NewsCardView(Context context, int theme) {
        super(context, null, R.style.NoBackgroundBaseCardViewStyle);
        this.theme = theme;
        // Uses a different style from the image cards and sets no card type, so the card keeps
        // whatever type the style or BaseCardView default gives it.
        LayoutInflater.from(getContext()).inflate(R.layout.card_news, this);
        this.setFocusable(true);
    }

    /**
     * The marker is INVISIBLE, keeping its space, when TvCommonUtilities reports the item's id as
     * seen, and VISIBLE otherwise. This is the only place it can become visible again.
     */
    public void updateUi(NewsCard card) {
        // Handle theme
        ThemedLinearLayout rlContainer = findViewById(R.id.llMainContainer);
        rlContainer.setThemedAppearance(this.theme);

        ThemedTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(card.getNewsItem().getTitle());
        tvTitle.setThemedAppearance(this.theme);

        (
                (ThemedNonOverlappingRelativeLayout) findViewById(R.id.rlDateContainer)
        ).setThemedAppearance(this.theme);

        // Set formatted date in R.id.tvDate view
        final ThemedTextView tvDate = findViewById(R.id.tvDate);
        tvDate.setText(
                card.getNewsItem().getFormattedDate()
        );
        tvDate.setThemedAppearance(this.theme);

        // Set (or hide) the "new" indicator
        (
                (ThemedImageView) findViewById(R.id.ivNewIndicator)
        ).setVisibility(
                TvCommonUtilities.isNewsSeen(getContext(), card.getNewsItem().getId()) ? INVISIBLE : VISIBLE
        );
    }

    /**
     * Hides the marker for both true and false, before BaseCardView handles the selection.
     */
    @Override
    public void setSelected(boolean selected) {
        // Hide the new indicator when selected
        findViewById(R.id.ivNewIndicator).setVisibility(INVISIBLE);

        // Call super class to complete processing
        super.setSelected(selected);
    }
}
