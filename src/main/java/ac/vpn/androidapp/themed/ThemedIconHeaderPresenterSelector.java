/*
 * Supplies row-header presenters like the plain header selector but with an icon: each bound
 * header gets its icon ids for themes 1 and 2 and its name, then both views receive the
 * presenter's theme. Every getPresenter call makes a new presenter holding a copy of the current
 * theme, so setTheme on the selector reaches only presenters created later.
 */
package ac.vpn.androidapp.themed;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

public class ThemedIconHeaderPresenterSelector extends PresenterSelector {

    private int theme;

    public ThemedIconHeaderPresenterSelector(int theme) {
        this.theme = theme;
    }

    @Override
    public Presenter getPresenter(Object o) {
        return new ThemedHeaderItemPresenter(theme);
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    private static class ThemedHeaderItemPresenter extends RowHeaderPresenter {

        private float mUnselectedAlpha;
        private int theme;

        public ThemedHeaderItemPresenter(int theme) {
            this.theme = theme;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            // Kept per presenter so onSelectLevelChanged can interpolate from it; the new view
            // starts at this dimmed alpha.
            mUnselectedAlpha = parent.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.icon_header_item, parent, false);

            view.setAlpha(mUnselectedAlpha);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {

            Row row = (Row) item;
            // Rows must carry a ThemedIconHeaderItem, or this cast throws.
            ThemedIconHeaderItem headerItem = (ThemedIconHeaderItem) row.getHeaderItem();

            View rootView = vh.view;
            rootView.setFocusable(true);

            ThemedImageView icon = rootView.findViewById(R.id.header_icon);

            // The ids for themes 1 and 2 are passed together before the theme is applied below; a
            // header without a wrapper passes -1 for both.
            icon.setThemedImageResource(headerItem.getDrawableResId(1), headerItem.getDrawableResId(2));

            icon.setThemedAppearance(theme);

            ThemedTextView label = rootView.findViewById(R.id.header_label);

            label.setText(headerItem.getName());

            label.setThemedAppearance(theme);
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder vh) {
        }

        @Override
        protected void onSelectLevelChanged(ViewHolder vh) {
            // Same linear fade as the plain header: select level 0 keeps the unselected alpha and
            // level 1 gives 1.0.
            vh.view.setAlpha(mUnselectedAlpha + vh.getSelectLevel() *
                    (1.0f - mUnselectedAlpha));
        }

        public void setTheme(int theme) {
            this.theme = theme;
        }
    }
}
