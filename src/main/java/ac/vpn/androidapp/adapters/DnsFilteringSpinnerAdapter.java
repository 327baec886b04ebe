/*
 * Feeds a spinner from a list of DnsFilter objects and shows each filter's name. The closed
 * spinner uses a layout with a container, a text view and a dropdown indicator, and the open list
 * uses a checked text view. Each layout has its own holder kept in the view's tag. Every bind
 * applies the current theme id, so setTheme only needs to store the new id and request a redraw.
 */
package ac.vpn.androidapp.adapters;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.dnsfilter.DnsFilter;
import ac.vpn.androidapp.views.ThemedCheckedTextView;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

public class DnsFilteringSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    private List<DnsFilter> datalist;
    private LayoutInflater inflater;
    private int theme;

    public DnsFilteringSpinnerAdapter(Context context, List<DnsFilter> datalist, int theme) {

        this.context = context;
        this.datalist = datalist;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theme = theme;

    }

    /**
     * Returns the same list the adapter was built with, so count and items always follow that
     * list.
     */
    public List<DnsFilter> getDatalist() {

        return datalist;

    }

    @Override
    public int getCount() {

        try {
            // A null list is logged and counted as zero items.
            return getDatalist().size();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

    }

    @Override
    public Object getItem(int position) {

        try {
            // An out-of-range position is logged and yields null.
            return getDatalist().get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    @Override
    public long getItemId(int position) {

        return 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // The row layout is inflated and its views are looked up only for a new row; recycled rows
        // reuse the holder from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_spinner_item, null);
            viewHolder = new ViewHolder();
            viewHolder.llMainContainer = (ThemedLinearLayout) convertView.findViewById(R.id.llMainContainer);
            viewHolder.text1 = (ThemedTextView) convertView.findViewById(android.R.id.text1);
            viewHolder.ivDropdownIndicator = (ThemedImageView) convertView.findViewById(R.id.ivDropdownIndicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DnsFilter itemValue = (DnsFilter) getItem(position);

        if (itemValue != null) {
            // Theme is applied on every bind so recycled rows follow the latest setTheme.
            viewHolder.llMainContainer.setThemedAppearance(theme);
            viewHolder.text1.setText(itemValue.getName());
            viewHolder.text1.setThemedAppearance(theme);
            viewHolder.ivDropdownIndicator.setThemedAppearance(theme);
            return convertView;
        } else {
            return null;
        }

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        DropdownViewHolder dropdownViewHolder;
        if (convertView == null) {
            // Dropdown rows use their own layout and holder, separate from the closed spinner's
            // view.
            convertView = inflater.inflate(R.layout.simple_spinner_dropdown_item, null);
            dropdownViewHolder = new DropdownViewHolder();
            dropdownViewHolder.text1 = (ThemedCheckedTextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(dropdownViewHolder);
        } else {
            dropdownViewHolder = (DropdownViewHolder) convertView.getTag();
        }

        DnsFilter itemValue = (DnsFilter) getItem(position);

        if (itemValue != null) {
            dropdownViewHolder.text1.setText(itemValue.getName());
            dropdownViewHolder.text1.setThemedAppearance(theme);
            // Dropdown text is forced to left alignment on every bind, whatever the layout or
            // theme sets.
            dropdownViewHolder.text1.setGravity(Gravity.LEFT);
            return convertView;
        } else {
            return null;
        }

    }

    /**
     * Stores the new id and calls notifyDataSetChanged so both the closed and open views are
     * rebound with it.
     */
    public void setTheme(int theme) {

        this.theme = theme;
        notifyDataSetChanged();

    }

    private static class ViewHolder {

        private ThemedLinearLayout llMainContainer;
        private ThemedTextView text1;
        private ThemedImageView ivDropdownIndicator;

    }

    private static class DropdownViewHolder {

        private ThemedCheckedTextView text1;

    }

}
