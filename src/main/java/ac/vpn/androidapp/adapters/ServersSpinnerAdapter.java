/*
 * Supplies the rows of a spinner of VPN servers, reading each Server from the list passed to the
 * constructor, which is held by reference. getView builds the closed spinner row, which has a
 * dropdown indicator, and getDropDownView builds each row of the open list. Both inflate a layout
 * only when no recycled view is offered, keep its child views in a holder stored as the view's
 * tag, and then set the profile name, up to two flags and theme-dependent colours. setTheme
 * changes the shared theme field and redraws the rows, while findItemPosition and containsItem let
 * callers locate a Server in the list.
 */
package ac.vpn.androidapp.adapters;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.PreferencesTabFragment;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.views.ThemedCheckedTextView;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ServersSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    private ArrayList<Server> servers;
    private LayoutInflater inflater = null;
    /**
     * Only PreferencesTabFragment.Theme.LIGHT selects the gray styling; any other value, including
     * this default of 0 unless it equals LIGHT, gets the blue styling.
     */
    private int theme = 0;

    public ServersSpinnerAdapter(Context context, ArrayList<Server> servers, int theme) {
        super();
        this.context = context;
        this.servers = servers;
        // Obtained once here; both view methods inflate through it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theme = theme;
    }

    @Override
    public int getCount() {
        // A null list throws inside size(); the catch turns that into zero rows instead of a
        // crash.
        try {
            return servers.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // A null list or a position outside 0..size()-1 yields null, which both view methods turn
        // into a null return.
        try {
            return servers.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; only the position identifies a
        // server.
        return 0;
    }

    /**
     * Caches the children of country_spinner_item so findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder {

        private LinearLayout llMainContainer;
        private ThemedTextView text1;
        private ThemedImageView ivDropdownIndicator;
        private RoundedImageView ivSecondaryFlag;
        private RoundedImageView ivPrimaryFlag;
    }

    /**
     * The dropdown layout has no indicator, so it gets its own holder type.
     */
    private static class DropdownViewHolder {
        private LinearLayout llMainContainer;
        private ThemedCheckedTextView text1;

        private RoundedImageView ivSecondaryFlag;
        private RoundedImageView ivPrimaryFlag;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.country_spinner_item, parent, false);
            holder = new ViewHolder();
            holder.llMainContainer = convertView.findViewById(R.id.llMainContainer);
            holder.text1 = convertView.findViewById(android.R.id.text1);
            holder.ivSecondaryFlag = convertView.findViewById(R.id.ivSecondaryFlag);
            holder.ivPrimaryFlag = convertView.findViewById(R.id.ivPrimaryFlag);
            holder.ivDropdownIndicator = convertView.findViewById(R.id.ivDropdownIndicator);

            // Stores the holder on the view so a recycled view can reach its children without
            // further lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Server item = (Server) getItem(position);
        if (item != null) {
            holder.text1.setText(item.toVpnProfileName());
            holder.text1.setThemedAppearance(theme);

            Drawable flag1 = item.getFlag(context);
            holder.ivPrimaryFlag.setImageDrawable(flag1);
            // A recycled row may still show the previous server's flag, so both the image and the
            // visibility are set on every call; GONE also frees the space an absent flag would
            // take.
            holder.ivPrimaryFlag.setVisibility(flag1 != null ? View.VISIBLE : View.GONE);

            Drawable flag2 = item.getSecondaryFlag(context);
            holder.ivSecondaryFlag.setImageDrawable(flag2);
            holder.ivSecondaryFlag.setVisibility(flag2 != null ? View.VISIBLE : View.GONE);

            holder.ivDropdownIndicator.setThemedAppearance(theme);

            // For example, theme LIGHT gives a gray-stroke background with gray flag borders, and
            // any other theme gives a blue stroke with blue borders.
            if (theme != PreferencesTabFragment.Theme.LIGHT) {
                holder.llMainContainer.setBackgroundResource(R.drawable.bg_transparent_rounded_corners_blue_stroke);
                holder.ivPrimaryFlag.setBorderColor(ContextCompat.getColor(context, R.color.blue));
                holder.ivSecondaryFlag.setBorderColor(ContextCompat.getColor(context, R.color.blue));
            } else {
                holder.llMainContainer.setBackgroundResource(R.drawable.bg_transparent_rounded_corners_gray_stroke);
                holder.ivPrimaryFlag.setBorderColor(ContextCompat.getColor(context, R.color.gray));
                holder.ivSecondaryFlag.setBorderColor(ContextCompat.getColor(context, R.color.gray));
            }

        } else {
            // Reached when getItem found no server at this position.
            return null;
        }

        return convertView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        DropdownViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.country_spinner_dropdown_item, parent, false);
            holder = new DropdownViewHolder();
            holder.llMainContainer = convertView.findViewById(R.id.llMainContainer);
            // This layout names its text view textX1 rather than android.R.id.text1.
            holder.text1 = convertView.findViewById(R.id.textX1);
            holder.ivSecondaryFlag = convertView.findViewById(R.id.ivSecondaryFlag);
            holder.ivPrimaryFlag = convertView.findViewById(R.id.ivPrimaryFlag);

            convertView.setTag(holder);
        } else {
            holder = (DropdownViewHolder) convertView.getTag();
        }

        final Server item = (Server) getItem(position);
        if (item != null) {
            holder.text1.setText(item.toVpnProfileName());
            holder.text1.setThemedAppearance(theme);

            Drawable flag1 = item.getFlag(context);
            holder.ivPrimaryFlag.setImageDrawable(flag1);
            holder.ivPrimaryFlag.setVisibility(flag1 != null ? View.VISIBLE : View.GONE);

            Drawable flag2 = item.getSecondaryFlag(context);
            holder.ivSecondaryFlag.setImageDrawable(flag2);
            holder.ivSecondaryFlag.setVisibility(flag2 != null ? View.VISIBLE : View.GONE);

            // Open-list rows get a solid primary colour as their background, where the closed row
            // uses a transparent stroked shape.
            if (theme != PreferencesTabFragment.Theme.LIGHT) {
                holder.llMainContainer.setBackgroundResource(R.color.dark_colorPrimary);
                holder.ivPrimaryFlag.setBorderColor(ContextCompat.getColor(context, R.color.blue));
                holder.ivSecondaryFlag.setBorderColor(ContextCompat.getColor(context, R.color.blue));
            } else {
                holder.llMainContainer.setBackgroundResource(R.color.light_colorPrimary);
                holder.ivPrimaryFlag.setBorderColor(ContextCompat.getColor(context, R.color.gray));
                holder.ivSecondaryFlag.setBorderColor(ContextCompat.getColor(context, R.color.gray));
            }
        } else {
            return null;
        }

        return convertView;
    }

    public void setTheme(int theme) {
        this.theme = theme;
        // Makes the spinner call getView and getDropDownView again, so rows already on screen take
        // the new theme.
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first index whose entry equals server, or -1 if none does; null
     * entries are skipped.
     */
    public int findItemPosition(Server server) {
        for (int i = 0; i < servers.size(); i++) {
            Server item = servers.get(i);
            if (item != null && item.equals(server)) return i;
        }

        return -1;
    }

    public boolean containsItem(Server server) {
        // Returns false for a null server and for a null or empty list before any search; contains
        // also matches by equals, and any exception it throws becomes false.
        if (server == null || servers == null || servers.isEmpty()) return false;
        try {
            return servers.contains(server);
        } catch (Exception e) {
            return false;
        }
    }
}
