/*
 * Fallback presenter that renders any Card as a leanback ImageCardView showing only the card's
 * title, at the size given by the card_width and card_height dimensions. Colours are read when a
 * view holder is created and applied again whenever a card's selection state changes.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.Card;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

public class CardPresenter extends Presenter {
  /**
   * Both colours stay -1 until onCreateViewHolder reads them from resources, so
   * updateCardBackgroundColor must not run before then.
   */
  private int mSelectedBackgroundColor = -1;
  private int mDefaultBackgroundColor = -1;

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent) {
    mDefaultBackgroundColor =
        ContextCompat.getColor(parent.getContext(), R.color.dark_colorPrimary);
    mSelectedBackgroundColor =
        ContextCompat.getColor(parent.getContext(), R.color.dark_colorAccent);

    // setSelected is overridden so every selection change recolours the card before the base class
    // handles it.
    ImageCardView cardView = new ImageCardView(parent.getContext()) {
      @Override
      public void setSelected(boolean selected) {
        updateCardBackgroundColor(this, selected);
        super.setSelected(selected);
      }
    };

    cardView.setFocusable(true);
    cardView.setFocusableInTouchMode(true);
    // New cards start with the unselected colour.
    updateCardBackgroundColor(cardView, false);

    return new ViewHolder(cardView);
  }

  private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
    int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

    // Color both the card and its info field.
    view.setBackgroundColor(color);
    view.findViewById(R.id.info_field).setBackgroundColor(color);
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, Object item) {
    Card card = (Card) item;
    ImageCardView cardView = (ImageCardView) viewHolder.view;

    cardView.setTitleText(card.getTitle());
    // Content text is cleared on every bind so only the title is shown.
    cardView.setContentText(null);
    cardView.setMainImageAdjustViewBounds(true);
    cardView.setMainImageScaleType(ImageView.ScaleType.CENTER);

    // Set card size from dimension resources.
    Resources res = cardView.getResources();
    int width = res.getDimensionPixelSize(R.dimen.card_width);
    int height = res.getDimensionPixelSize(R.dimen.card_height);
    cardView.setMainImageDimensions(width, height);
  }

  @Override
  public void onUnbindViewHolder(ViewHolder viewHolder) {
    // Dropping both images on unbind lets the recycled view release its drawables.
    ImageCardView cardView = (ImageCardView) viewHolder.view;
    // Remove references to images.
    cardView.setBadgeImage(null);
    cardView.setMainImage(null);
  }
}
