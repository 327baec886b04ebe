/*
 * Presenter for credentials cards, creating a CredentialsCardView with its context and theme and
 * updating it from each bound CredentialsCard.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.CredentialsCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.CredentialsCard;

import android.content.Context;

public class CredentialsCardPresenter extends ThemedAbstractCardPresenter<CredentialsCardView> {

    public CredentialsCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected CredentialsCardView onCreateView() {
        return new CredentialsCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, CredentialsCardView credentialsCardView) {
        // The card is attached as the view's tag before the type check, so a card of another type
        // is tagged but not shown.
        credentialsCardView.setTag(card);

        if(card instanceof CredentialsCard) {
            credentialsCardView.updateUi((CredentialsCard)card);
        }
    }
}
