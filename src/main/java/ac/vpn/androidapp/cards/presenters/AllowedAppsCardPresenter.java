/*
 * Presenter for allowed-apps cards: it creates an AllowedAppsCardView with its context and theme
 * and refreshes that view from the bound card.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.AllowedAppsCardView;
import ac.vpn.androidapp.helpers.cards.AllowedAppsCard;
import ac.vpn.androidapp.helpers.cards.Card;

import android.content.Context;

public class AllowedAppsCardPresenter extends ThemedAbstractCardPresenter<AllowedAppsCardView> {

    public AllowedAppsCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected AllowedAppsCardView onCreateView() {
        return new AllowedAppsCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, AllowedAppsCardView allowedAppsCardView) {
        // The card is stored as the view's tag before the type check, so a card of another type is
        // still attached, but only an AllowedAppsCard updates the UI.
        allowedAppsCardView.setTag(card);

        if(card instanceof AllowedAppsCard) {
            allowedAppsCardView.updateUi((AllowedAppsCard) card);
        }
    }
}
