/*
 * Base for the leanback wizard steps: it picks a light or dark wizard theme from the stored app
 * theme and supplies a ThemedGuidanceStylist that subclasses can cast to apply that theme.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.utils.CommonUtilities;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;

/**
 * GuidedStepSupport base fragment.
 *
 */

public abstract class WizardBaseGuidedStepFragment extends GuidedStepSupportFragment {
  /**
   * Any value other than 1, unknown values included, gives the dark theme.
   */
  @Override
  public int onProvideTheme() {
    // Theme value 1 selects the light wizard theme
    return CommonUtilities.getTheme(getContext()) != 1 ? R.style.Theme_LeanbackWizard_Dark
                                                                      : R.style.Theme_LeanbackWizard_Light;
  }

  /**
   * Every subclass gets this stylist with the shared guidance layout.
   */
  @Override
  public GuidanceStylist onCreateGuidanceStylist() {
    return new ThemedGuidanceStylist(R.layout.guidance);
  }
}
