/*
 * Creates VpnBehaviourCardView instances in the presenter's theme and binds VpnBehaviourCard items
 * into them. The base presenter converts leanback's untyped holder callbacks into these typed
 * methods, so each view can be reused for later items.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.VpnBehaviourCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.VpnBehaviourCard;

import android.content.Context;

public class VpnBehaviourCardPresenter extends ThemedAbstractCardPresenter<VpnBehaviourCardView> {

    public VpnBehaviourCardPresenter(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected VpnBehaviourCardView onCreateView() {
        return new VpnBehaviourCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, VpnBehaviourCardView cardView) {
        // Tagging comes first and is unconditional. A mismatched item type skips the refresh and
        // leaves the previous card's content visible.
        cardView.setTag(card);
        if (card instanceof VpnBehaviourCard) {
            cardView.updateUi((VpnBehaviourCard) card);
        }
    }

}
