/*
 * A HeaderItem subtype that ThemedHeaderPresenterSelector's presenter casts every row header to.
 */
package ac.vpn.androidapp.themed;

import androidx.leanback.widget.HeaderItem;

public class ThemedHeaderItem extends HeaderItem {

    public ThemedHeaderItem(long id, String name) {
        super(id, name);
    }

    public ThemedHeaderItem(String name) {
        super(name);
    }
}
