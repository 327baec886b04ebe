/*
 * Lets the user pick which installed apps the VPN profile covers, and whether the picked apps are
 * included or excluded. onCreate loads the saved profile or builds a default one. If neither
 * works, onViewCreated shows only an unavailable message. Otherwise it wires the mode switch and
 * the app list, then fills the list on a background thread. Each switch or checkbox change writes
 * straight into the profile and saves it through ProfileManager. Searching runs the adapter's
 * filter over the full package list, and the matches become the rows shown.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FragmentUtils;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.StaticData;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;
import ac.vpn.androidapp.views.ThemedCheckBox;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedSwitchCompat;
import ac.vpn.androidapp.views.ThemedTextView;
import ac.vpn.androidapp.views.ThemedView;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.blinkt.openvpn.core.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VPNAllowedAppsFragment extends Fragment implements ThemedAppearanceSetter {
    public static final String TAG = "vpnallowedapps";

    /**
     * super.onAttach(Context) can call the deprecated onAttach(Activity) overload in turn, so this
     * flag limits the callback lookup to the first of the two calls.
     */
    private boolean isOnAttach = false;
    private VpnProfile mVpnProfile;

    /**
     * Used only to have the host inflate this screen's menu, and null-checked before that use.
     */
    private Callbacks callbacks;

    private ThemedTextView tvFeatureUnavailable;

    private ProgressBar pbProgress;
    private ThemedTextView tvLoading;
    private ThemedSwitchCompat mDefaultAllow;
    private ListView mListView;
    private ThemedView vFirstDivider;
    private PackageAdapter mListAdapter;

    /**
     * Implemented by the host so this fragment can hand it the menu resource ID to inflate.
     */
    public interface Callbacks {
        void onInflateMenu(int menu);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!isOnAttach)
            callbacks = FragmentUtils.castToCallbackInterface(this, Callbacks.class);
        isOnAttach = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!isOnAttach)
            callbacks = FragmentUtils.castToCallbackInterface(this, Callbacks.class);
        isOnAttach = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the host is never asked for the
        // menu.
        setHasOptionsMenu(true);
        mVpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
        // A default profile is built only when all three defaults resolve; otherwise mVpnProfile
        // stays null and the view shows the unavailable state.
        if (mVpnProfile == null) {
            //Create default profile
            OpenVpnType defaultOpenVpnType = CommonUtilities.getDefaultOpenVpnType();
            Server defaultServer = CommonUtilities.getDefaultServer(getActivity());
            Map.Entry<String, Integer> defaultProtocolPortEntry = StaticData.getInstance().loadConfiguration(defaultOpenVpnType).getDefaultProtocolPortEntry(getActivity());
            if (defaultOpenVpnType != null && defaultServer != null && defaultProtocolPortEntry != null)
                mVpnProfile = ProfileHelper.createDefaultProfile(getActivity(), defaultOpenVpnType, defaultServer, defaultProtocolPortEntry);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vpn_allowed_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View llMainContainer = view.findViewById(R.id.llVpnAllowedAppsMainContainer);
        // Exactly one of the main container and the unavailable text is visible, depending on
        // whether a profile exists.
        llMainContainer.setVisibility(mVpnProfile == null ? View.GONE : View.VISIBLE);

        tvFeatureUnavailable = view.findViewById(R.id.tvFeatureUnavailable);
        tvFeatureUnavailable.setVisibility(mVpnProfile == null ? View.VISIBLE : View.GONE);

        if (mVpnProfile == null)
            Toast.makeText(getActivity(), getString(R.string.error_try_again),
                    Toast.LENGTH_LONG).show();
        else {
            // These views are bound only when a profile exists, and setThemedAppearance and
            // changeDisallowText dereference them, so both depend on this branch having run.
            vFirstDivider = view.findViewById(R.id.vFirstDivider);

            pbProgress = view.findViewById(R.id.pbProgress);
            tvLoading = view.findViewById(R.id.tvLoading);

            mDefaultAllow = (ThemedSwitchCompat) view.findViewById(R.id.default_allow);
            // Checked means the listed apps are kept out of the VPN; unchecked means only they use
            // it. Every change updates the label and saves the profile at once.
            mDefaultAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mVpnProfile == null)
                        return;
                    changeDisallowText(isChecked);

                    mVpnProfile.mAllowedAppsVpnAreDisallowed = isChecked;
                    ProfileManager.getInstance(getActivity()).saveProfile(getActivity(), mVpnProfile);
                }
            });

            // The listener is already attached here, so when the stored value is true, setChecked
            // fires it, which sets the label and re-saves the same value.
            if (mDefaultAllow != null)
                mDefaultAllow.setChecked(mVpnProfile.mAllowedAppsVpnAreDisallowed);

            mListView = (ListView) view.findViewById(android.R.id.list);
            mListAdapter = new PackageAdapter(getActivity(), CommonUtilities.getTheme(getActivity()));
            // The loading container is shown while the adapter is empty, which covers the time
            // before populate delivers its rows.
            mListView.setEmptyView(view.findViewById(R.id.loading_container));
            mListView.setAdapter(mListAdapter);

            // Clicking anywhere on a row toggles its checkbox, whose own listener then updates and
            // saves the profile.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder != null)
                        holder.checkBox.toggle();
                }
            });

            // Querying PackageManager for every installed app is slow, so it runs off the UI
            // thread; populate posts its result back to the UI thread itself.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.populate(getActivity());
                }
            }).start();

            setThemedAppearance(CommonUtilities.getTheme(getActivity()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host supplies the menu; the menu and inflater arguments are not used here beyond the
        // super call.
        if (callbacks != null)
            callbacks.onInflateMenu(R.menu.vpn_allowed_apps_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVpnProfile != null)
            changeDisallowText(mVpnProfile.mAllowedAppsVpnAreDisallowed);
    }

    public void search(String query) {
        // Filtering is asynchronous: performFiltering runs on a worker thread, and publishResults
        // later swaps in the matching rows.
        if (mListAdapter != null)
            mListAdapter.getFilter().filter(query);
    }

    public void onCloseSearch() {
        if (mListView != null)
            mListView.clearTextFilter();
        if (mListAdapter != null)
            mListAdapter.getFilter().filter("");
    }

    private void changeDisallowText(boolean isDisallowText) {
        // Keeps the switch label in step with the inclusion or exclusion mode.
        mDefaultAllow.setText(getString(isDisallowText ? R.string.vpn_disallow_radio
                : R.string.vpn_allow_radio));
    }

    @Override
    public void setThemedAppearance(int theme) {
        mDefaultAllow.setThemedAppearance(theme);
        vFirstDivider.setThemedAppearance(theme);

        // Light theme uses the dark primary color and any other theme uses the dark accent.
        // LightingColorFilter multiplies each channel by black, giving 0, and then adds this
        // color, so every pixel of the spinner becomes exactly progressColor.
        int progressColor = theme == PreferencesTabFragment.Theme.LIGHT ? ContextCompat.getColor(getActivity(), R.color.light_colorPrimaryDark) : ContextCompat.getColor(getActivity(), R.color.dark_colorAccent);
        pbProgress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, progressColor));
        tvLoading.setThemedAppearance(theme);

        tvFeatureUnavailable.setThemedAppearance(theme);

        // Re-binds the visible rows so they pick up the new theme.
        if (mListAdapter != null)
            mListAdapter.setTheme(theme);
    }

    /**
     * Holds two lists: mPackages is the full sorted app list, and mFilteredData is the subset
     * currently shown. Rows are read only from mFilteredData.
     */
    private class PackageAdapter extends BaseAdapter implements Filterable {

        /**
         * Replaced as a whole by populate and read by DataFilter as the source for every search.
         */
        private ArrayList<ApplicationInfo> mPackages;
        /**
         * Replaced by populate, with a fresh copy, and by publishResults. getCount, getItem and
         * getView all read from it.
         */
        private ArrayList<ApplicationInfo> mFilteredData;
        private final PackageManager mPackageManager;
        private DataFilter mFilter;
        private LayoutInflater inflater;
        private int theme;

        public PackageAdapter(Context c, int theme) {
            mPackageManager = c.getPackageManager();

            mPackages = new ArrayList<>();
            // Both lists start empty, so the list shows its loading view until populate completes.
            mFilteredData = new ArrayList<>(mPackages.size());
            mFilteredData.addAll(mPackages);

            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.theme = theme;
        }

        @Override
        public int getCount() {
            // Falls back to 0 rows if reading the list throws.
            try {
                return mFilteredData.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns null instead of throwing when the position cannot be read.
            try {
                return mFilteredData.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The row ID is derived from the package name, so it follows the app rather than its
            // position.
            return mFilteredData.get(position).packageName.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // New rows cache their child views in a ViewHolder stored as the view tag; recycled
            // rows reuse the cached holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_vpn_allowed_app, parent, false);
                holder = new ViewHolder();
                holder.llContentContainer = (ThemedLinearLayout) convertView.findViewById(R.id.llContentContainer);
                holder.appName = (ThemedTextView) convertView.findViewById(R.id.app_name);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.checkBox = (ThemedCheckBox) convertView.findViewById(R.id.app_selected);
                holder.vDivider = (ThemedView) convertView.findViewById(R.id.vDivider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ApplicationInfo app = mFilteredData.get(position);
            if (app != null) {
                holder.mInfo = app;
                holder.llContentContainer.setThemedAppearance(theme);
                final CharSequence label = app.loadLabel(mPackageManager);
                // Apps with an empty label are shown by package name, the same fallback the search
                // filter uses.
                holder.appName.setText(TextUtils.isEmpty(label) ? app.packageName : label);
                holder.appName.setThemedAppearance(theme);
                holder.appIcon.setImageDrawable(app.loadIcon(mPackageManager));
                // The package name is stored on the checkbox itself, so the listener always reads
                // the app this row currently shows.
                holder.checkBox.setTag(app.packageName);
                // The listener is replaced before setChecked below. If setChecked flips a recycled
                // box, the callback therefore acts on this row's package, whose stored state
                // already matches, rather than on the previous occupant's.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String packageName = (String) buttonView.getTag();
                        if (TextUtils.isEmpty(packageName))
                            return;
                        if (mVpnProfile == null)
                            return;
                        // Checked adds the package to the profile's app list, unchecked removes
                        // it, and the profile is saved after either change.
                        if (isChecked)
                            mVpnProfile.mAllowedAppsVpn.add(packageName);
                        else
                            mVpnProfile.mAllowedAppsVpn.remove(packageName);
                        ProfileManager.getInstance(getActivity()).saveProfile(getActivity(), mVpnProfile);
                    }
                });
                // A box is checked only when a profile exists and already lists this package.
                holder.checkBox.setChecked(mVpnProfile != null && mVpnProfile.mAllowedAppsVpn.contains(app.packageName));
                holder.checkBox.setThemedAppearance(theme);
                holder.vDivider.setThemedAppearance(theme);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null)
                mFilter = new DataFilter();
            return mFilter;
        }

        /**
         * Builds the list from the system "android" package, added first with its uid recorded,
         * plus every installed app that has been granted INTERNET. Apps sharing the system uid are
         * skipped, which keeps the system package from appearing twice. If the system package is
         * not found, systemUid stays 0 and only the permission check applies.
         */
        private void populate(Activity activity) {
            List<ApplicationInfo> packageInfoList;

            ArrayList<ApplicationInfo> result = new ArrayList<>();
            int systemUid = 0;
            try {
                ApplicationInfo appInfoSystem = mPackageManager.getApplicationInfo("android", PackageManager.GET_META_DATA);
                systemUid = appInfoSystem.uid;

                result.add(appInfoSystem);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            packageInfoList = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo info : packageInfoList) {
                if (mPackageManager.checkPermission(
                        android.Manifest.permission.INTERNET, info.packageName) == PackageManager.PERMISSION_GRANTED
                        && info.uid != systemUid)
                    result.add(info);
            }

            // Sorting by display label also moves the system entry from the front to its
            // alphabetical place.
            Collections.sort(result, new ApplicationInfo.DisplayNameComparator(mPackageManager));
            mPackages = result;
            // Adapter data seen by the ListView is changed only on the UI thread. The copy keeps
            // mFilteredData a list distinct from mPackages.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFilteredData = new ArrayList<>(result);
                    notifyDataSetChanged();
                }
            });
        }

        public void setTheme(int theme) {
            // Rows read this field during binding, so notifyDataSetChanged re-renders them in the
            // new theme.
            this.theme = theme;
            notifyDataSetChanged();
        }

        /**
         * performFiltering runs on a worker thread, and publishResults runs on the UI thread.
         */
        private class DataFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<ApplicationInfo> list = mPackages;
                ArrayList<ApplicationInfo> filteredList = new ArrayList<>(list.size());
                // A null, empty or all-whitespace query returns the full list without scanning it.
                if (constraint == null || constraint.toString().trim().length() <= 0) {
                    results.values = list;
                    results.count = list.size();
                } else {
                    // Matching is case-insensitive substring search on the trimmed query. For
                    // example, " Cam " becomes "cam" and matches a label like "Camera".
                    String query = constraint.toString().trim().toLowerCase(Locale.getDefault());
                    for (int i = 0; i < list.size(); i++) {
                        ApplicationInfo appInfo = mPackages.get(i);
                        CharSequence appLabel = appInfo.loadLabel(mPackageManager);
                        if (TextUtils.isEmpty(appLabel))
                            appLabel = appInfo.packageName;
                        String name = appLabel instanceof String ? (String) appLabel : appLabel.toString();
                        if (name.toLowerCase(Locale.getDefault()).contains(query)) {
                            filteredList.add(appInfo);
                        }
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the matching list on the UI thread and redraws the rows.
                mFilteredData = (ArrayList<ApplicationInfo>) results.values;
                notifyDataSetChanged();
            }

        }
    }

    /**
     * Caches each row's child views in the row's tag, so binding avoids repeated findViewById
     * calls. The item click handler reads checkBox from it.
     */
    private static class ViewHolder {
        public ApplicationInfo mInfo;
        public ImageView appIcon;
        public ThemedTextView appName;
        public ThemedCheckBox checkBox;
        public ThemedLinearLayout llContentContainer;
        public ThemedView vDivider;
    }

}
