/*
 * Extends Leanback's GuidedActionEditText so that an integer styleable attribute in XML selects a
 * typeface from FontUtils. Only the constructors that receive attributes read it and apply the
 * font; the single-argument constructor keeps the default typeface.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.FontUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.leanback.widget.GuidedActionEditText;

public class CustomGuidedActionEditText extends GuidedActionEditText {
    public CustomGuidedActionEditText(Context context) {
        super(context);
    }

    public CustomGuidedActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context, attrs);
    }

    public CustomGuidedActionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context, attrs);
    }

    public void setFont(Context context, AttributeSet set) {
        int fontId = -1;
        // In the layout editor preview, this skips the theme and FontUtils lookups entirely.
        if (isInEditMode()) {
            return;
        }
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(set, R.styleable.CustomGuidedActionEditText, 0, 0);
        try {
            // Reads index 0 of the CustomGuidedActionEditText styleable and gets -1 when the
            // attribute is absent. The recycle in finally releases the TypedArray even if reading
            // throws.
            fontId = typedArray.getInteger(R.styleable.CustomGuidedActionEditText_font, -1);
        } finally {
            typedArray.recycle();
        }

        // Only positive ids are looked up, so an absent attribute (-1) or 0 leaves the current
        // typeface.
        if (fontId > 0) {

            setTypeface(FontUtils.getFont(context, FontUtils.getFontMap().get(fontId)));
        }
    }
}
