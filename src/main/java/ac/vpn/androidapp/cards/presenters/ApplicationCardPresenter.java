/*
 * Presenter that turns application cards into ApplicationCardView items, each built with the
 * presenter's context and theme.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.ApplicationCardView;
import ac.vpn.androidapp.helpers.cards.ApplicationCard;
import ac.vpn.androidapp.helpers.cards.Card;

import android.content.Context;

public class ApplicationCardPresenter extends ThemedAbstractCardPresenter<ApplicationCardView> {

    public ApplicationCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected ApplicationCardView onCreateView() {
        return new ApplicationCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, ApplicationCardView applicationCardView) {
        // The bound card becomes the view's tag in every case, while other Card types are tagged
        // but skip the updateUi call.
        applicationCardView.setTag(card);

        if(card instanceof ApplicationCard) {
            applicationCardView.updateUi((ApplicationCard) card);
        }
    }
}
