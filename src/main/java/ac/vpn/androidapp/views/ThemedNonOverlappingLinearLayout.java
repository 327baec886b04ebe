package ac.vpn.androidapp.views;

import android.content.Context;
import android.util.AttributeSet;

/** A {@link ThemedLinearLayout} whose children don't overlap, so it is drawn without an offscreen layer. */
public class ThemedNonOverlappingLinearLayout extends ThemedLinearLayout {

    public ThemedNonOverlappingLinearLayout(Context context) {
        super(context);
    }

    public ThemedNonOverlappingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedNonOverlappingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
