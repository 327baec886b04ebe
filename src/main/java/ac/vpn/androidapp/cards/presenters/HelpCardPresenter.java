/*
 * Renders help cards as HelpCardView items created with this presenter's context and theme.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.HelpCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.HelpCard;

import android.content.Context;

public class HelpCardPresenter extends ThemedAbstractCardPresenter<HelpCardView> {

    public HelpCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected HelpCardView onCreateView() {
        return new HelpCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, HelpCardView helpCardView) {
        // Tagging happens on every bind, but updateUi runs only for a HelpCard, so other card
        // types keep the view's previous contents.
        helpCardView.setTag(card);

        if(card instanceof HelpCard) {
            helpCardView.updateUi((HelpCard)card);
        }
    }
}
