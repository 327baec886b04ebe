package ac.vpn.androidapp.ui.activities;

/**
 * Same log screen as TvLogActivity under a separate activity class.
 */
public class TvLogWindow extends TvLogActivity {

}
