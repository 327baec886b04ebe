/*
 * Displays chart cards in ChartsCardView items created from the presenter's context and theme.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.ChartsCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.ChartsCard;

import android.content.Context;

public class ChartsCardPresenter extends ThemedAbstractCardPresenter<ChartsCardView> {

    public ChartsCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected ChartsCardView onCreateView() {
        return new ChartsCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, ChartsCardView chartsCardView) {
        chartsCardView.setTag(card);

        // Only a ChartsCard drives updateUi, while the tag set just before holds whatever card was
        // bound, of any type, and a mismatched card leaves the chart view as it was.
        if(card instanceof ChartsCard) {
            chartsCardView.updateUi((ChartsCard)card);
        }
    }
}
