package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.LaunchVPN;

/**
 * The TV app's entry to start the VPN for a saved profile: the same work as LaunchVPN.
 */
public class TvLaunchVPN extends LaunchVPN {

}
