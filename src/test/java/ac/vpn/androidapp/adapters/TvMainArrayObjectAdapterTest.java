package ac.vpn.androidapp.adapters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class TvMainArrayObjectAdapterTest {

    @Test
    public void replaceAllKeepsRowsOnEmptyAndRemoveItemsClampsToTheEnd() {
        MainArrayObjectAdapter rows = new MainArrayObjectAdapter();
        rows.addAll(0, Arrays.asList("connect", "prefs", "advanced", "news", "help"));

        rows.replaceAll(Collections.emptyList());
        assertEquals(5, rows.size());

        assertEquals(2, rows.removeItems(3, 10));
        assertEquals(Arrays.asList("connect", "prefs", "advanced"), rows.unmodifiableList());
        assertEquals(0, rows.removeItems(3, 1));
    }
}
