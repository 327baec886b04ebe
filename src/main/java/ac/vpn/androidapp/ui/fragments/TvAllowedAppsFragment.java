/*
 * Shows a leanback TV grid of the "android" system package plus installed apps that hold the
 * INTERNET permission, each as a checkable card. newInstance packs a default flag and a set of
 * package names into the arguments; onCreate builds the background, theme and grid, and createRows
 * checks each card whose package is in that set. Card clicks and the title checkbox report changes
 * to the host through AllowedAppsCallbacks, looked up in onAttach. The background wrapper is built
 * in onCreate, restored in onStart, released in onStop and dropped in onDestroy, so
 * setThemedAppearance must not run before onCreate has built it.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.cards.presenters.CardPresenterSelector;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.helpers.cards.ApplicationCard;
import ac.vpn.androidapp.themed.wrappers.BackgroundManagerThemedWrapper;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FragmentUtils;
import ac.vpn.androidapp.views.AllowedAppsThemedTitleView;
import ac.vpn.androidapp.views.ThemedCheckBox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class TvAllowedAppsFragment extends VerticalGridSupportFragment
        implements AllowedAppsThemedTitleView.DefaultAllowListener, ThemedAppearanceSetter {

    /**
     * Name-based UUID of the class name, so the tag is the same string on every run and for every
     * instance.
     */
    public static final String FRAGMENT_TAG =
            UUID.nameUUIDFromBytes(TvAllowedAppsFragment.class.getName().getBytes()).toString();

    private static final String ARGS_ALLOWED_APPS_VPN_ARE_DISALLOWED = "ac.vpn.androidapp.args.allowed_apps_vpn_are_disallowed";
    private static final String ARGS_ALLOWED_APPS = "ac.vpn.androidapp.args.allowed_apps";

    /**
     * Columns per grid row. A full row holds six app cards.
     */
    private static final int COLUMNS = 6;
    /**
     * Passed to VerticalGridPresenter as its focus zoom factor.
     */
    private static final int ZOOM_FACTOR = 2;

    private ArrayObjectAdapter mAdapter;
    private AllowedAppsCallbacks mAllowedAppsCallbacks;
    private AllowedAppsThemedTitleView mTitleView;
    private BackgroundManagerThemedWrapper mBackgroundManager;

    public static TvAllowedAppsFragment newInstance(boolean vpnAreDisallowed,
                                                    HashSet<String> allowedApps) {
        TvAllowedAppsFragment fragment = new TvAllowedAppsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_ALLOWED_APPS_VPN_ARE_DISALLOWED, vpnAreDisallowed);
        args.putSerializable(ARGS_ALLOWED_APPS, allowedApps);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The result is null-checked before every use, so clicks still update the grid when no
        // host listener is found.
        mAllowedAppsCallbacks = FragmentUtils.castToCallbackInterface(this, AllowedAppsCallbacks.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setThemedAppearance below, which dereferences mBackgroundManager.
        prepareBackgroundManager();
        setBadgeDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_badge));

        // The title area is replaced by the custom view built in onInflateTitleView.
        setTitle(null); //Set custom title
        setThemedAppearance(CommonUtilities.getTheme(getContext()));
        setupRowAdapter();
    }

    @Override
    public View onInflateTitleView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mTitleView = (AllowedAppsThemedTitleView) inflater.inflate(R.layout.allowed_apps_custom_title, parent, false);
        // With no arguments at all the box starts checked; with arguments lacking the key,
        // getBoolean yields false.
        boolean vpnAreDisallowed = (getArguments() == null || getArguments().getBoolean(ARGS_ALLOWED_APPS_VPN_ARE_DISALLOWED));
        ((ThemedCheckBox) mTitleView.findViewById(R.id.default_allow)).setChecked(vpnAreDisallowed);
        mTitleView.changeDisallowText(vpnAreDisallowed);
        mTitleView.setDefaultAllowListener(this);
        return mTitleView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view instanceof ViewGroup) {
            setProgressBarView((ViewGroup) view);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mBackgroundManager.restore();
    }

    @Override
    public void onStop() {
        mBackgroundManager.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mBackgroundManager = null;
        super.onDestroy();
    }

    @Override
    public void onTitleCheckedChanged(boolean isChecked) {
        if (mAllowedAppsCallbacks != null) mAllowedAppsCallbacks.onAllowedAppsVpnAreDisallowedChanged(isChecked);
    }

    private void setProgressBarView(ViewGroup root) {
        ProgressBar progressBar = new ProgressBar(root.getContext(), null, android.R.attr.progressBarStyleLarge);
        // The multiply value zeroes every RGB channel and the add value supplies the color. A
        // pixel (200,120,40) becomes exactly the blue resource color, so the spinner is one solid
        // color whatever its original tint.
        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000,
                ContextCompat.getColor(getContext(), R.color.blue)));

        // Only a FrameLayout root gets the bar added centered; otherwise the manager is still
        // given the bar, but it is not attached here.
        if (root instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            root.addView(progressBar, layoutParams);
        }
        getProgressBarManager().setProgressBarView(progressBar);
    }

    private void prepareBackgroundManager() {
        mBackgroundManager = new BackgroundManagerThemedWrapper.Builder(getActivity())
                .setThemedSingleColor(R.color.light_colorPrimaryDark, R.color.dark_colorPrimaryDark)
                .setThemedSingleDrawable(R.drawable.bg_light_color_primary, R.drawable.bg_dark_color_primary)
                .build();
    }

    private void setupRowAdapter() {
        VerticalGridPresenter presenter = new VerticalGridPresenter(ZOOM_FACTOR);
        presenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(presenter);

        CardPresenterSelector cardPresenter = new CardPresenterSelector(getActivity());
        mAdapter = new ArrayObjectAdapter(cardPresenter);
        setAdapter(mAdapter);

        // The click flips the card model and its on-screen checkbox directly instead of rebinding
        // the item, then reports the new state by package name.
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item != null) {
                    if (item instanceof ApplicationCard) {
                        ApplicationCard app = (ApplicationCard) item;
                        boolean isChecked = !app.isChecked();
                        app.setChecked(isChecked);
                        ((ThemedCheckBox) itemViewHolder.view.findViewById(R.id.cbChecked)).setChecked(isChecked);
                        if (mAllowedAppsCallbacks != null)
                            mAllowedAppsCallbacks.onApplicationChecked(app.getApplication().packageName, isChecked);
                    }
                }
            }
        });

        // Rows are built synchronously between these two calls, so the transition starts only once
        // the adapter is filled.
        prepareEntranceTransition();
        createRows();
        startEntranceTransition();
    }

    private void createRows() {
        List<ApplicationInfo> applications = loadApplications();

        // A null or empty list leaves the adapter empty.
        if (applications != null && !applications.isEmpty()) {
            HashSet<String> allowedAppsVpn = extractAllowedAppsVpn();
            List<ApplicationCard> apps = new ArrayList<>(applications.size());
            for (int k = 0; k < applications.size(); ++k) {
                ApplicationInfo appInfo = applications.get(k);
                if (appInfo != null) {
                    ApplicationCard applicationCard = new ApplicationCard.Builder()
                            .application(appInfo)
                            .checked(allowedAppsVpn != null && allowedAppsVpn.contains(appInfo.packageName))
                            .build();
                    apps.add(applicationCard);
                }
            }
            // All cards are inserted in one batch at position 0, keeping the sorted order from
            // loadApplications.
            if (!apps.isEmpty()) mAdapter.addAll(0, apps);
        }
    }

    @Override
    public void setThemedAppearance(int theme) {
        mBackgroundManager.setThemedDrawable(theme);
        if (mTitleView != null) {
            mTitleView.setThemedAppearance(theme);
        }
    }

    /**
     * Collects the "android" package first, then every installed app granted INTERNET, and sorts
     * them all by display label.
     */
    private List<ApplicationInfo> loadApplications() {
        List<ApplicationInfo> result = new ArrayList<>();
        // Holds the uid of the "android" package. If that lookup fails it stays 0, and apps
        // running as uid 0 are skipped instead.
        int aid = 0;
        //Add the system package (android)
        try {
            ApplicationInfo aInfo = getContext().getPackageManager()
                    .getApplicationInfo("android", PackageManager.GET_META_DATA);
            aid = aInfo.uid;
            result.add(aInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Add the other apps holding the INTERNET permission
        List<ApplicationInfo> apps = getContext().getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            int check = getContext().getPackageManager().checkPermission("android.permission.INTERNET", app.packageName);
            if (check == PackageManager.PERMISSION_GRANTED) {
                // Skips packages sharing the system package's uid, so that uid appears once, as
                // the "android" entry already added.
                if (app.uid != aid) result.add(app);
            }
        }
        // Sorting uses each app's loaded label, so the "android" entry moves to wherever its label
        // falls.
        Collections.sort(result, new ApplicationInfo.DisplayNameComparator(getContext().getPackageManager()));

        return result;
    }

    /**
     * Always returns a set, empty when arguments or the key are missing. Only non-null String
     * elements of a HashSet argument are copied, so other serialized types are ignored.
     */
    private HashSet<String> extractAllowedAppsVpn() {
        HashSet<String> ret = new HashSet<>();
        Serializable serializable = null;
        if (getArguments() != null) serializable = getArguments().getSerializable(ARGS_ALLOWED_APPS);
        if (serializable != null && serializable instanceof HashSet) {
            HashSet<?> allowedApps = (HashSet<?>) serializable;
            for (Object object : allowedApps) {
                if (object != null && object instanceof String) {
                    ret.add((String) object);
                }
            }
        }
        return ret;
    }

    /**
     * Implemented by the host; called on the main thread from click and title-checkbox handlers.
     */
    public interface AllowedAppsCallbacks {
        void onAllowedAppsVpnAreDisallowedChanged(boolean vpnAreDisallowed);

        void onApplicationChecked(String packageName, boolean checked);
    }
}
