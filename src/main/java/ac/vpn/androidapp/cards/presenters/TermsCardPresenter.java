/*
 * Creates TermsCardView instances in the presenter's theme and binds TermsCard items into them.
 * The typed create and bind hooks are reached through AbstractCardPresenter, which adapts
 * leanback's view holder callbacks.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.TermsCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.TermsCard;

import android.content.Context;

public class TermsCardPresenter extends ThemedAbstractCardPresenter<TermsCardView> {

    public TermsCardPresenter(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected TermsCardView onCreateView() {
        return new TermsCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, TermsCardView cardView) {
        // The tag tracks the latest item even if it is not a TermsCard. In that case the view is
        // not refreshed and shows stale content.
        cardView.setTag(card);
        if (card instanceof TermsCard) {
            cardView.updateUi((TermsCard) card);
        }
    }

}
