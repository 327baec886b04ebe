/*
 * Unit tests of MainArrayObjectAdapter's bulk operations on a list of row names, using only the
 * leanback adapter classes.
 */
package ac.vpn.androidapp.adapters;

import static org.junit.Assert.assertEquals;

import androidx.leanback.widget.ObjectAdapter;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class TvMainArrayObjectAdapterTest {

    @Test
    public void replaceAllKeepsRowsOnEmptyAndRemoveItemsClampsToTheEnd() {
        MainArrayObjectAdapter rows = new MainArrayObjectAdapter();
        rows.addAll(0, Arrays.asList("connect", "prefs", "advanced", "news", "help"));

        // An empty replacement leaves all five rows in place instead of clearing them.
        rows.replaceAll(Collections.emptyList());
        assertEquals(5, rows.size());

        // Removing 10 items from position 3 of 5 removes only the two at positions 3 and 4 and
        // returns 2; from position 3 of a 3-item list nothing is removed and 0 comes back.
        assertEquals(2, rows.removeItems(3, 10));
        assertEquals(Arrays.asList("connect", "prefs", "advanced"), rows.unmodifiableList());
        assertEquals(0, rows.removeItems(3, 1));
    }

    @Test
    public void replaceAllAnnouncesTheRowsItAddsOrDrops() {
        MainArrayObjectAdapter rows = new MainArrayObjectAdapter();
        rows.addAll(0, Arrays.asList("connect", "prefs", "advanced", "help"));
        // A one-element array, so the anonymous observer can change the tally; it starts at the
        // current size and follows every announced insert and removal.
        int[] shown = {rows.size()};
        rows.registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                shown[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                shown[0] -= itemCount;
            }
        });

        // Four rows to five must announce one net insertion, and five to three two removals, so
        // the tally matches the new size each time.
        rows.replaceAll(Arrays.asList("connect", "prefs", "advanced", "news", "help"));
        assertEquals(5, shown[0]);
        rows.replaceAll(Arrays.asList("connect", "prefs", "advanced"));
        assertEquals(3, shown[0]);
    }
}
