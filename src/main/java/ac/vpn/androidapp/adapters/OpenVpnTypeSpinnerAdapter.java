/*
 * Feeds a spinner with every OpenVpnType constant, showing each one's toString text. The closed
 * spinner uses one layout with a container, label and dropdown indicator, while the open list uses
 * a checked text row. Both views reuse cached holders and reapply the current theme on every bind,
 * so setTheme followed by a rebind restyles rows that are already shown.
 */
package ac.vpn.androidapp.adapters;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;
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

public class OpenVpnTypeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    //region Variables
    private Context context;
    private LayoutInflater inflater;
    /**
     * Filled from values(), so a position is the constant's declaration index and every constant
     * appears once.
     */
    private OpenVpnType[] openVpnTypes;
    private int theme;
    //endregion

    //region Constructors
    public OpenVpnTypeSpinnerAdapter(Context mContext, int theme) {
        context = mContext;
        this.openVpnTypes = OpenVpnType.values();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theme = theme;
    }
    //endregion

    //region Overrides
    @Override
    public int getCount() {
        try {
            return openVpnTypes.length;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            // An out-of-range position throws ArrayIndexOutOfBoundsException, which is caught and
            // turned into a null return.
            return openVpnTypes[position];
        } catch (Exception e) {
            e.printStackTrace();
        }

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
            // Inflated without a parent, so the layout's root layout parameters are not applied
            // against the spinner.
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

        final OpenVpnType openVpnType = (OpenVpnType) getItem(position);
        if (openVpnType != null) {
            // The theme is applied on every bind, not only on inflation, so a recycled view always
            // takes the adapter's current theme.
            holder.llMainContainer.setThemedAppearance(theme);
            holder.text1.setText(openVpnType.toString());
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
            // The open list uses its own layout and holder type, so its recycled views are never
            // cast to the closed view's holder.
            view = inflater.inflate(R.layout.simple_spinner_dropdown_item, null);

            holder = new DropdownViewHolder();
            holder.text1 = (ThemedCheckedTextView) view.findViewById(android.R.id.text1);

            view.setTag(holder);
        }
        else {
            holder = (DropdownViewHolder) view.getTag();
        }

        final OpenVpnType openVpnType = (OpenVpnType) getItem(position);
        if (openVpnType != null) {
            holder.text1.setText(openVpnType.toString());
            holder.text1.setThemedAppearance(theme);
        }
        else {
            return null;
        }

        return view;
    }
    //endregion

    //region Methods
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
