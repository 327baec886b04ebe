/*
 * Creates ProtocolPortCardView instances in the presenter's theme and fills them from
 * ProtocolPortCard items. AbstractCardPresenter turns leanback's untyped view holder calls into
 * these typed overrides, so a view built once can be rebound to other items.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.ProtocolPortCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.ProtocolPortCard;

import android.content.Context;

public class ProtocolPortCardPresenter extends ThemedAbstractCardPresenter<ProtocolPortCardView> {

    public ProtocolPortCardPresenter(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected ProtocolPortCardView onCreateView() {
        return new ProtocolPortCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, ProtocolPortCardView cardView) {
        // Tagging happens for every item, even one that fails the type check. In that case
        // updateUi is skipped and the view keeps its earlier content.
        cardView.setTag(card);
        if (card instanceof ProtocolPortCard) {
            cardView.updateUi((ProtocolPortCard) card);
        }
    }

}
