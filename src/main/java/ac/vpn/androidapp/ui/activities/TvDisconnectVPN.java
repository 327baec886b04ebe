package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.activities.DisconnectVPN;

/**
 * The TV app's screen to stop the VPN: the same question and results as DisconnectVPN.
 */
public class TvDisconnectVPN extends DisconnectVPN {

}
