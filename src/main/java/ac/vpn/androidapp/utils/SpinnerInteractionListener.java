/*
 * Forwards spinner selection callbacks to subclasses only when a touch came first, so selections
 * made from code or during layout are ignored. onTouch sets the flag and returns false, leaving
 * the touch to the spinner, and each forwarded callback clears it, so one touch lets through at
 * most one event.
 */
package ac.vpn.androidapp.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public abstract class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    boolean userAction = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        userAction = true;
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (userAction) {
            onUserItemSelected(parent, view, position, id);
            userAction = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (userAction) {
            onUserNothingSelected(parent);
            userAction = false;
        }
    }

    public abstract void onUserItemSelected(AdapterView<?> parent, View view, int position, long id);

    public abstract void onUserNothingSelected(AdapterView<?> parent);
}
