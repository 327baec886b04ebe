/*
 * Adapts leanback's Presenter, whose callbacks use an untyped ViewHolder and Object item, to typed
 * card callbacks. Creation wraps the subclass's onCreateView result in a ViewHolder. Binding casts
 * the item to Card and the holder's view to T. Unbinding forwards to an empty hook. The leanback
 * overrides are final, so subclasses can implement only the typed methods.
 */
package ac.vpn.androidapp.cards.presenters.base;

import ac.vpn.androidapp.helpers.cards.Card;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

public abstract class AbstractCardPresenter<T extends BaseCardView> extends Presenter {

    private static final String TAG = AbstractCardPresenter.class.getSimpleName();

    private final Context mContext;

    public AbstractCardPresenter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        T cardView = onCreateView();
        return new ViewHolder(cardView);
    }

    protected abstract T onCreateView();

    @Override
    public final void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // A non-Card item throws ClassCastException here. Because of erasure, the T cast checks
        // only against BaseCardView, so a view of the wrong subtype fails later inside the
        // subclass override.
        onBindViewHolder((Card) item, (T) viewHolder.view);
    }

    public abstract void onBindViewHolder(Card card, T cardView);

    @Override
    public final void onUnbindViewHolder(ViewHolder viewHolder) {
        onUnbindViewHolder((T) viewHolder.view);
    }

    /**
     * Does nothing by default. Subclasses may override it to release per-item state when a view is
     * recycled.
     */
    public void onUnbindViewHolder(T cardView) {
    }

}
