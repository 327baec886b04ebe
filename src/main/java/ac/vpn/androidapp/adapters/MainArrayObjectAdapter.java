/*
 * Leanback row adapter backed by a plain ArrayList. Every mutating method changes the list first
 * and then fires the matching insert, remove or change notification, so attached views always see
 * ranges that already match the data. Presenters come from the ObjectAdapter constructors or from
 * setPresenter.
 */
package ac.vpn.androidapp.adapters;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.SinglePresenterSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MainArrayObjectAdapter extends ObjectAdapter {
    /**
     * Only this class mutates the list, and callers read it through get, indexOf or the read-only
     * view from unmodifiableList.
     */
    private ArrayList<Object> mItems = new ArrayList<Object>();

    public MainArrayObjectAdapter() {
    }

    public MainArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public MainArrayObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public Object get(int position) {
        return mItems.get(position);
    }

    public int indexOf(Object item) {
        return mItems.indexOf(item);
    }

    public void notifyArrayItemRangeChanged(int position, int count) {
        notifyItemRangeChanged(position, count);
    }

    public void add(Object item) {
        add(mItems.size(), item);
    }

    public void add(int position, Object item) {
        mItems.add(position, item);
        notifyItemRangeInserted(position, 1);
    }

    /**
     * An empty collection returns early, so no zero-length insert is announced.
     */
    public void addAll(int position, Collection items) {
        final int itemCount = items.size();
        if (itemCount == 0) {
            return;
        }
        mItems.addAll(position, items);
        notifyItemRangeInserted(position, itemCount);
    }

    /**
     * Removes only the first equal item, and returns false and sends no notification when the item
     * is absent.
     */
    public boolean remove(Object item) {
        int index = mItems.indexOf(item);
        if (index >= 0) {
            mItems.remove(index);
            notifyItemRangeRemoved(index, 1);
        }
        return index >= 0;
    }

    public void replace(int position, Object item) {
        mItems.set(position, item);
        notifyItemRangeChanged(position, 1);
    }

    /**
     * Count is clamped to the items left after position: with size 5, position 3 and count 10, it
     * removes 2. A position at or past the end gives 0 and no notification.
     */
    public int removeItems(int position, int count) {
        int itemCount = Math.min(count, mItems.size() - position);
        if (itemCount <= 0) {
            return 0;
        }

        // Removing at the same index repeatedly works because each removal shifts the next item
        // down into that position.
        for (int i = 0; i < itemCount; i++) {
            mItems.remove(position);
        }

        notifyItemRangeRemoved(position, itemCount);
        return itemCount;
    }

    public void clear() {
        // The size is taken before clearing so the removal notice covers the old range.
        int itemCount = mItems.size();
        if (itemCount == 0) {
            return;
        }
        mItems.clear();
        notifyItemRangeRemoved(0,  itemCount);
    }

    /**
     * Returns an unmodifiable list of items.
     * All modifications to this array object adapter should be done through this class.
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> unmodifiableList() {
        return Collections.unmodifiableList((List<E>) mItems);
    }

    public void replaceAll(Collection items) {
        final int itemCount = items.size();
        // An empty collection leaves the current items unchanged.
        if (itemCount == 0) return;

        // Rows in both lists are changed, extra new rows inserted and extra old rows removed.
        final int oldCount = mItems.size();
        mItems.clear();
        mItems.addAll(0, items);
        notifyItemRangeChanged(0,  Math.min(oldCount, itemCount));
        if (itemCount > oldCount) {
            notifyItemRangeInserted(oldCount, itemCount - oldCount);
        } else if (oldCount > itemCount) {
            notifyItemRangeRemoved(itemCount, oldCount - itemCount);
        }
    }

    public void reload() {
        notifyItemRangeChanged(0, mItems.size());
    }

    public void setPresenter(Presenter presenter) {
        setPresenterSelector(new SinglePresenterSelector(presenter));
    }

    @Override
    public boolean isImmediateNotifySupported() {
        return true;
    }
}
