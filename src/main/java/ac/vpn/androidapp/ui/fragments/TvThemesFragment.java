/*
 * Guided-step screen offering light and dark themes as two actions in one check set, so only one
 * is ever checked. Theme value 1 means light and 2 means dark, and any value other than 1 focuses
 * the dark action. A click stores the new theme through CommonUtilities and notifies the host's
 * ThemeChangeCallback, but only when the theme actually changes.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.themed.ThemedGuidedActionsStylist;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FragmentUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

/*
    uses CommonUtilities.class
*/
public class TvThemesFragment extends WizardBaseGuidedStepFragment {
    /**
     * Host listener resolved in onAttach; may be null.
     */
    private ThemeChangeCallback themeChangeCallback;

    private static final long ACTION_ID_THEME_LIGHT = 1;
    private static final long ACTION_ID_THEME_DARK = ACTION_ID_THEME_LIGHT + 1;
    /**
     * Shared by both actions, so checking one unchecks the other.
     */
    private static final int THEMES_CHECK_SET_ID = 10;

    public interface ThemeChangeCallback {
        void onThemeChanged(int theme);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        themeChangeCallback = FragmentUtils.castToCallbackInterface(this, ThemeChangeCallback.class);
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new ThemedGuidedActionsStylist(
                R.layout.themes_guided_actions,
                R.layout.themes_guided_button_actions,
                R.layout.themes_guided_actions_item
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each stylist is themed only when it is the themed subclass; the actions stylist comes
        // from onCreateActionsStylist.
        GuidanceStylist guidanceStylist = getGuidanceStylist();
        if (guidanceStylist instanceof ThemedGuidanceStylist) {
            ((ThemedGuidanceStylist) guidanceStylist).setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
        GuidedActionsStylist guidedActionsStylist = getGuidedActionsStylist();
        if (guidedActionsStylist instanceof ThemedGuidedActionsStylist) {
            ((ThemedGuidedActionsStylist) guidedActionsStylist).setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Empty guidance: no title, description, breadcrumb or icon.
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_THEME_LIGHT)
                .title(getString(R.string.theme_light))
                .checkSetId(THEMES_CHECK_SET_ID)
                .checked(CommonUtilities.getTheme(getContext()) == 1)
                .build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_THEME_DARK)
                .title(getString(R.string.theme_dark))
                .checkSetId(THEMES_CHECK_SET_ID)
                .checked(CommonUtilities.getTheme(getContext()) == 2)
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Moves focus onto the action for the stored theme each time the screen resumes.
        setSelectedActionPosition(findActionPositionById(getActionIdByCurrentTheme()));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Starts from the stored theme, so a click on any other action id leaves it unchanged and
        // returns below.
        int theme = CommonUtilities.getTheme(getContext());

        if (action.getId() == ACTION_ID_THEME_LIGHT) {
            theme = 1;
        } else if (action.getId() == ACTION_ID_THEME_DARK) {
            theme = 2;
        }

        // Clicking the already active theme does nothing.
        if (theme == CommonUtilities.getTheme(getContext())) {
            return;
        }

        CommonUtilities.setTheme(getActivity(), theme);

        if (themeChangeCallback != null) {
            // Passes the theme read back from storage, not the local value.
            themeChangeCallback.onThemeChanged(CommonUtilities.getTheme(getContext()));
        }
    }

    private long getActionIdByCurrentTheme() {
        return CommonUtilities.getTheme(getContext()) != 1 ? ACTION_ID_THEME_DARK : ACTION_ID_THEME_LIGHT;
    }
}
