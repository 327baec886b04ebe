/*
 * Builds a help screen whose buttons open web pages in an external app or, from API 23, the system
 * battery optimization settings, and applies the app's current theme to its title and buttons. The
 * view is inflated in onCreateView and wired in onViewCreated, which must run before
 * setThemedAppearance because that method uses every view field assigned there. The scroll view is
 * held at the top: a global layout listener scrolls to 0,0 on each layout until the first scroll
 * event removes it, and onViewStateRestored posts one more reset. onResume drops a stored VPN
 * start timestamp preference when no VPN connection is reported.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.views.ThemedButton;
import ac.vpn.androidapp.views.ThemedTextView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class HelpTabFragment extends Fragment implements ThemedAppearanceSetter {

	public static final String TAG = "help_tab";

	private ThemedTextView tvTitle;

	private ThemedButton bIpLeakCheck, bNoAccount, bTutorials, bKnowledgebase, bSupport, bDisableBatteryOptimization;

	private ScrollView mScrollView;

	/**
	 * Runs on every layout pass of the scroll view's tree and snaps it back to the top; it stays
	 * registered until the scroll listener below removes it, so user scrolling is not undone by
	 * later layouts.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener scrollViewGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			mScrollView.scrollTo(0, 0);
		}
	};

	public HelpTabFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retain this fragment
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_help, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mScrollView = view.findViewById(R.id.svMainScrollView);
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(scrollViewGlobalLayoutListener);
		// stop forcing the scroll position to the top once the user scrolls
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

			@Override
			public void onScrollChanged() {
				// Fires on every scroll, so after the first one the removal finds no listener
				// left; below API 16 only the older removeGlobalOnLayoutListener name exists.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(scrollViewGlobalLayoutListener);
				} else {
					mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(scrollViewGlobalLayoutListener);
				}
			}

		});

		tvTitle = view.findViewById(R.id.tvTitle);

		bIpLeakCheck = view.findViewById(R.id.bIpLeakCheck);
		bIpLeakCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrlInBrowser(getContext(), "https://ipcheck.example");
			}
		});
		
		bNoAccount = view.findViewById(R.id.bNoAccount);
		bNoAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HelpTabFragment.openUrlInBrowser(getContext(), "https://anonto.pw/?to=https://provider.example/vpn-accounts");
			}
		});
		
		bTutorials = view.findViewById(R.id.bTutorials);
		bTutorials.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openUrlInBrowser(getContext(), "https://anonto.pw/?to=https://provider.example/tutorials");
			}
		});
		
		bKnowledgebase = view.findViewById(R.id.bKnowledgebase);
		bKnowledgebase.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openUrlInBrowser(getContext(), "https://anonto.pw/?to=https://provider.example/knowledgebase.php");
			}
		});

		bSupport = view.findViewById(R.id.bSupport);
		bSupport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openUrlInBrowser(getContext(), "https://anonto.pw/?to=https://provider.example/support");
			}
		});

		bDisableBatteryOptimization = view.findViewById(R.id.bDisableBatteryOptimization);
		// The button is shown only from API 23, where this settings action exists; the click
		// handler repeats the check so the constant is never used on older levels.
		bDisableBatteryOptimization.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);
		bDisableBatteryOptimization.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Theming runs last because setThemedAppearance touches the title and every button
		// assigned above.
		setThemedAppearance(CommonUtilities.getTheme(getActivity()));
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Posting runs the reset on a later pass of the UI thread's queue, after the restore call
		// has returned, so the view ends up at the top rather than at the restored offset.
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Whenever this tab resumes while ProfileHelper reports no VPN connection, the stored
		// start timestamp is removed from the default preferences.
		if (!ProfileHelper.isConnectedToVPN(getActivity())) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("ac.vpn.androidapp.start_vpn_ts").apply();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

	}

	@Override
	public void setThemedAppearance(int theme) {
		tvTitle.setThemedAppearance(theme);

		bIpLeakCheck.setThemedAppearance(theme);
		// Every theme other than LIGHT gets the white chevron and LIGHT gets the gray one; only
		// the right drawable (index 2 of left, top, right, bottom) is replaced, the other three
		// are kept from getCompoundDrawables().
		if (theme != PreferencesTabFragment.Theme.LIGHT) {
			Drawable[] compoundDrawables = bIpLeakCheck.getCompoundDrawables();
			bIpLeakCheck.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1],
					ContextCompat.getDrawable(bIpLeakCheck.getContext(), R.drawable.ic_chevron_right_white_24dp),
					compoundDrawables[3]);
			// The 10 dp gap between text and chevron is converted to pixels for the current
			// display density.
			bIpLeakCheck.setCompoundDrawablePadding(CommonUtilities.dpToPx(bIpLeakCheck.getContext(), 10.0F));
		} else {
			Drawable[] compoundDrawables = bIpLeakCheck.getCompoundDrawables();
			bIpLeakCheck.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1],
					ContextCompat.getDrawable(bIpLeakCheck.getContext(), R.drawable.ic_chevron_right_gray_24dp),
					compoundDrawables[3]);
			bIpLeakCheck.setCompoundDrawablePadding(CommonUtilities.dpToPx(bIpLeakCheck.getContext(), 10.0F));
		}
		
		bNoAccount.setThemedAppearance(theme);
		bTutorials.setThemedAppearance(theme);
		bKnowledgebase.setThemedAppearance(theme);
		bSupport.setThemedAppearance(theme);

		bDisableBatteryOptimization.setThemedAppearance(theme);
	}

	/**
	 * Starts an ACTION_VIEW intent only when url is non-empty and wholly matches Patterns.WEB_URL;
	 * otherwise, or when no activity can handle it, a long toast is shown instead. The context is
	 * used on every path, so it must not be null.
	 */
	public static void openUrlInBrowser(Context context, String url) {
		if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// Started from the given context rather than the fragment so the static method can
				// be called from other classes, as the news tab does not but other screens may.
				context.startActivity(intent);
			} catch ( ActivityNotFoundException e ) {
				//Toast lets use know we are missing the required application
				Toast.makeText(context, "No application can handle this request."
						+ " Please install a web browser.",  Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		else
		{
			//Toast lets use know we are missing the required application
			Toast.makeText(context, "No application can handle this request",  Toast.LENGTH_LONG).show();
		}
	}
	
}
