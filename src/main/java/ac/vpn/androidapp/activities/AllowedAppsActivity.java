/*
 * Screen for the VPN allowed-apps list, with a toolbar back control and a search box that filters
 * the list. When the hosted fragment asks for its menu through the callback, the search action
 * view is built here. Each query and close event is passed to the fragment found in the layout.
 * Theme colors are applied to the toolbar, container and back controls. The toolbar's private
 * collapse button is reached by reflection so that the back icon drawn while search is expanded
 * matches the theme.
 */
package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.PreferencesTabFragment;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.fragments.VPNAllowedAppsFragment;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AllowedAppsActivity extends BaseActivity implements VPNAllowedAppsFragment.Callbacks, ThemedAppearanceSetter {
    /**
     * Stays null if the layout has no toolbar; the menu and collapse-button helpers then do
     * nothing.
     */
    private Toolbar toolbar;
    private ThemedLinearLayout llMainContainer;
    private ThemedImageView ivBack;
    private ThemedTextView tvBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allowed_apps);

        llMainContainer = findViewById(R.id.llMainContainer);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            ivBack = (ThemedImageView)toolbar.findViewById(R.id.ivBack);
            tvBack = (ThemedTextView)toolbar.findViewById(R.id.tvBack);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(null);
            }
        }

        // Must run after all four view fields are assigned, because setThemedAppearance uses each
        // of them.
        setThemedAppearance(CommonUtilities.getTheme(this));
    }

    /**
     * Called by the hosted fragment, so the menu exists only after the fragment asks for it.
     */
    @Override
    public void onInflateMenu(int menuId) {
        if (toolbar != null) {
            toolbar.inflateMenu(menuId);

            int searchColor = 0;
            int themeCode = CommonUtilities.getTheme(this);
            if (themeCode == PreferencesTabFragment.Theme.LIGHT) {
                searchColor = ContextCompat.getColor(this, R.color.dark_gray);
            } else {
                searchColor = ContextCompat.getColor(this, R.color.blue);
            }

            MenuItem itemSearch = toolbar.getMenu().findItem(R.id.app_search_widget);
            Drawable drawable = ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search);
            // The filter multiplies each channel by black, which zeroes RGB, then adds
            // searchColor. A white icon pixel therefore becomes exactly searchColor, while alpha
            // is kept and the icon shape survives.
            LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, searchColor);
            drawable.setColorFilter(lightingColorFilter);
            itemSearch.setIcon(drawable);

            SearchView searchView = (SearchView)itemSearch.getActionView();
            // Without an unlimited max width, the expanded search field would stop at its default
            // width instead of filling the toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setQueryHint(getString(R.string.search));
            searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Caches the fragment across text events. It is looked up again whenever it is
                // still null or of another type.
                Fragment fragment = null;

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (fragment == null || fragment instanceof VPNAllowedAppsFragment == false) {
                        fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentAllowedApps);
                    }

                    if (fragment != null && fragment.isAdded() && fragment instanceof VPNAllowedAppsFragment) {
                        ((VPNAllowedAppsFragment)fragment).search(query);
                    }
                    // Returning true marks the submit as handled, so the SearchView takes no
                    // default action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Each keystroke also filters, so the list updates live rather than only on
                    // submit.
                    if (fragment == null || fragment instanceof VPNAllowedAppsFragment == false) {
                        fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentAllowedApps);
                    }

                    if (fragment != null && fragment.isAdded() && fragment instanceof VPNAllowedAppsFragment) {
                        ((VPNAllowedAppsFragment)fragment).search(query);
                    }
                    return true;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentAllowedApps);
                    if (fragment != null && fragment.isAdded() && fragment instanceof VPNAllowedAppsFragment) {
                        ((VPNAllowedAppsFragment)fragment).onCloseSearch();
                    }
                    // Returning false lets the SearchView still clear its text and collapse as
                    // usual after the fragment is told.
                    return false;
                }
            });
        }
    }

    @Override
    public void setThemedAppearance(int theme) {
        // Both branches make the toolbar transparent; only the back icon for the expanded search
        // differs between themes.
        switch (theme) {
            case PreferencesTabFragment.Theme.LIGHT:
                toolbar.setBackgroundResource(android.R.color.transparent);
                setToolbarCollapseButtonViewDrawable(ContextCompat.getDrawable(this, R.drawable.light_ic_back));
                break;
            default:
                toolbar.setBackgroundResource(android.R.color.transparent);
                setToolbarCollapseButtonViewDrawable(ContextCompat.getDrawable(this, R.drawable.dark_ic_back));
                break;
        }
        llMainContainer.setThemedAppearance(theme);
        ivBack.setThemedAppearance(theme);
        tvBack.setThemedAppearance(theme);
        // Asks for the options menu to be rebuilt after a theme change. If the support call
        // throws, the platform call is used instead.
        try {
            supportInvalidateOptionsMenu();
        } catch (Exception ex) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Calls Toolbar's private method that creates the collapse button, so the field read
     * afterwards holds a view. getDeclaredMethod looks only at the toolbar's exact runtime class.
     * If the method is not found there, the trace is printed and nothing changes.
     */
    private void ensureCollapseButtonView() {
        if (toolbar == null) {
            return;
        }
        Method mCollapseButtonView = null;
        try {
            mCollapseButtonView = toolbar.getClass().getDeclaredMethod("ensureCollapseButtonView");
            if (mCollapseButtonView == null) {
                return;
            } else {
                if (!mCollapseButtonView.isAccessible()) {
                    mCollapseButtonView.setAccessible(true);
                }

                try {
                    mCollapseButtonView.invoke(toolbar);
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                } catch (InvocationTargetException ex2) {
                    ex2.printStackTrace();
                }
            }
        } catch (NoSuchMethodException ex3) {
            ex3.printStackTrace();
        }
    }

    /**
     * Replaces the icon of the button shown while an action view is expanded. Reflection is used
     * because Toolbar keeps that button in a private field.
     */
    private void setToolbarCollapseButtonViewDrawable(Drawable drawable) {
        if (toolbar == null) {
            return;
        }

        // Without this step, the field may still be null before any search has been expanded, and
        // the drawable would be skipped.
        ensureCollapseButtonView();

        Field mCollapseButtonView = null;

        try {
            mCollapseButtonView = toolbar.getClass().getDeclaredField("mCollapseButtonView");
            if (mCollapseButtonView == null) {
                return;
            } else {
                if (!mCollapseButtonView.isAccessible()) {
                    mCollapseButtonView.setAccessible(true);
                }

                // Stops unless the field's declared type is ImageButton or a supertype of it. This
                // guards the cast below against an unrelated field type.
                if (mCollapseButtonView.getType().isAssignableFrom(ImageButton.class) == false) {
                    return;
                }

                try {
                    ImageButton imageButton = (ImageButton)mCollapseButtonView.get(toolbar);
                    if (imageButton != null) {
                        imageButton.setImageDrawable(drawable);
                    }
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        }
    }
}
