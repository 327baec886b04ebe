/*
 * Radio button that can display its label in a custom typeface. Constructors that get an
 * AttributeSet call setFont, which reads an integer font attribute, recycles the TypedArray, and
 * applies FontUtils' typeface for the mapped entry.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.FontUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class CustomRadioButton extends AppCompatRadioButton {

    /**
     * A button made in code gets no font attribute and stays on the default typeface.
     */
    public CustomRadioButton(Context context) {
        super(context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context, attrs);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context, attrs);
    }

    public void setFont(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomRadioButton, 0, 0);
        int typefaceId;
        try{
            typefaceId = typedArray.getInteger(R.styleable.CustomRadioButton_font, -1);
        } finally {
            // The id is read before this recycle, and the array must not be used after it.
            typedArray.recycle();
        }
        // The attribute missing gives -1, so the check fails and setTypeface is never called.
        if(typefaceId > 0) {
            setTypeface(FontUtils.getFont(
                    context,
                    FontUtils.getFontMap().get(typefaceId)));
        }
    }
}
