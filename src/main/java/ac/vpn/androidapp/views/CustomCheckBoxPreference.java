/*
 * Check box preference whose row text can wrap. On each bind, once the library has filled the row,
 * makeMultiline walks the row's view tree and turns off single-line mode and ellipsizing on the
 * TextViews it reaches.
 */
package ac.vpn.androidapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class CustomCheckBoxPreference extends CheckBoxPreference {

    public CustomCheckBoxPreference(Context context) {
        super(context);
    }

    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        makeMultiline(holder.itemView);
    }

    /**
     * Depth-first: a ViewGroup is searched child by child (e.g. row, then text container, then
     * title). Any other TextView, including subclasses such as a CheckBox, is changed, and other
     * leaf views are left as they are.
     */
    protected void makeMultiline(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int childViewNo = 0; childViewNo < viewGroup.getChildCount(); childViewNo++) {
                makeMultiline(viewGroup.getChildAt(childViewNo));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            // With ellipsizing cleared, long text wraps onto more lines instead of ending in an
            // ellipsis.
            textView.setEllipsize(null);
        }
    }
}
