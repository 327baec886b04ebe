/*
 * Lets the user choose an OpenVPN type and then a protocol-port pair on a leanback guided step,
 * writing both into one ProtocolPortData object. Two top-level actions show the current values as
 * descriptions and expand into sub-action lists, which onResume fills from the enum and from
 * StaticData's configuration for the current type. Picking a type rebuilds the port list for that
 * type and selects its first entry. Picking a port parses its "protocol-port" title back into the
 * data, which getProtocolPortData reads lazily from the arguments.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.themed.ThemedGuidedActionsStylist;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.ProtocolPortData;
import ac.vpn.androidapp.utils.StaticData;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TvProtocolPortFragment extends WizardBaseGuidedStepFragment {
    /**
     * Separate check set ids make the type and port sub-actions two independent radio groups, so a
     * choice in one list leaves the other's check intact.
     */
    private static final int VPN_TYPE_CHECK_SET_ID = 10;
    private static final int PROTOCOL_PORT_CHECK_SET_ID = 20;
    private static final int ACTION_VPN_TYPE_ID = 1;
    private static final int ACTION_PROTOCOL_PORT_ID = 2;

    private static final String ARGS_PROTOCOL_PORT_DATA = "ac.vpn.androidapp.args.protocol_port_data";

    /**
     * Null until getProtocolPortData reads a non-null argument.
     */
    private ProtocolPortData mProtocolPortData;

    public TvProtocolPortFragment() {

    }

    public static TvProtocolPortFragment newInstance(ProtocolPortData data) {
        TvProtocolPortFragment fragment = new TvProtocolPortFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_PROTOCOL_PORT_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new ThemedGuidedActionsStylist(R.layout.protocol_port_guided_actions, R.layout.protocol_port_guided_button_actions, R.layout.protocol_port_guided_actions_item);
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
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The empty lists passed to subActions are placeholders that onResume clears and fills, so
        // they have entries only after the fragment has resumed.
        OpenVpnType vpnType = getProtocolPortData().getOpenVpnType();
        actions.add(new GuidedAction.Builder(getContext())
                                    .id(ACTION_VPN_TYPE_ID)
                                    .title(getString(R.string.protocol))
                                    .description(vpnType.toString())
                                    .subActions(new ArrayList<>())
                                    .build()
        );

        actions.add(new GuidedAction.Builder(getContext())
                                    .id(ACTION_PROTOCOL_PORT_ID)
                                    .title(getString(R.string.port))
                                    .description(String.format(Locale.US, "%s-%d", getProtocolPortData().getProtocolString(), getProtocolPortData().getPort(getContext())))
                                    .subActions(new ArrayList<>())
                                    .build()
        );
    }

    private void setOpenVpnTypeSubActions() {
        List<GuidedAction> subActions = findActionById(ACTION_VPN_TYPE_ID).getSubActions();
        subActions.clear();

        // There is one entry per enum value, titled with toString. onSubGuidedActionClicked turns
        // the title back with OpenVpnType.fromString, so the two must agree.
        for(int i = 0; i < OpenVpnType.values().length; i++) {
            OpenVpnType option = OpenVpnType.values()[i];

            subActions.add(new GuidedAction.Builder(getContext())
                                    .title(option.toString())
                                    .description("")
                                    .checkSetId(VPN_TYPE_CHECK_SET_ID)
                                    .checked(option.equals(getProtocolPortData().getOpenVpnType()))
                                    .build()
            );
        }
    }

    private void setProtocolPortSubActions(OpenVpnType type) {
        List<GuidedAction> subActions = findActionById(ACTION_PROTOCOL_PORT_ID).getSubActions();
        subActions.clear();

        // Each protocol key yields one sub-action per port, in the map's iteration order. An entry
        // starts checked only if its protocol matches case-insensitively and its port also
        // matches.
        Map<String, Integer[]> protocolPort = StaticData.getInstance().loadConfiguration(type).getProtocolPortList(getContext());

        for(Map.Entry<String, Integer[]> protocolPorts : protocolPort.entrySet()) {
            for(Integer port : protocolPorts.getValue()) {
                subActions.add(new GuidedAction.Builder(getContext())
                                            .title(String.format(Locale.US, "%s-%d", protocolPorts.getKey(), port))
                                            .description("")
                                            .checkSetId(PROTOCOL_PORT_CHECK_SET_ID)
                                            .checked(
                                                    protocolPorts.getKey().equalsIgnoreCase(getProtocolPortData().getProtocolString())
                                                        && port.equals(getProtocolPortData().getPort(getContext()))
                                            )
                                            .build()
                );
            }
        }
    }

    /**
     * Top-level clicks only open the sub-action lists, so all changes are handled in
     * onSubGuidedActionClicked.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are rebuilt on every resume so they reflect the data as it stands at that
        // moment.
        setOpenVpnTypeSubActions();
        setProtocolPortSubActions(getProtocolPortData().getOpenVpnType());
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Only a sub-action that has just become checked is acted on, and its check set id tells
        // which list it came from.
        if(action.getCheckSetId() == VPN_TYPE_CHECK_SET_ID && action.isChecked()) {
            findActionById(ACTION_VPN_TYPE_ID).setDescription(action.getTitle());
            notifyActionChanged(findActionPositionById(ACTION_VPN_TYPE_ID));

            OpenVpnType type = OpenVpnType.fromString(action.getTitle().toString());
            // If fromString cannot map the title, the data is left untouched, though the
            // description was already updated above.
            if(type == null) {
                return true;
            }

            getProtocolPortData().setOpenVpnType(getContext(), type);
            setProtocolPortSubActions(type);

            // get(0) is read unguarded, so the new type's configuration must yield at least one
            // port. That first entry becomes the new protocol and port, and the description is
            // then rebuilt from the data.
            String firstSelection = findActionById(ACTION_PROTOCOL_PORT_ID).getSubActions().get(0).getTitle().toString();
            setProtocolPortFromActionTitle(firstSelection);

            findActionById(ACTION_PROTOCOL_PORT_ID).setDescription(String.format(Locale.US, "%s-%d", getProtocolPortData().getProtocolString(), getProtocolPortData().getPort(getContext())));
            notifyActionChanged(findActionPositionById(ACTION_PROTOCOL_PORT_ID));
        } else if(action.getCheckSetId() == PROTOCOL_PORT_CHECK_SET_ID && action.isChecked()) {
            findActionById(ACTION_PROTOCOL_PORT_ID).setDescription(action.getTitle());
            notifyActionChanged(findActionPositionById(ACTION_PROTOCOL_PORT_ID));
            setProtocolPortFromActionTitle(action.getTitle().toString());
        }

        return super.onSubGuidedActionClicked(action);
    }

    private void setProtocolPortFromActionTitle(String title) {
        // For example, "UDP-1194" splits into ["UDP", "1194"], which turns UDP on and sets port
        // 1194, while "TCP-443" turns UDP off. A title that splits into more than two parts is
        // ignored, and a non-numeric port part makes parseInt throw.
        String[] split = title.split("-");

        if(split.length == 2) {
            getProtocolPortData().setUseUdp("UDP".equalsIgnoreCase(split[0]));
            getProtocolPortData().setPort(Integer.parseInt(split[1]));
        }
    }

    /**
     * Without a non-null argument, each call returns a new default from
     * ProtocolPortData.getDefault and stores none of it, so setters applied to that result do not
     * carry over to the next call.
     */
    public ProtocolPortData getProtocolPortData() {
        if(mProtocolPortData == null) {
            mProtocolPortData = getArguments() != null ? getArguments().getParcelable(ARGS_PROTOCOL_PORT_DATA) : null;
            if(mProtocolPortData == null) {
                return ProtocolPortData.getDefault(getContext());
            }
        }

        return mProtocolPortData;
    }
}
