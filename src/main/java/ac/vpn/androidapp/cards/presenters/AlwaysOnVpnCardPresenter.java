/*
 * Binds always-on VPN cards to an AlwaysOnVpnCardView built from this presenter's context and
 * theme.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.AlwaysOnVpnCardView;
import ac.vpn.androidapp.helpers.cards.AlwaysOnVpnCard;
import ac.vpn.androidapp.helpers.cards.Card;

import android.content.Context;

public class AlwaysOnVpnCardPresenter extends ThemedAbstractCardPresenter<AlwaysOnVpnCardView> {

    public AlwaysOnVpnCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected AlwaysOnVpnCardView onCreateView() {
        return new AlwaysOnVpnCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, AlwaysOnVpnCardView alwaysOnVpnCardView) {
        // Tagging comes first so the view always carries its card; updateUi runs only when the
        // card is an AlwaysOnVpnCard, and any other card leaves the view's contents untouched.
        alwaysOnVpnCardView.setTag(card);

        if(card instanceof AlwaysOnVpnCard) {
            alwaysOnVpnCardView.updateUi((AlwaysOnVpnCard) card);
        }
    }
}
