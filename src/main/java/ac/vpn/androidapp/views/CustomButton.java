/*
 * Button whose typeface can come from an integer font attribute in XML. Both AttributeSet
 * constructors call setFont after super, and setFont passes the FontUtils map entry for that id to
 * FontUtils.getFont.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.FontUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CustomButton extends AppCompatButton {

    /**
     * Built from code, there is no AttributeSet, so setFont is skipped and the default typeface
     * stays.
     */
    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context, attrs);
    }

    public void setFont(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
        int typefaceId;
        try{
            typefaceId = typedArray.getInteger(R.styleable.CustomButton_font, -1);
        } finally {
            typedArray.recycle();
        }
        // An absent attribute reads as -1 and 0 is also rejected, so only ids of 1 or more reach
        // the map lookup.
        if(typefaceId > 0) {
            setTypeface(FontUtils.getFont(
                    context,
                    FontUtils.getFontMap().get(typefaceId)));
        }
    }
}
