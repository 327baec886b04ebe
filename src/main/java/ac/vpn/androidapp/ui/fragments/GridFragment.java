/*
 * A page of BrowseSupportFragment that shows its adapter in a VerticalGridPresenter's grid (leanback's
 * lb_vertical_grid_fragment, the grid placed in browse_grid_dock). The presenter, adapter and click
 * listener may be set before the view exists; they are applied when it is made.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.VerticalGridPresenter;

/**
 * Acts as a BrowseSupportFragment page through mMainFragmentAdapter. setGridPresenter has to be
 * called before the view is created, because onCreateView uses mGridPresenter without a check.
 */
public class GridFragment extends Fragment implements BrowseSupportFragment.MainFragmentAdapterProvider {
    private final BrowseSupportFragment.MainFragmentAdapter<GridFragment> mMainFragmentAdapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);
    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private ObjectAdapter mAdapter;
    private OnItemViewClickedListener mOnItemViewClickedListener;
    /**
     * -1 means no selection was requested. A requested position is kept so onCreateView can apply
     * it to a new grid.
     */
    private int mSelectedPosition = -1;

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        mGridPresenter = gridPresenter;
        // Passes the stored listener on, so a listener set before the presenter still takes
        // effect.
        mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
    }

    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        // Without a grid view the adapter is only stored, and onCreateView binds it later.
        if (mGridViewHolder != null) {
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        }
    }

    public ObjectAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mOnItemViewClickedListener = listener;
        if (mGridPresenter != null) {
            mGridPresenter.setOnItemViewClickedListener(listener);
        }
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        if (mGridViewHolder != null) {
            mGridViewHolder.getGridView().setSelectedPosition(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lb_vertical_grid_fragment, container, false);
        ViewGroup gridDock = root.findViewById(R.id.browse_grid_dock);
        mGridViewHolder = mGridPresenter.onCreateViewHolder(gridDock);
        gridDock.addView(mGridViewHolder.view);
        // Re-runs the setters so that an adapter or position set before the view existed reaches
        // the new holder.
        setAdapter(mAdapter);
        if (mSelectedPosition != -1) {
            setSelectedPosition(mSelectedPosition);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the hosting browse fragment that this page's view is ready.
        getMainFragmentAdapter().getFragmentHost().notifyViewCreated(mMainFragmentAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the holder cleared, the setters only store their values again until the next
        // onCreateView.
        mGridViewHolder = null;
    }
}
