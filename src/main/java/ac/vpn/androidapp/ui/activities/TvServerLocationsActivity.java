/*
 * Server picker that shows TvServerLocationsFragment, seeded with any Server passed in the
 * "ac.vpn.androidapp.server" extra. A click on a server sends that server back to the caller under
 * the same extra key with RESULT_OK and closes the screen. RC_PICK_SERVER is the request code
 * callers pair with this result. It also handles exits from the sync error fragment and the OK
 * button of the missing-favorites fragment.
 */
package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.base.TvBaseActivity;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.ui.fragments.MissingFavoritesFragment;
import ac.vpn.androidapp.ui.fragments.SyncErrorFragment;
import ac.vpn.androidapp.ui.fragments.TvServerLocationsFragment;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Server;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class TvServerLocationsActivity extends TvBaseActivity implements ThemedAppearanceSetter, TvServerLocationsFragment.Callbacks, SyncErrorFragment.SyncErrorFragmentCallbacks, MissingFavoritesFragment.MissingFavoritesFragmentCallbacks {
    public static final int RC_PICK_SERVER = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_server_locations);
        setThemedAppearance(CommonUtilities.getTheme(this));
        showServerLocationsFragment();
    }

    @Override
    public void setThemedAppearance(int theme) {
    }

    @Override
    public void onItemClicked(Server server) {
        // A null server is ignored, so no result is set and the screen stays open.
        if (server == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("ac.vpn.androidapp.server", server);
        setResult(RESULT_OK, intent);
        // Uses supportFinishAfterTransition so that any shared-element exit transition can run
        // before the activity closes.
        supportFinishAfterTransition();
    }

    @Override
    public void onExitClicked() {
        finish();
    }

    @Override
    public void onOkClicked() {
        removeMissingFavoritesFragment();
    }

    /**
     * The fragment is added under FRAGMENT_TAG so it can be looked up by tag later. A missing
     * extra passes null to newInstance.
     */
    private void showServerLocationsFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        TvServerLocationsFragment fragment = TvServerLocationsFragment.newInstance((Server) getIntent().getParcelableExtra("ac.vpn.androidapp.server"));
        fragmentTransaction.replace(R.id.flServersFragment, fragment, TvServerLocationsFragment.FRAGMENT_TAG);
        // Reordered, the fragment is added before its onCreate, whose server list request needs isAdded().
        fragmentTransaction.setReorderingAllowed(true);
        // If commit throws, the same transaction is retried with commitAllowingStateLoss, and a
        // second failure is only logged.
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            try {
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * The fragment is hidden rather than removed, so it stays attached and findFragmentById can
     * still return it.
     */
    private void removeMissingFavoritesFragment() {
        Fragment missingFavoritesFragment = getSupportFragmentManager().findFragmentById(R.id.flMissingFavoritesFragment);
        if (missingFavoritesFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(missingFavoritesFragment);
            try {
                fragmentTransaction.commit();
            } catch (Exception e) {
                try {
                    // A transaction counts as committed once commit is called, so a new one is made.
                    getSupportFragmentManager().beginTransaction().hide(missingFavoritesFragment).commitAllowingStateLoss();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
