/*
 * Leanback title bar of the server locations screen: leanback's TitleView (badge, title, search orb)
 * with a themed favourites-only checkbox. A change of the box, from a click on its container or from
 * setChecked, swaps its label and then tells the ShowFavOnlyListener.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.leanback.widget.TitleView;

public class ServerLocationsThemedTitleView extends TitleView {

    private ThemedCheckBox mShowFavOnly;
    private ShowFavOnlyListener mShowFavOnlyListener;

    public interface ShowFavOnlyListener {
        void onTitleCheckedChanged(boolean favoritesOnly);
    }

    public ServerLocationsThemedTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View root = LayoutInflater.from(context).inflate(R.layout.server_locations_title_view, this);
        mShowFavOnly = root.findViewById(R.id.show_fav_only);
        mShowFavOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeFavOnlyText(isChecked);
                if (mShowFavOnlyListener != null) {
                    mShowFavOnlyListener.onTitleCheckedChanged(isChecked);
                }
            }
        });
        root.findViewById(R.id.main_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowFavOnly.toggle();
            }
        });
    }

    public void setShowFavOnlyListener(ShowFavOnlyListener listener) {
        mShowFavOnlyListener = listener;
    }

    public void changeFavOnlyText(boolean favoritesOnly) {
        mShowFavOnly.setText(favoritesOnly ? R.string.tv_show_fav_only : R.string.tv_show_all_servers);
    }

    public void setChecked(boolean checked) {
        mShowFavOnly.setChecked(checked);
    }

    public boolean isChecked() {
        return mShowFavOnly.isChecked();
    }
}
