/*
 * Labels a servers sync as triggered manually or automatically.
 */
package ac.vpn.androidapp.utils;

public enum ServersSyncTriggerType {
    MANUAL,
    AUTOMATIC
}
