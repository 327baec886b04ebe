/*
 * Shows a spinner tinted with the blue color resource inside whatever container hosts the
 * fragment, paints that container with the black_50_percent_opacity color while the view exists,
 * and resets it to transparent when the view is destroyed.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class IndeterminateProgressFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(container.getContext());
        // LightingColorFilter multiplies each RGB channel by the mul color's RGB, which is all
        // zero here, then adds the blue color, so every spinner pixel becomes that blue while
        // keeping its own alpha.
        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xff000000, ContextCompat.getColor(getContext(), R.color.blue)));
        container.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black_50_percent_opacity));
        // Sizing and centering apply only in a FrameLayout; other containers get the spinner with
        // default layout params.
        if (container instanceof FrameLayout) {
            Resources res = getResources();
            int width = res.getDimensionPixelSize(R.dimen.spinner_width);
            int height = res.getDimensionPixelSize(R.dimen.spinner_height);
            progressBar.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }

        return progressBar;
    }

    @Override
    public void onDestroyView() {
        // Clears the background set in onCreateView on the view's parent, before super while
        // getView still returns the view.
        if (getView() != null) {
            ((ViewGroup) getView().getParent()).setBackgroundColor(Color.TRANSPARENT);
        }
        super.onDestroyView();
    }
}
