/*
 * A ListRowPresenter whose row headers use a font from FontUtils and a text colour chosen by
 * theme. Every constructor goes through init, which stores the theme and installs a
 * ThemedRowHeaderPresenter holding its own copy of it. setTheme here changes only the outer field;
 * the installed header presenter keeps its theme unless its own setTheme is called.
 */
package ac.vpn.androidapp.themed;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.FontUtils;

import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;

public class ThemedListRowPresenter extends ListRowPresenter {

    private int theme;

    public ThemedListRowPresenter(int theme) {
        super();
        init(theme);
    }

    public ThemedListRowPresenter(int focusZoomFactor, int theme) {
        super(focusZoomFactor);
        init(theme);
    }

    public ThemedListRowPresenter(int focusZoomFactor, boolean useFocusDimmer, int theme) {
        super(focusZoomFactor, useFocusDimmer);
        init(theme);
    }

    private void init(int theme) {
        this.theme = theme;

        setHeaderPresenter(new ThemedRowHeaderPresenter(theme));
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public static class ThemedRowHeaderPresenter extends RowHeaderPresenter {

        private int theme;

        public ThemedRowHeaderPresenter(int theme) {
            this.theme = theme;
        }

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            Presenter.ViewHolder holder = super.onCreateViewHolder(parent);
            RowHeaderView rowHeaderView = holder.view.findViewById(R.id.row_header);
            // The typeface is set once, when the holder is created, using the font stored under
            // key 14 in FontUtils' font map.
            rowHeaderView.setTypeface(FontUtils.getFont(rowHeaderView.getContext(), FontUtils.getFontMap().get(14)));
            return holder;
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
            // Super binds the header text first; the colour set below then replaces the default on
            // the same RowHeaderView.
            super.onBindViewHolder(holder, item);

            RowHeaderView rowHeaderView = holder.view.findViewById(R.id.row_header);

            // Theme 1 gets dark_gray text; every other value, such as 0 or 2, gets gray_blue.
            if(theme != 1) {
                rowHeaderView.setTextColor(ContextCompat.getColor(rowHeaderView.getContext(), R.color.gray_blue));
            }
            else {
                rowHeaderView.setTextColor(ContextCompat.getColor(rowHeaderView.getContext(), R.color.dark_gray));
            }
        }

        public void setTheme(int theme) {
            this.theme = theme;
        }
    }
}
