/*
 * A Leanback GuidedActionsStylist with three optional layout overrides and a hook that reports
 * editing-mode changes to a single listener. onProvideLayoutId uses isButtonActions to choose
 * between the button and regular overrides, and onProvideItemLayoutId uses the item override; any
 * null override falls back to the framework default. setThemedAppearance does nothing here.
 */
package ac.vpn.androidapp.themed;

import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;

import androidx.leanback.widget.GuidedActionsStylist;

public class ThemedGuidedActionsStylist extends GuidedActionsStylist implements ThemedAppearanceSetter {

    /**
     * Called after the stylist has applied its own editing-mode change to an action row.
     */
    public interface OnEditingModeChangeListener {
        void onEditingModeChange(ViewHolder vh, boolean editMode, boolean animated);
    }

    private OnEditingModeChangeListener onEditingModeChangeListener;
    private Integer guidedActionsLayoutResId;
    private Integer guidedButtonActionsLayoutResId;
    private Integer guidedActionsItemLayoutResId;

    public ThemedGuidedActionsStylist(Integer guidedActionsLayoutResId, Integer guidedButtonActionsLayoutResId, Integer guidedActionsItemLayoutResId) {
        super();
        this.guidedActionsLayoutResId = guidedActionsLayoutResId;
        this.guidedButtonActionsLayoutResId = guidedButtonActionsLayoutResId;
        this.guidedActionsItemLayoutResId = guidedActionsItemLayoutResId;
    }

    @Override
    public int onProvideLayoutId() {
        // One stylist class serves both the actions list and the button-actions list, so this flag
        // decides which of the two overrides applies.
        if(isButtonActions()) {
            return guidedButtonActionsLayoutResId != null ? guidedButtonActionsLayoutResId : super.onProvideLayoutId();
        }
        else {
            return guidedActionsLayoutResId != null ? guidedActionsLayoutResId : super.onProvideLayoutId();
        }
    }

    @Override
    public int onProvideItemLayoutId() {
        return guidedActionsItemLayoutResId != null ? guidedActionsItemLayoutResId : super.onProvideItemLayoutId();
    }

    @Override
    protected void onEditingModeChange(ViewHolder vh, boolean editing, boolean withTransition) {
        // Super runs first, so the listener sees the view holder already switched into or out of
        // editing.
        super.onEditingModeChange(vh, editing, withTransition);

        if(onEditingModeChangeListener != null) {
            onEditingModeChangeListener.onEditingModeChange(vh, editing, withTransition);
        }
    }

    public void setOnEditingModeChangeListener(OnEditingModeChangeListener onEditingModeChangeListener) {
        this.onEditingModeChangeListener = onEditingModeChangeListener;
    }

    @Override
    public void setThemedAppearance(int theme) {
    }
}
