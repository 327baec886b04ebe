/*
 * Presents connection settings cards through ConnectionSettingsCardView items built from the
 * presenter's context and theme.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.ConnectionSettingsCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.ConnectionSettingsCard;

import android.content.Context;

public class ConnectionSettingsCardPresenter  extends ThemedAbstractCardPresenter<ConnectionSettingsCardView> {

  public ConnectionSettingsCardPresenter(Context context, int themeId) {
      super(context, themeId);
  }

  @Override
  protected ConnectionSettingsCardView onCreateView() {
      return new ConnectionSettingsCardView(getContext(), getTheme());
  }

  @Override
  public void onBindViewHolder(final Card card, ConnectionSettingsCardView connectionSettingsCardView) {
    // Every bind replaces the view's tag with the bound card; the view is refreshed only when that
    // card is a ConnectionSettingsCard, so a mismatched card leaves earlier contents on screen.
    connectionSettingsCardView.setTag(card);

    if(card instanceof ConnectionSettingsCard) {
      connectionSettingsCardView.updateUi((ConnectionSettingsCard)card);
    }
  }
}
