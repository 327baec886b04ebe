/*
 * Feeds an ExpandableListView of credits, where each group is a map entry: the key is the header
 * text and the value is the list of child lines. Rows are built from two layouts, and view holders
 * kept in each row's tag avoid repeated view lookups when rows are recycled. Every bind applies
 * the adapter's theme id to the row's themed views, and setTheme changes that id and redraws.
 * Spacers and dividers are shown or hidden by position, so only the bottom row of the whole list
 * gets extra bottom space.
 */
package ac.vpn.androidapp.adapters;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.views.ThemedCheckedTextView;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;
import ac.vpn.androidapp.views.ThemedView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Space;

import java.util.List;
import java.util.Map;

public class CreditsExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * List order is display order; group and child positions index straight into it.
     */
    private List<Map.Entry<String, List<String>>> groups;
    private LayoutInflater inflater;
    /**
     * Package-private and changed through setTheme, which also redraws.
     */
    int theme;

    public CreditsExpandableListAdapter(Context context, List<Map.Entry<String, List<String>>> groups, int theme) {

        this.context = context;
        this.groups = groups;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theme = theme;

    }

    @Override
    public boolean areAllItemsEnabled() {

        return true;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        try {
            // A bad group or child position, or a null list, yields null rather than an exception;
            // getChildView skips binding when it gets null.
            return groups.get(groupPosition).getValue().get(childPosition);
        } catch (Exception ignored) {
            return null;
        }

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Ids are child positions, so they repeat across groups and are unique only within one
        // group.
        return childPosition;

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder childViewHolder;
        // A new row is inflated only when there is nothing to recycle; its views are looked up
        // once and stored in the tag for later binds.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_credits_exlv_child, parent, false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.vHDividerLeft = (ThemedView) convertView.findViewById(R.id.vHDividerLeft);
            childViewHolder.vHDividerMiddle = (ThemedView) convertView.findViewById(R.id.vHDividerMiddle);
            childViewHolder.vHDividerRight = (ThemedView) convertView.findViewById(R.id.vHDividerRight);
            childViewHolder.llMainContainer = (ThemedLinearLayout) convertView.findViewById(R.id.llMainContainer);
            childViewHolder.text1 = (ThemedCheckedTextView) convertView.findViewById(R.id.textX1);
            childViewHolder.sMarginBottom = (Space) convertView.findViewById(R.id.sMarginBottom);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        String childItem = (String) getChild(groupPosition, childPosition);

        // When the child lookup fails, a recycled row is returned with whatever it showed before.
        if (childItem != null) {

            childViewHolder.vHDividerLeft.setThemedAppearance(theme);
            childViewHolder.vHDividerMiddle.setThemedAppearance(theme);
            childViewHolder.vHDividerRight.setThemedAppearance(theme);

            childViewHolder.text1.setText(childItem);
            childViewHolder.text1.setThemedAppearance(theme);

            childViewHolder.llMainContainer.setThemedAppearance(theme);

            // The bottom spacer appears only under the last child of the last group; with 3
            // groups, the last child of group 2 shows it and the last child of group 1 hides it.
            childViewHolder.sMarginBottom.setVisibility(groupPosition == getGroupCount() - 1 && isLastChild ? View.VISIBLE : View.GONE);

        }

        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {

        try {
            // A missing group or a null child list counts as zero children.
            return groups.get(groupPosition).getValue().size();
        } catch (Exception ignored) {
            return 0;
        }

    }

    @Override
    public Object getGroup(int groupPosition) {

        try {
            return groups.get(groupPosition).getKey();
        } catch (Exception ignored) {
            return null;
        }

    }

    @Override
    public int getGroupCount() {

        try {
            // A null group list is reported as zero groups instead of failing.
            return groups.size();
        } catch (Exception ignored) {
            return 0;
        }

    }

    @Override
    public long getGroupId(int groupPosition) {

        // Group ids are positions, matching the stable ids claimed by hasStableIds.
        return groupPosition;

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

        super.onGroupCollapsed(groupPosition);

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

        super.onGroupExpanded(groupPosition);

    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_credits_exlv_group, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.llContentContainer = (ThemedLinearLayout) convertView.findViewById(R.id.llContentContainer);
            groupViewHolder.tvName = (ThemedTextView) convertView.findViewById(R.id.tvName);
            groupViewHolder.ivExpanderDown = (ThemedImageView) convertView.findViewById(R.id.ivExpanderDown);
            groupViewHolder.ivExpanderUp = (ThemedImageView) convertView.findViewById(R.id.ivExpanderUp);
            groupViewHolder.vHDivider = (ThemedView) convertView.findViewById(R.id.vHDivider);
            groupViewHolder.sMarginBottom = (Space) convertView.findViewById(R.id.sMarginBottom);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        String groupHeader = (String) getGroup(groupPosition);

        // The container is themed even when the header lookup fails, so the row background still
        // follows the theme.
        groupViewHolder.llContentContainer.setThemedAppearance(theme);

        if (groupHeader != null) {
            groupViewHolder.tvName.setText(groupHeader);
            groupViewHolder.tvName.setThemedAppearance(theme);
        }

        groupViewHolder.ivExpanderDown.setThemedAppearance(theme);

        groupViewHolder.ivExpanderUp.setThemedAppearance(theme);

        // Exactly one expander arrow is visible: down while collapsed, up while expanded.
        groupViewHolder.ivExpanderDown.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        groupViewHolder.ivExpanderUp.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        groupViewHolder.vHDivider.setThemedAppearance(theme);
        // No divider above the first group; every later group is separated from the one above it.
        groupViewHolder.vHDivider.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);

        // Only a collapsed last group shows the spacer; with 4 groups, group 3 shows it when
        // collapsed, but when it is expanded the space moves to its last child row, so expanded
        // groups always hide it.
        if (isExpanded && groupPosition == getGroupCount() - 1) {
            groupViewHolder.sMarginBottom.setVisibility(View.GONE);
        } else if (isExpanded) {
            groupViewHolder.sMarginBottom.setVisibility(View.GONE);
        } else if (groupPosition == getGroupCount() - 1) {
            groupViewHolder.sMarginBottom.setVisibility(View.VISIBLE);
        } else {
            groupViewHolder.sMarginBottom.setVisibility(View.GONE);
        }

        return convertView;

    }

    @Override
    public boolean hasStableIds() {

        // True because ids come straight from positions.
        return true;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;

    }

    /**
     * notifyDataSetChanged rebinds the visible rows, and each bind applies the new theme id.
     */
    public void setTheme(int theme) {

        this.theme = theme;
        notifyDataSetChanged();

    }

    private static class ChildViewHolder {

        ThemedView vHDividerLeft;
        ThemedView vHDividerMiddle;
        ThemedView vHDividerRight;
        ThemedLinearLayout llMainContainer;
        ThemedCheckedTextView text1;
        Space sMarginBottom;

    }

    private static class GroupViewHolder {

        ThemedLinearLayout llContentContainer;
        ThemedTextView tvName;
        ThemedImageView ivExpanderDown;
        ThemedImageView ivExpanderUp;
        ThemedView vHDivider;
        Space sMarginBottom;

    }

}
