/*
 * Creates ThemesCardView instances in the presenter's theme and fills them from ThemesCard items.
 * AbstractCardPresenter forwards leanback's create and bind calls to these typed overrides.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.ThemesCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.ThemesCard;

import android.content.Context;

public class ThemesCardPresenter extends ThemedAbstractCardPresenter<ThemesCardView> {

    public ThemesCardPresenter(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected ThemesCardView onCreateView() {
        return new ThemesCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, ThemesCardView cardView) {
        // The tag is set for any item. Only a ThemesCard triggers updateUi, so other items leave
        // the view as previously bound.
        cardView.setTag(card);
        if (card instanceof ThemesCard) {
            cardView.updateUi((ThemesCard) card);
        }
    }

}
