/*
 * Presenter for the connect card, creating a ConnectCardView with the given context and theme and
 * filling it from the card on each bind.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.ConnectCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.ConnectCard;

import android.content.Context;

public class ConnectCardPresenter extends ThemedAbstractCardPresenter<ConnectCardView> {

  public ConnectCardPresenter(Context context, int themeId) {
    super(context, themeId);
  }

  @Override
  protected ConnectCardView onCreateView() {
    return new ConnectCardView(getContext(), getTheme());
  }

  @Override
  public void onBindViewHolder(Card card, ConnectCardView connectCardView) {
    // The tag is replaced on every bind, while the UI refresh needs a ConnectCard.
    connectCardView.setTag(card);

    if(card instanceof ConnectCard) {
      connectCardView.updateUi((ConnectCard) card);
    }
  }
}
