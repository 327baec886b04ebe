/*
 * Shows credits cards in CreditsCardView items built with the presenter's context and theme.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.CreditsCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.CreditsCard;

import android.content.Context;

public class CreditsCardPresenter extends ThemedAbstractCardPresenter<CreditsCardView> {

    public CreditsCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected CreditsCardView onCreateView() {
        return new CreditsCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, CreditsCardView creditsCardView) {
        // Binding always tags the view with the card; only a CreditsCard is passed to updateUi,
        // and other types leave the view as it was.
        creditsCardView.setTag(card);

        if(card instanceof CreditsCard) {
            creditsCardView.updateUi((CreditsCard)card);
        }
    }
}
