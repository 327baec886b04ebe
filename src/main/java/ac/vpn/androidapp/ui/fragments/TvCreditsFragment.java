package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.themed.ThemedGuidedActionsStylist;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TvCreditsFragment extends WizardBaseGuidedStepFragment
{
    /**
     * Ids for the three expandable entries, used by findActionById when their sub-actions are
     * filled.
     */
    private static final int ACTION_OPEN_VPN_ID = 1;
    private static final int ACTION_OPEN_SSL_ID = 2;
    private static final int ACTION_OPEN_VPN_FOR_ANDROID_ID = 3;

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        // Three credits layouts are passed here: one for the actions list, one for the button
        // actions and one for each item.
        return new ThemedGuidedActionsStylist(R.layout.credits_guided_actions,
                R.layout.credits_guided_button_actions,
                R.layout.credits_guided_actions_item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        {
            GuidanceStylist guidanceStylist = getGuidanceStylist();
            if (guidanceStylist instanceof ThemedGuidanceStylist)
                ((ThemedGuidanceStylist)guidanceStylist).setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
        {
            GuidedActionsStylist guidedActionsStylist = getGuidedActionsStylist();
            if (guidedActionsStylist instanceof ThemedGuidedActionsStylist) {
                ThemedGuidedActionsStylist themedGuidedActionsStylist = (ThemedGuidedActionsStylist) guidedActionsStylist;
                themedGuidedActionsStylist.setThemedAppearance(CommonUtilities.getTheme(getContext()));
            }
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(null,
                null,
                null,
                null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The first entry is formatted with the current year and rendered from HTML; being
        // info-only with no check set, it cannot be selected or toggled.
        actions.add(new GuidedAction.Builder(getContext())
                .title(Html.fromHtml(getString(R.string.new_copyright_details, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))))
                .multilineDescription(true).checkSetId(GuidedAction.NO_CHECK_SET).infoOnly(true).build());
        // The second entry is also info-only HTML text and gets no id, since nothing ever looks it
        // up.
        actions.add(new GuidedAction.Builder(getContext()).title(Html.fromHtml(getString(R.string.new_label_copyright_parts))).multilineDescription(true).checkSetId(GuidedAction.NO_CHECK_SET).infoOnly(true).build());
        // An empty sub-action list makes the entry expandable; its content is added later in
        // onResume.
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_OPEN_VPN_ID)
                .title(getString(R.string.new_label_copyright_openvpn)).subActions(new ArrayList<GuidedAction>()).build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_OPEN_SSL_ID)
                .title(getString(R.string.new_label_copyright_openssl)).subActions(new ArrayList<GuidedAction>()).build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_OPEN_VPN_FOR_ANDROID_ID)
                .title(getString(R.string.new_label_copyright_openvpn_android)).subActions(new ArrayList<GuidedAction>()).build());
    }

    /**
     * Replaces the OpenVPN entry's sub-actions with one info-only detail line formatted with the
     * current year; this needs the actions to exist, so it runs from onResume.
     */
    private void setOpenVpnSubActions() {
        List<GuidedAction> actions = findActionById(ACTION_OPEN_VPN_ID).getSubActions();
        // The list is cleared first because onResume runs on every return to the screen, and
        // without clearing a new detail line would be added each time.
        actions.clear();
        actions.add(new GuidedAction.Builder(getContext())
                .title(getString(R.string.new_copyright_details_openvpn, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))).multilineDescription(true).checkSetId(GuidedAction.NO_CHECK_SET).infoOnly(true).build());
    }

    /**
     * Same pattern for the OpenSSL entry: clear its sub-actions, then add one year-formatted
     * detail line.
     */
    private void setOpenSSLSubActions() {
        List<GuidedAction> actions = findActionById(ACTION_OPEN_SSL_ID).getSubActions();
        actions.clear();
        actions.add(new GuidedAction.Builder(getContext())
                .title(getString(R.string.new_copyright_details_openssl, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))).multilineDescription(true).checkSetId(GuidedAction.NO_CHECK_SET).infoOnly(true).build());
    }

    /**
     * Same pattern for the OpenVPN for Android entry.
     */
    private void setOpenVpnForAndroidSubActions() {
        List<GuidedAction> actions = findActionById(ACTION_OPEN_VPN_FOR_ANDROID_ID).getSubActions();
        actions.clear();
        actions.add(new GuidedAction.Builder(getContext())
                .title(getString(R.string.new_copyright_details_openvpn_android, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))).multilineDescription(true).checkSetId(GuidedAction.NO_CHECK_SET).infoOnly(true).build());
    }

    @Override
    public void onResume() {
        // The sub-actions are rebuilt on every resume, so the year in the detail lines is read
        // again each time.
        super.onResume();
        setOpenVpnSubActions();
        setOpenSSLSubActions();
        setOpenVpnForAndroidSubActions();
    }

    /**
     * The entries have no click behaviour of their own; expanding sub-actions is left to the base
     * class.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Sub-action clicks go straight to the base class, whose return value decides whether the
        // sub-actions collapse.
        return super.onSubGuidedActionClicked(action);
    }
}
