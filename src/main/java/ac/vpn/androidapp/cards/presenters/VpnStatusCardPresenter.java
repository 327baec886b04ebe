/*
 * Creates VpnStatusCardView instances in the presenter's theme and fills them from VpnStatusCard
 * items. Leanback's generic create and bind callbacks arrive here through AbstractCardPresenter.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.VpnStatusCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.VpnStatusCard;

import android.content.Context;

public class VpnStatusCardPresenter extends ThemedAbstractCardPresenter<VpnStatusCardView> {

    public VpnStatusCardPresenter(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected VpnStatusCardView onCreateView() {
        return new VpnStatusCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, VpnStatusCardView cardView) {
        // The tag always reflects the latest bound item. Only VpnStatusCard items refresh the
        // view's UI.
        cardView.setTag(card);
        if (card instanceof VpnStatusCard) {
            cardView.updateUi((VpnStatusCard) card);
        }
    }

}
