/*
 * Builds ServerCardView instances in the presenter's theme and binds ServerCard items to them.
 * Unlike the sibling presenters, it can hand an optional long-click listener to each view at
 * creation. Binding happens later through the typed hook called by AbstractCardPresenter.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.ServerCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.ServerCard;

import android.content.Context;
import android.view.View;

public class ServerCardPresenter extends ThemedAbstractCardPresenter<ServerCardView> {

    /**
     * Supplied once at construction and shared by every view this presenter creates. It is null
     * when the two-argument constructor is used.
     */
    private final View.OnLongClickListener onLongClickListener;

    public ServerCardPresenter(Context context, int theme, View.OnLongClickListener onLongClickListener) {
        super(context, theme);
        this.onLongClickListener = onLongClickListener;
    }

    public ServerCardPresenter(Context context, int theme) {
        // Delegates with a null listener, so views created by this presenter receive none.
        this(context, theme, null);
    }

    @Override
    protected ServerCardView onCreateView() {
        // The listener is fixed at view creation, not bind time, so rebinding a reused view never
        // changes it.
        return new ServerCardView(getContext(), getTheme(), getOnLongClickListener());
    }

    @Override
    public void onBindViewHolder(Card card, ServerCardView cardView) {
        // The tag is always updated, but updateUi runs only for ServerCard items. Any other item
        // leaves the previous server's content on screen.
        cardView.setTag(card);
        if (card instanceof ServerCard) {
            cardView.updateUi((ServerCard) card);
        }
    }

    private View.OnLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

}
