/*
 * A HeaderItem that carries an optional themed drawable wrapper, used as the header type of icon
 * header rows.
 */
package ac.vpn.androidapp.themed;

import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;

import androidx.leanback.widget.HeaderItem;

public class ThemedIconHeaderItem extends HeaderItem {

    private DrawableResourceThemedWrapper drawableResId;

    public ThemedIconHeaderItem(long id, String name, DrawableResourceThemedWrapper drawableResId) {
        super(id, name);
        this.drawableResId = drawableResId;
    }

    public ThemedIconHeaderItem(String name, DrawableResourceThemedWrapper drawableResId) {
        super(name);
        this.drawableResId = drawableResId;
    }

    public int getDrawableResId(int theme) {
        // Returns -1 when no wrapper was given; the icon presenter asks for themes 1 and 2 here.
        return drawableResId != null ? drawableResId.getDrawableResId(theme) : -1;
    }

    public boolean hasDrawableResId() {
        return drawableResId != null;
    }
}
