package ac.vpn.androidapp.views;

import android.content.Context;
import android.util.AttributeSet;

/** A {@link ThemedRelativeLayout} whose children don't overlap, so it is drawn without an offscreen layer. */
public class ThemedNonOverlappingRelativeLayout extends ThemedRelativeLayout {

    public ThemedNonOverlappingRelativeLayout(Context context) {
        super(context);
    }

    public ThemedNonOverlappingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedNonOverlappingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
