/*
 * Presenter for log cards, building each LogCardView from the presenter's context and theme.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.LogCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.LogCard;

import android.content.Context;

public class LogCardPresenter extends ThemedAbstractCardPresenter<LogCardView> {

    public LogCardPresenter(Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected LogCardView onCreateView() {
        return new LogCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, LogCardView logCardView) {
        // The view keeps the bound card as its tag whatever its type, but only a LogCard refreshes
        // what it shows.
        logCardView.setTag(card);

        if(card instanceof LogCard) {
            logCardView.updateUi((LogCard)card);
        }
    }
}
