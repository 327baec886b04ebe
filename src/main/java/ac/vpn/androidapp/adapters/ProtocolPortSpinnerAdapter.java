/*
 * Flattens a map from protocol name to an array of port numbers into a single spinner list of
 * protocol-port pairs. The count is the sum of all array lengths, and getItem walks the keys in
 * insertion order to find which protocol a position belongs to and which port index within it.
 * Each item is built as a new entry and shown as protocol, a hyphen, then port, in both the closed
 * view and the open list. The theme is reapplied on every bind, so setTheme restyles visible rows.
 */
package ac.vpn.androidapp.adapters;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.ImplementedEntry;
import ac.vpn.androidapp.views.ThemedCheckedTextView;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class ProtocolPortSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    //region Variables
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; the LinkedHashMap's insertion order fixes the order of
     * positions, and getDatalist hands back this same map.
     */
    private LinkedHashMap<String, Integer[]> datalist;
    private int theme;
    //endregion

    //region Constructors
    public ProtocolPortSpinnerAdapter(Context mContext, LinkedHashMap<String, Integer[]> mDatalist, int theme) {
        context = mContext;
        datalist = mDatalist;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theme = theme;
    }
    //endregion

    //region Overrides
    @Override
    public int getCount() {
        try {
            // Adds up every protocol's port array length; a null map or a null array throws and is
            // caught, so the count becomes 0.
            int size = 0;Iterator it = datalist.keySet().iterator();
                while(it.hasNext()) {
                    String protocol = (String) it.next();
                    size += datalist.get(protocol).length;
                }

            return size;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            // Start index in the flat list of the protocol currently being checked.
            int startRange = 0;
            Iterator<String> it = datalist.keySet().iterator();
            String protocol;
            while(it.hasNext()) {
                protocol = it.next();
                // For protocol UDP with ports 1194 and 443 followed by TCP with port 80, positions
                // 0 and 1 fall in UDP's range; for position 2 startRange grows to 2 after UDP, so
                // TCP's range 2 to 3 matches and index 0 gives port 80.
                if (position >= startRange && position < startRange + datalist.get(protocol).length) {
                    // A new entry object is made on each call, so two calls for the same position
                    // return equal contents but not the same object.
                    return new ImplementedEntry<>(protocol, datalist.get(protocol)[position - startRange]);
                }
                else {
                    startRange += datalist.get(protocol).length;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the position is negative or at least the total count, or when an exception
        // was caught.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.simple_spinner_item, null);

            holder = new ViewHolder();
            holder.llMainContainer = (ThemedLinearLayout) view.findViewById(R.id.llMainContainer);
            holder.text1 = (ThemedTextView) view.findViewById(android.R.id.text1);
            holder.ivDropdownIndicator = (ThemedImageView) view.findViewById(R.id.ivDropdownIndicator);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        final ImplementedEntry<String, Integer> item = (ImplementedEntry<String, Integer>) getItem(position);
        if (item != null) {
            holder.llMainContainer.setThemedAppearance(theme);
            // Shows the pair as protocol, a hyphen, then the port, for example "TCP-80".
            holder.text1.setText(item.getKey() + "-" + item.getValue());
            holder.text1.setThemedAppearance(theme);
            holder.ivDropdownIndicator.setThemedAppearance(theme);
        }
        else {
            return null;
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        DropdownViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.simple_spinner_dropdown_item, null);

            holder = new DropdownViewHolder();
            holder.text1 = (ThemedCheckedTextView) view.findViewById(android.R.id.text1);

            view.setTag(holder);
        }
        else {
            holder = (DropdownViewHolder) view.getTag();
        }

        // The unchecked cast holds because getItem only ever returns an entry with a String key
        // and an Integer value, or null.
        final ImplementedEntry<String, Integer> item = (ImplementedEntry<String, Integer>) getItem(position);
        if (item != null) {
            holder.text1.setText(item.getKey() + "-" + item.getValue());
            holder.text1.setThemedAppearance(theme);
        }
        else {
            return null;
        }

        return view;
    }
    //endregion

    //region Method
    public LinkedHashMap<String, Integer[]> getDatalist() {
        return datalist;
    }

    public void setTheme(int theme) {
        this.theme = theme;
        notifyDataSetChanged();
    }
    //endregion

    //region Inner Classes
    private static class ViewHolder {
        private ThemedLinearLayout llMainContainer;
        private ThemedTextView text1;
        private ThemedImageView ivDropdownIndicator;
    }

    private static class DropdownViewHolder {
        private ThemedCheckedTextView text1;
    }
    //endregion
}
