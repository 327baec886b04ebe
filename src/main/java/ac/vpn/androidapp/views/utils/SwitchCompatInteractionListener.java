/*
 * Passes on only touch-driven check changes: register one instance as both touch and
 * checked-change listener on the same switch, and a touch marks the next checked change as the
 * user's.
 */
package ac.vpn.androidapp.views.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

public abstract class SwitchCompatInteractionListener implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    private boolean userAction = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // intercept touches
        userAction = true;
        // return false to let touches be dispatched to the view
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if (userAction) {
            onUserCheckedChanged(view, isChecked);
            // Resetting here means a later setChecked call without a touch is not forwarded.
            userAction = false;
        }
    }

    public abstract void onUserCheckedChanged(CompoundButton view, boolean isChecked);
}
