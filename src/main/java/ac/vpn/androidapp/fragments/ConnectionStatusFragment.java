/*
 * Shows VPN connection status, how long it has been up, traffic counters and the public location
 * and IP address, all kept current from VPN callbacks. The fragment registers with VpnStatus for
 * state and byte-count events when it attaches and unregisters when it detaches, moving each
 * update onto the UI thread. Location and IP come from a reverse-lookup request sent to
 * ApiClientService; a nested result receiver toggles the progress spinner, fills the fields and
 * retries failed requests with growing delays. The connection start time is shared with other code
 * through default SharedPreferences, so the duration survives view re-creation.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Connection;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.views.ThemedChronometer;
import ac.vpn.androidapp.views.ThemedTextView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONObject;

public class ConnectionStatusFragment extends Fragment implements
		VpnStatus.StateListener, VpnStatus.ByteCountListener,
		ThemedAppearanceSetter {

	public static final String TAG = "connection_status";

	/**
	 * Guards against registering listeners and creating the receiver twice when both onAttach
	 * overloads run for the same attach; onDetach clears it so the next attach registers again.
	 */
	private boolean isOnAttach = false;

	private ThemedTextView tvStatusLabel;
	private ThemedTextView tvStatus;

	private LinearLayout llConnectionInfo;
	private ThemedTextView tvLocationLabel;
	private ThemedTextView tvLocation;
	private ThemedTextView tvIpAddressLabel;
	private ThemedTextView tvIpAddress;

	private LinearLayout llDuration;
	private ThemedTextView tvDurationLabel;
	private ThemedChronometer chronoDuration;
	private LinearLayout llUploadSpeed;
	private ThemedTextView tvUploadLabel;
	private ThemedTextView tvUploadSpeed;
	private LinearLayout llDownloadSpeed;
	private ThemedTextView tvDownloadLabel;
	private ThemedTextView tvDownloadSpeed;

	private LinearLayout llGeolocationProgressContainer;
	private ProgressBar progressBar;
	private ThemedTextView tvProgressLabel;

	/**
	 * Handed to ApiClientService with every lookup; onDetach clears its callback and drops it so
	 * late results cannot touch views.
	 */
	private ApiClientService.RestResultReceiver apiResultReceiver;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// Both overloads share this guard because the support library can call onAttach(Context)
		// and onAttach(Activity) for one attach.
		if (!this.isOnAttach) {
			VpnStatus.addStateListener(this);
			VpnStatus.addByteCountListener(this);
			// The Handler is created on the attaching (main) thread, so lookup results are
			// delivered there and may update views directly.
			apiResultReceiver = new ApiResultReceiver(new Handler(),
					new ApiClientService.NoRetryRetryPolicy());
		}
		this.isOnAttach = true;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (!this.isOnAttach) {
			VpnStatus.addStateListener(this);
			VpnStatus.addByteCountListener(this);
			apiResultReceiver = new ApiResultReceiver(new Handler(),
					new ApiClientService.NoRetryRetryPolicy());
		}
		this.isOnAttach = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_connection_status, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.tvStatusLabel = (ThemedTextView) view
				.findViewById(R.id.tvStatusLabel);
		this.tvStatus = (ThemedTextView) view.findViewById(R.id.tvStatus);
		// Initial text is set from the current connection state, since no state callback may
		// arrive until the state next changes.
		this.tvStatus.setText(String.format("%1$s",
				getString(ProfileHelper.isConnectedToVPN(getActivity()) ? R.string.state_connected : R.string.vpn_status_disconnected)));
		((LinearLayout) view.findViewById(R.id.llDurationAndSpeed))
				.setVisibility(View.VISIBLE);
		this.llDuration = (LinearLayout) view
				.findViewById(R.id.llDuration);
		this.llDuration
				.setVisibility(!ProfileHelper.isConnectedToVPN(getActivity()) ? View.GONE : View.VISIBLE);
		this.tvDurationLabel = (ThemedTextView) view
				.findViewById(R.id.tvDurationLabel);
		this.chronoDuration = (ThemedChronometer) view
				.findViewById(R.id.chronoDuration);
		// The stored start time uses the elapsedRealtime clock; without it the base is "now", so
		// the timer starts at zero.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		this.chronoDuration
				.setBase(prefs.contains("ac.vpn.androidapp.start_vpn_ts") ? prefs
						.getLong("ac.vpn.androidapp.start_vpn_ts", 0) : SystemClock
						.elapsedRealtime());
		this.chronoDuration
				.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
					public void onChronometerTick(Chronometer cArg) {
						// Replaces the chronometer's own text with the shared duration format;
						// e.g. base 10,000 ms and now 75,000 ms gives (75,000 − 10,000) / 1000 =
						// 65 seconds.
						cArg.setText(CommonUtilities
								.getDurationString((SystemClock
										.elapsedRealtime() - cArg.getBase()) / 1000));
					}
				});
		this.chronoDuration.start();
		this.llUploadSpeed = (LinearLayout) view
				.findViewById(R.id.llUploadSpeed);
		// Traffic rows stay hidden until the first byte-count callback fills them.
		llUploadSpeed.setVisibility(View.GONE);
		this.tvUploadLabel = (ThemedTextView) view
				.findViewById(R.id.tvUploadLabel);
		this.tvUploadSpeed = (ThemedTextView) view
				.findViewById(R.id.tvUploadSpeed);
		this.llDownloadSpeed = (LinearLayout) view
				.findViewById(R.id.llDownloadSpeed);
		llDownloadSpeed.setVisibility(View.GONE);
		this.tvDownloadLabel = (ThemedTextView) view
				.findViewById(R.id.tvDownloadLabel);
		this.tvDownloadSpeed = (ThemedTextView) view
				.findViewById(R.id.tvDownloadSpeed);
		this.llGeolocationProgressContainer = (LinearLayout) view
				.findViewById(R.id.llGeolocationProgressContainer);
		this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		this.tvProgressLabel = (ThemedTextView) view
				.findViewById(R.id.tvProgressLabel);
		this.llConnectionInfo = (LinearLayout) view
				.findViewById(R.id.llConnectionInfo);
		this.tvLocationLabel = (ThemedTextView) view
				.findViewById(R.id.tvLocationLabel);
		this.tvLocation = (ThemedTextView) view.findViewById(R.id.tvLocation);
		this.tvIpAddressLabel = (ThemedTextView) view
				.findViewById(R.id.tvIpAddressLabel);
		this.tvIpAddress = (ThemedTextView) view.findViewById(R.id.tvIpAddress);
		// Theming must come after every view field is assigned, because setThemedAppearance
		// dereferences them without null checks.
		this.setThemedAppearance(CommonUtilities.getTheme(getActivity()));
		// Starts a lookup at once so location and IP show even without a state change.
		this.getConnectionInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		// drop the stored connection start time when no VPN is connected
		if (!ProfileHelper.isConnectedToVPN(getActivity())) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("ac.vpn.androidapp.start_vpn_ts");
			editor.apply();
		}
	}

	@Override
	public void onDetach() {
		try {
			if (this.apiResultReceiver != null) {
				// Detaching the callback first stops a request still in flight from reaching this
				// fragment's views after detach.
				this.apiResultReceiver.setReceiver(null);
				this.apiResultReceiver = null;
			}
			VpnStatus.removeStateListener(this);
			VpnStatus.removeByteCountListener(this);
			if (this.chronoDuration != null) {
				this.chronoDuration.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.isOnAttach = false;
		super.onDetach();
	}

	public void resetChronometer() {
		if (this.chronoDuration == null) {
			return;
		}
		// Shows zero right away, since the new base only takes effect in the display at the next
		// tick.
		this.chronoDuration.setText(CommonUtilities.getDurationString(0));
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Rebases from the stored start time when present, otherwise from now, matching the logic
		// in onViewCreated.
		this.chronoDuration
				.setBase(prefs.contains("ac.vpn.androidapp.start_vpn_ts") ? prefs
						.getLong("ac.vpn.androidapp.start_vpn_ts", 0) : SystemClock
						.elapsedRealtime());
		this.chronoDuration.start();
	}

	private void showGeolocationProgress(boolean showProgress) {
		if (!isAdded()) {
			return;
		}
		// Spinner and connection info are mutually exclusive: exactly one of the two blocks is
		// visible.
		this.llGeolocationProgressContainer
				.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		this.llConnectionInfo.setVisibility(showProgress ? View.GONE
				: View.VISIBLE);
	}

	private void getConnectionInfo() {
		if (!isAdded()) {
			return;
		}
		// call web service
		final Intent intent = new Intent(getActivity(), ApiClientService.class);
		intent.putExtra("ac.vpn.androidapp.command",
				ApiClientService.Command.DO_REVERSE_LOOKUP);
		intent.putExtra("ac.vpn.androidapp.result_receiver",
				this.apiResultReceiver);
		getActivity().startService(intent);
	}

	public void showStateConnecting() {
		if (this.tvStatus != null) {
			this.tvStatus.setText(getString(R.string.state_connecting));
		}
	}

	@Override
	public void updateByteCount(final long in, final long out,
								final long diffIn, final long diffOut) {
		// Arguments are swapped by position, so the text reads arrow, rate, then total; the rate
		// uses the halved per-interval difference.
		final String down = String.format("\u2193 %2$s | %1$s",
				OpenVpnService.humanReadableByteCount(in, false, getResources()),
				OpenVpnService.humanReadableByteCount(diffIn / 2, true, getResources()));
		final String up = String.format("\u2191 %2$s | %1$s",
				OpenVpnService.humanReadableByteCount(out, false, getResources()),
				OpenVpnService.humanReadableByteCount(diffOut / 2, true, getResources()));
		// The strings are built before this check, but views are only touched when they exist and
		// the fragment is still attached.
		if (this.tvUploadSpeed == null || this.tvDownloadSpeed == null
				|| getActivity() == null || !isAdded()) {
			return;
		}
		// Byte-count callbacks may come from a non-UI thread, so view changes are posted to the
		// main thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvUploadSpeed.setText(up);
				tvDownloadSpeed.setText(down);
				// The formatted strings always contain an arrow, so both rows become visible on
				// the first update.
				llUploadSpeed
						.setVisibility(TextUtils.isEmpty(up) ? View.GONE
								: View.VISIBLE);
				llDownloadSpeed
						.setVisibility(TextUtils.isEmpty(down) ? View.GONE
								: View.VISIBLE);
			}
		});
	}

	@Override
	public void updateState(String state, String logMessage, final int resId,
							final VpnStatus.ConnectionStatus level) {
		if (!isAdded()) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again because the fragment may detach between posting and running this
				// Runnable.
				if (!isAdded()) {
					return;
				}
				if (tvStatus != null) {
					tvStatus.setText(getString(resId));
				}
				try {
					switch (level) {
						case LEVEL_CONNECTED:
							// Restarts the duration from the stored start time, or from now when
							// none is stored yet.
							resetChronometer();
							if (chronoDuration != null) {
								chronoDuration.start();
								if (llDuration != null) {
									llDuration.setVisibility(View.VISIBLE);
								}
							}
							// The lookup is delayed briefly after connecting; it runs through
							// getConnectionInfo, which itself returns early if the fragment is no
							// longer added.
							new android.os.Handler().postDelayed(new Runnable() {
								public void run() {
									getConnectionInfo();
								}
							}, 500);
							break;

						// Disconnecting hides the timer and traffic rows and overrides the status
						// text set above with the disconnected string.
						case LEVEL_NOTCONNECTED:
							if (chronoDuration != null) {
								chronoDuration.stop();
								if (llDuration != null) {
									llDuration.setVisibility(View.GONE);
								}
							}
							if (llUploadSpeed != null) {
								llUploadSpeed.setVisibility(View.GONE);
							}
							if (llDownloadSpeed != null) {
								llDownloadSpeed.setVisibility(View.GONE);
							}
							if (tvStatus != null) {
								tvStatus.setText(getString(R.string.vpn_status_disconnected));
							}
							// Re-queries location after disconnect so the fields show the address
							// without the tunnel.
							new android.os.Handler().postDelayed(new Runnable() {
								public void run() {
									getConnectionInfo();
								}
							}, 250);
							break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void setThemedAppearance(@PreferencesTabFragment.Theme int theme) {
		if (!isAdded()) {
			return;
		}
		// The initial value is always replaced by one of the two accent colors below.
		int tintColor = 0;
		this.tvStatusLabel.setThemedAppearance(theme);
		this.tvStatus.setThemedAppearance(theme);
		this.tvDurationLabel.setThemedAppearance(theme);
		this.chronoDuration.setThemedAppearance(theme);
		this.tvUploadLabel.setThemedAppearance(theme);
		this.tvUploadSpeed.setThemedAppearance(theme);
		this.tvDownloadLabel.setThemedAppearance(theme);
		this.tvDownloadSpeed.setThemedAppearance(theme);
		if (theme == PreferencesTabFragment.Theme.LIGHT) {
			tintColor = ContextCompat.getColor(getActivity(),
					R.color.light_colorAccent);
		} else {
			tintColor = ContextCompat.getColor(getActivity(),
					R.color.dark_colorAccent);
		}
		// LightingColorFilter multiplies RGB by black, zeroing it, then adds the tint, so the
		// spinner is drawn in the accent color with its alpha kept.
		progressBar.getIndeterminateDrawable().setColorFilter(
				new LightingColorFilter(Color.BLACK, tintColor));
		this.tvProgressLabel.setThemedAppearance(theme);
		this.tvLocationLabel.setThemedAppearance(theme);
		this.tvLocation.setThemedAppearance(theme);
		this.tvIpAddressLabel.setThemedAppearance(theme);
		this.tvIpAddress.setThemedAppearance(theme);
	}

	@SuppressLint("ParcelCreator")
	private class ApiResultReceiver extends ApiClientService.RestResultReceiver {

		/**
		 * Wait before the next retry; starts at the policy's initial delay and is multiplied by
		 * the backoff factor after each scheduled retry.
		 */
		private long retryDelay;
		/**
		 * Retries already scheduled for the current failure run; reset to zero only by
		 * resetCurrentRetryParams.
		 */
		private int retryCount;

		private ApiClientService.RetryPolicy retryPolicy;

		private Receiver resultReceiver = new Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
					// request complete
					case 100:
						// A null bundle is ignored, leaving the spinner as it was.
						if (resultData != null) {
							if (!isAdded()) {
								return;
							}
							JSONObject vpnProviderObj = CommonUtilities.stringToJsonObject(resultData
											.getString("ac.vpn.androidapp.request_http_result"));
							// Any failure parsing the JSON or building the Connection shows dashes
							// instead; finally hides the spinner in both cases.
							try {
								Connection connection = new Connection(vpnProviderObj);
								tvLocation.setText(connection.getFormattedCountryName());
								tvIpAddress.setText(connection.getFormattedIp());
							} catch (Exception ex) {
								tvLocation.setText("-");
								tvIpAddress.setText("-");
							} finally {
								showGeolocationProgress(false);
							}
						}
						break;

					// request in progress
					case 0:
						showGeolocationProgress(true);
						break;

					// request error
					case -100:
						// The count is only incremented when a policy exists; e.g. with max 2, the
						// first two errors schedule retries and the third falls through to
						// requestFailed.
						if (shouldRetry() && ++retryCount <= getRetryPolicy().getMaxRetries()) {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									getConnectionInfo();
								}
							}, ApiResultReceiver.this.retryDelay);
							// With a 1000 ms initial delay and multiplier 2, retries run after
							// 1000 ms, then 2000 ms, then 4000 ms.
							ApiResultReceiver.this.retryDelay *= getRetryPolicy().getRetryBackoffMultiplier();
							break;
						}
						// don't break
					default:
						requestFailed();
						break;
				}
			}
		};

		public ApiResultReceiver(Handler handler) {
			super(handler, null);
			this.setReceiver(resultReceiver);
			// A null policy makes shouldRetry false, so resetCurrentRetryParams sets the delay to
			// zero.
			setRetryPolicy(null);
			resetCurrentRetryParams();
		}

		public ApiResultReceiver(final Handler handler, final ApiClientService.RetryPolicy retryPolicy) {
			super(handler, null);
			this.setReceiver(resultReceiver);
			// The policy is set before resetCurrentRetryParams because the initial delay is read
			// from it.
			setRetryPolicy(retryPolicy);
			resetCurrentRetryParams();
		}

		/***
		 * Resets the retry state and shows placeholders for the failed lookup
		 */
		private void requestFailed() {
			// Resetting before the isAdded check means the next failure starts a fresh retry
			// sequence even if the views are gone.
			resetCurrentRetryParams();
			if (!isAdded()) {
				return;
			}
			tvLocation.setText("-");
			tvIpAddress.setText("-");
			showGeolocationProgress(false);
		}

		/***
		 * The retry policy filling the value of current policy
		 * @return - Returns the assigned policy
		 */
		private ApiClientService.RetryPolicy getRetryPolicy() {
			return retryPolicy;
		}

		/***
		 * Sets the retry policy of the transaction
		 * @param retryPolicy - Assigns the retry policy
		 */
		private void setRetryPolicy(ApiClientService.RetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
		}

		/***
		 * Should I be retried when the request fails
		 * @return - returns true if so. Otherwise false
		 */
		private boolean shouldRetry() {
			return getRetryPolicy() != null;
		}

		/***
		 * Reset the current retry request values
		 */
		private void resetCurrentRetryParams() {
			this.retryCount = 0;
			this.retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
		}
	}

	@SuppressLint("ParcelCreator")
	private class NoRetryApiResultReceiver extends ApiClientService.RestResultReceiver {

		private Receiver resultReceiver = new Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
					// request complete
					case 100:
						if (resultData != null) {
							if (!isAdded()) {
								return;
							}
							JSONObject vpnProviderObj = CommonUtilities
									.stringToJsonObject(resultData
											.getString("ac.vpn.androidapp.request_http_result"));
							try {
								// The Connection is rendered as truncated HTML and parsed with
								// Html.fromHtml so its markup is styled in the status text.
								tvStatus.setText(Html
										.fromHtml(new Connection(
												vpnProviderObj)
												.toTruncatedHtmlString()));
							} catch (Exception ex) {
								// Any failure in parsing or formatting replaces the status with a
								// not-available message.
								tvStatus.setText(getString(R.string.ip_location_not_available));
							} finally {
								showGeolocationProgress(false);
							}
						}
						break;

					// request in progress
					case 0:
						showGeolocationProgress(true);
						break;

					// Every code other than 0 and 100, errors included, shows dashes and hides the
					// spinner.
					default:
						if (!isAdded()) {
							return;
						}
						tvLocation.setText("-");
						tvIpAddress.setText("-");
						showGeolocationProgress(false);
						break;
				}
			}
		};

		public NoRetryApiResultReceiver(Handler handler) {
			super(handler, null);
			this.setReceiver(resultReceiver);
		}
	}
}
