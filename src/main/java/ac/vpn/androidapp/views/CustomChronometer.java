/*
 * Chronometer whose ticking time text can use a custom typeface. The AttributeSet constructors
 * hand the attributes to setFont, which reads an integer font id and applies FontUtils' typeface
 * for it.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.FontUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class CustomChronometer extends Chronometer {

    /**
     * No attributes exist here, so no font lookup happens.
     */
    public CustomChronometer(Context context) {
        super(context);
    }

    public CustomChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context, attrs);
    }

    public CustomChronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context, attrs);
    }

    public void setFont(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        // The default style arguments are 0, so only the given attributes and the theme supply the
        // font value.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomChronometer, 0, 0);
        int typefaceId;
        try{
            typefaceId = typedArray.getInteger(R.styleable.CustomChronometer_font, -1);
        } finally {
            typedArray.recycle();
        }
        // Ids of 0 or below, including the -1 read when the attribute is absent, keep the current
        // typeface.
        if(typefaceId > 0) {
            setTypeface(FontUtils.getFont(
                    context,
                    FontUtils.getFontMap().get(typefaceId)));
        }
    }
}
