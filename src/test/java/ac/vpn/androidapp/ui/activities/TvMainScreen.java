package ac.vpn.androidapp.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.utils.TvCommonUtilities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The main rows as the loading screen leaves them (servers saved), and a card clicked as the user would. */
final class TvMainScreen {
    final TvMainActivity activity;
    final BrowseSupportFragment rows;

    TvMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvCommonUtilities.saveServers(app, TvCommonUtilities.stringToJsonArray(
                new String(Files.readAllBytes(Paths.get("stubs/data/servers.json"))), true), false);
        activity = Robolectric.buildActivity(TvMainActivity.class, new Intent(app, TvMainActivity.class)).setup().get();
        rows = (BrowseSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
    }

    /** Clicks the first card of the type through TvMainFragment's listener; returns the activity it started. */
    Intent click(int type) {
        for (int i = 0; i < rows.getAdapter().size(); i++) {
            ListRow row = (ListRow) rows.getAdapter().get(i);
            ObjectAdapter cards = row.getAdapter();
            for (int j = 0; j < cards.size(); j++) {
                if (((Card) cards.get(j)).getType() == type) {
                    rows.getOnItemViewClickedListener().onItemClicked(null, cards.get(j), null, row);
                    shadowOf(Looper.getMainLooper()).idle();
                    return shadowOf(activity).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("no card of type " + type);
    }

    /** The started screen's result, handed back to the main rows. */
    void answer(Intent request, android.app.Activity screen) {
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
