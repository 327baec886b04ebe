/*
 * Shows news items under a themed list header, taken either from saved storage or fetched by
 * sending a GET_NEWS command to ApiClientService, and opens an item's URL on tap. onViewCreated
 * uses the saved list unless a sync is due or it is empty, in which case getNews enqueues work
 * carrying apiResultReceiver; that receiver shows a progress dialog on code 0, saves and parses
 * the response on 100, and retries or gives up on other codes. Receiver and host callbacks are set
 * up once per attachment behind isOnAttach and cleared in onDetach, and onStop records the highest
 * shown news id.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.adapters.NewsAdapter;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FragmentUtils;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.views.ThemedTextView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

public class NewsTabFragment extends Fragment implements NewsAdapter.AdapterCallback, ThemedAppearanceSetter {

	public static final String TAG = "news_tab";

	private ThemedTextView tvTitle;

	/**
	 * Resolved in onAttach from the host; stays null when FragmentUtils finds no implementer,
	 * which is why each use is null-checked.
	 */
	private Callbacks callbacks;

	private ListView mNewsList;

	/**
	 * Sent to the service with each request, including retries; rebuilt on each fresh attach and
	 * set to null in onDetach.
	 */
	private ApiClientService.RestResultReceiver apiResultReceiver;

	/**
	 * Progress dialog shown while a request runs; dismissed on success, on final failure and on
	 * detach.
	 */
	private ProgressDialog dialog;

	/**
	 * Keeps the attach setup from running twice when both onAttach overloads are invoked for one
	 * attachment; reset in onDetach.
	 */
	private boolean isOnAttach = false;

	private ThemedTextView emptyList;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (!isOnAttach) {
			callbacks = FragmentUtils.castToCallbackInterface(this, NewsTabFragment.Callbacks.class);

			if (callbacks != null) {
				callbacks.onNewsVisualized();
			}

			// Whether a retryable failure is retried, and how often and after what delay, is
			// decided by this policy's values in the receiver below.
			apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
		}

		isOnAttach = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!isOnAttach) {
			callbacks = FragmentUtils.castToCallbackInterface(this, NewsTabFragment.Callbacks.class);

			if (callbacks != null) {
				callbacks.onNewsVisualized();
			}

			apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
		}

		isOnAttach = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retain this fragment
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_news, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mNewsList = view.findViewById(R.id.newsList);
		emptyList = view.findViewById(R.id.emptyList);
		emptyList.setVisibility(View.GONE);

		// The adapter starts with a null list; updateUi later gives it data.
		NewsAdapter adapter = new NewsAdapter(getActivity(), null, this, CommonUtilities.getTheme(getActivity()));
		
		mNewsList.setAdapter(adapter);

		View header = LayoutInflater.from(view.getContext()).inflate(R.layout.list_header_news, mNewsList,false);
		tvTitle = header.findViewById(R.id.tvTitle);
		// With a header added, getAdapter() returns a HeaderViewListAdapter wrapping the
		// NewsAdapter, and the casts in onStop, updateUi and setThemedAppearance rely on that
		// wrapper.
		mNewsList.addHeaderView(header);

		// Runs only after tvTitle is taken from the header and the adapter is set, since
		// setThemedAppearance uses both.
		setThemedAppearance(CommonUtilities.getTheme(getActivity()));

		List<NewsAdapter.NewsModel> savedNews = CommonUtilities.getSavedNews(getActivity());
		// A fetch runs when a sync is due or nothing usable is saved; a null or zero-length saved
		// list fetches even when no sync is due.
		if (CommonUtilities.isNewsSyncNeeded(getActivity()) || savedNews == null || savedNews.isEmpty()) {
			getNews();
		} else {
			updateUi(savedNews);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		mNewsList.post(new Runnable() {
			@Override
			public void run() {
				mNewsList.scrollTo(0, 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!ProfileHelper.isConnectedToVPN(getActivity())) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("ac.vpn.androidapp.start_vpn_ts").apply();
		}
	}
	
	@Override
	public void onStop() {
		// Stores the highest news id held by the adapter as the last one seen before the fragment
		// stops.
		NewsAdapter adapter = (NewsAdapter) ((HeaderViewListAdapter) mNewsList.getAdapter()).getWrappedAdapter();
		if (adapter != null) {
			CommonUtilities.saveLastSeenNewsId(getActivity(), adapter.getMaxId());
		}
		super.onStop();
		
	}
	
    @Override
    public void onDetach()
    {
        // Unhooks the result callback from the receiver the service may still hold, then drops the
        // fragment's own reference.
        apiResultReceiver.setReceiver(null);
        apiResultReceiver = null;
        isOnAttach = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDetach();
    }
	
	@Override
	public void onItemClick(NewsAdapter.NewsModel item) {
		
		// Items without a URL do nothing on tap.
		if (!item.hasUrl()) {
			return;
		}
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(item.getUrl()));
			startActivity(i);
		} catch ( ActivityNotFoundException e ) {
			//Toast lets use know we are missing the required application
			Toast.makeText(getActivity(), "No application can handle this request."
					+ " Please install a web browser.",  Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	private void getNews() {
		// Requests are skipped once the fragment is detached or its activity is finishing, which
		// also ends a chain of delayed retries at that point.
		if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		Intent intent = new Intent(getActivity(), ApiClientService.class);
		intent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.GET_NEWS);
		intent.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);
		ApiClientService.enqueueWork(getActivity(), intent);
	}

	/**
	 * Replaces the adapter's data with the list, which is null after a failure, then shows the
	 * empty-list text when the adapter has no rows.
	 */
	private void updateUi(List<NewsAdapter.NewsModel> list) {
		if (mNewsList == null) {
			return;
		}

		NewsAdapter adapter = (NewsAdapter) ((HeaderViewListAdapter) mNewsList.getAdapter()).getWrappedAdapter();
		if (adapter == null) {
			adapter = new NewsAdapter(getActivity(), list, this, CommonUtilities.getTheme(getActivity()));
			mNewsList.setAdapter(adapter);
		} else {
			adapter.setDataList(list);
			adapter.notifyDataSetChanged();
		}
		if (emptyList != null) {
			// The adapter is never null at this point, so visibility depends only on getCount().
			emptyList.setVisibility(adapter != null && adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void setThemedAppearance(int theme) {
		tvTitle.setThemedAppearance(theme);
		emptyList.setThemedAppearance(theme);

		NewsAdapter adapter = (NewsAdapter) ((HeaderViewListAdapter) mNewsList.getAdapter()).getWrappedAdapter();
		if (adapter != null) {
			adapter.setTheme(theme);
		}
	}

	/**
	 * Turns the service's result codes into UI updates and keeps the retry state; retryCount and
	 * retryDelay are reset at construction and after each final failure.
	 */
	private class ApiResultReceiver extends ApiClientService.RestResultReceiver {

		public ApiResultReceiver(Handler handler) {
			super(handler, null);

			// Field initializers run once super returns, so resultReceiver is already built when
			// passed here.
			setReceiver(resultReceiver);
			setRetryPolicy(null);
			resetCurrentRetryParams();
		}

		public ApiResultReceiver(Handler handler, ApiClientService.RetryPolicy retryPolicy) {
			super(handler, null);

			setReceiver(resultReceiver);
			setRetryPolicy(retryPolicy);
			resetCurrentRetryParams();
		}

		private int retryCount;
		private long retryDelay;
		private ApiClientService.RetryPolicy retryPolicy;

		private Receiver resultReceiver = new Receiver() {

			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
					// retryable failure
					case -100:
						// shouldRetry is checked first so a null policy is never dereferenced.
						// With getMaxRetries 3, failures 1 to 3 repost getNews after the current
						// delay and the fourth calls requestFailed; an initial delay of 1000 ms
						// and multiplier 2 give waits of 1000, 2000 and 4000 ms.
						if (shouldRetry() && ++retryCount <= getRetryPolicy().getMaxRetries()) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									getNews();
								}
							}, retryDelay);

							retryDelay *= getRetryPolicy().getRetryBackoffMultiplier();
						} else {
							requestFailed();
						}
						break;

					// request running
					case 0:
						// A dialog needs a live activity, so the running signal is ignored once
						// the fragment is gone.
						if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
							return;
						}

						if (dialog == null || !dialog.isShowing()) {
							// Indeterminate and not cancelable, so it stays until a result
							// dismisses it.
							dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_news), true, false);
						}
						break;

					// request succeeded
					case 100:
						// Dismissed before the data checks so the dialog closes even when the
						// response is unusable.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						if (resultData != null) {
							if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
								return;
							}

							String httpResult = resultData.getString("ac.vpn.androidapp.request_http_result");
							// A success without a body shows an empty list and saves nothing.
							if (httpResult == null) {
								try {
									updateUi(null);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}

							// The raw response is saved before parsing, so a parse failure keeps
							// the saved copy while the list on screen stays unchanged.
							CommonUtilities.saveNews(getActivity(), httpResult);

							try {
								List<NewsAdapter.NewsModel> list = NewsAdapter.NewsModel.extractNews(httpResult);
								updateUi(list);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;

					default:
						// Any other code is a final failure with no retry.
						requestFailed();
						break;
				}
			}
		};

		private void requestFailed() {
			// Reset comes first so the next request starts from zero retries even when the
			// fragment has gone.
			resetCurrentRetryParams();

			if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			try {
				updateUi(null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		private ApiClientService.RetryPolicy getRetryPolicy() {
			return retryPolicy;
		}

		private void setRetryPolicy(ApiClientService.RetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
		}

		private boolean shouldRetry() {
			return getRetryPolicy() != null;
		}

		private void resetCurrentRetryParams() {
			this.retryCount = 0;
			// Without a policy the delay is 0 and shouldRetry is false, so code -100 goes straight
			// to requestFailed.
			this.retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
		}
	}

	/**
	 * Implemented by the host to learn when the news tab has been attached.
	 */
	public interface Callbacks {

		void onNewsVisualized();
	}
}
