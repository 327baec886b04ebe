/*
 * Presents a leanback guided step with three mutually exclusive DNS filter options and remembers
 * which one the user picks. The starting choice comes from a parcelable argument, which
 * getDnsFilter reads lazily and caches in mDnsFilter; with no argument the disabled filter is
 * assumed. onCreateActions marks the matching option while building the list, and onResume marks
 * it again through setSelectedDnsFilter. Each click replaces mDnsFilter with a freshly built
 * filter, which getDnsFilter then returns to callers.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.themed.ThemedGuidedActionsStylist;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.dnsfilter.DisabledDnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.DnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.SecureDnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.SecurePlusLocalStreamingDnsFilter;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

/**
 * Options are compared with equals against freshly built filters, so the filter classes' equality
 * decides which option appears checked.
 */
public class TvDnsFilteringFragment extends WizardBaseGuidedStepFragment {
    /**
     * These ids tie each action to the filter it stands for and are matched in
     * onGuidedActionClicked and setSelectedDnsFilter.
     */
    private static final long ACTION_ID_DISABLED_DNS_FILTER = 1;
    private static final long ACTION_ID_SECURE_DNS_FILTER = 2;
    private static final long ACTION_ID_SECURE_PLUS_LOCAL_STREAMING_DNS_FILTER = 3;
    private static final String ARGS_DNS_FILTER = "ac.vpn.androidapp.args.dns_filter";

    /**
     * Null until getDnsFilter finds a non-null argument or the user clicks an option.
     */
    private DnsFilter mDnsFilter;

    public TvDnsFilteringFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TvDnsFilteringFragment.
     */
    public static TvDnsFilteringFragment newInstance(DnsFilter dnsFilter) {
        TvDnsFilteringFragment fragment = new TvDnsFilteringFragment();
        Bundle args = new Bundle();
        // The filter travels as a parcelable argument so a recreated fragment gets it back; a null
        // value is treated as disabled by getDnsFilter.
        args.putParcelable(ARGS_DNS_FILTER, dnsFilter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new ThemedGuidedActionsStylist(R.layout.dns_filter_guided_actions, R.layout.dns_filter_guided_button_actions, R.layout.dns_filter_guided_actions_item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GuidanceStylist guidanceStylist = getGuidanceStylist();
        if(guidanceStylist instanceof ThemedGuidanceStylist) {
            ThemedGuidanceStylist themedGuidanceStylist = (ThemedGuidanceStylist) guidanceStylist;
            themedGuidanceStylist.setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }

        GuidedActionsStylist actionsStylist = getGuidedActionsStylist();
        if(actionsStylist instanceof ThemedGuidedActionsStylist) {
            ThemedGuidedActionsStylist themedActionStylist = (ThemedGuidedActionsStylist) actionsStylist;
            themedActionStylist.setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // All-null guidance leaves the guidance panel without title, description, breadcrumb or
        // icon.
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        DnsFilter disabled = DisabledDnsFilter.build();
        // All three options share DEFAULT_CHECK_SET_ID, so leanback treats them as one radio group
        // and checking one unchecks the others.
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_DISABLED_DNS_FILTER)
                .title(disabled.getName())
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(disabled.equals(getDnsFilter()))
                .build()
        );

        DnsFilter secure = SecureDnsFilter.build();
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_SECURE_DNS_FILTER)
                .title(secure.getName())
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(secure.equals(getDnsFilter()))
                .build()
        );

        DnsFilter secureStreaming = SecurePlusLocalStreamingDnsFilter.build();
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_SECURE_PLUS_LOCAL_STREAMING_DNS_FILTER)
                .title(secureStreaming.getName())
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(secureStreaming.equals(getDnsFilter()))
                .build()
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        setSelectedDnsFilter();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // An action with any other id leaves mDnsFilter unchanged.
        if(action.getId() == ACTION_ID_DISABLED_DNS_FILTER) {
            mDnsFilter = DisabledDnsFilter.build();
        } else if(action.getId() == ACTION_ID_SECURE_DNS_FILTER) {
            mDnsFilter = SecureDnsFilter.build();
        } else if(action.getId() == ACTION_ID_SECURE_PLUS_LOCAL_STREAMING_DNS_FILTER) {
            mDnsFilter = SecurePlusLocalStreamingDnsFilter.build();
        }
    }

    /**
     * With no argument, or a null one, each call returns a new DisabledDnsFilter without storing
     * it, so mDnsFilter stays null and the arguments are read again next time; a non-null argument
     * is cached and returned from then on.
     */
    public DnsFilter getDnsFilter() {
        if(mDnsFilter == null) {
            mDnsFilter = getArguments() != null ? getArguments().getParcelable(ARGS_DNS_FILTER) : null;
            if(mDnsFilter == null) {
                return DisabledDnsFilter.build();
            }
        }

        return mDnsFilter;
    }

    private void setSelectedDnsFilter() {
        DnsFilter filter = getDnsFilter();

        // matched stops the later checks once an option is marked, so this method checks at most
        // one action.
        boolean matched = false;
        if(DisabledDnsFilter.build().equals(filter)) {
            findActionById(ACTION_ID_DISABLED_DNS_FILTER).setChecked(true);
            matched = true;
        }

        if(!matched && SecureDnsFilter.build().equals(filter)) {
            findActionById(ACTION_ID_SECURE_DNS_FILTER).setChecked(true);
            matched = true;
        }

        if(!matched && SecurePlusLocalStreamingDnsFilter.build().equals(filter)) {
            findActionById(ACTION_ID_SECURE_PLUS_LOCAL_STREAMING_DNS_FILTER).setChecked(true);
            matched = true;
        }

        // A filter equal to none of the three options falls back to showing the disabled option as
        // checked.
        if(!matched) {
            findActionById(ACTION_ID_DISABLED_DNS_FILTER).setChecked(true);
        }
    }
}
