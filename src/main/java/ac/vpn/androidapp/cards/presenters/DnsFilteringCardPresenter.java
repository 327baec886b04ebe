/*
 * Presenter for DNS filtering cards: each view is a DnsFilteringCardView made from the presenter's
 * context and theme and refreshed from the card on bind.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.DnsFilteringCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.DnsFilteringCard;

import android.content.Context;

public class DnsFilteringCardPresenter extends ThemedAbstractCardPresenter<DnsFilteringCardView> {

    public DnsFilteringCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected DnsFilteringCardView onCreateView() {
        return new DnsFilteringCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, DnsFilteringCardView dnsFilteringCardView) {
        dnsFilteringCardView.setTag(card);

        // The type check guards the cast, and a card that is not a DnsFilteringCard keeps only the
        // tag set above.
        if(card instanceof DnsFilteringCard) {
            dnsFilteringCardView.updateUi((DnsFilteringCard)card);
        }
    }
}
