/*
 * Shows one received message in detail: its date, its plain text and, when present, an HTML body
 * rendered in a WebView. The values arrive as arguments that ReceiveHistoryListFragment fills
 * under its key constants, and onResume reads them again each time. The WebView client handles
 * every link tap itself. Web links open in an external browser, file links do nothing, a
 * "sharetab" host opens MyKarteActivity, and tel/mailto links open the dialer or mail composer.
 * When this fragment detaches, it restores the shared title and re-enables the list that was
 * disabled when this detail was opened.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

public class ReceiveHistoryItemFragment extends  BaseFragment{
	View rootView = null;
	TextView dateTime = null;
	TextView messageText = null;
	ScrollView textScroll = null;
	WebView messageHtml = null;
	LinearLayout htmlScroll = null;
	TextView tv = null;

	/**
	 * Host activity, captured in onAttach and null before that; the link handler and
	 * execMyKarteActivity use it.
	 */
	Activity activity;

	/**
	 * Start empty; onResume overwrites all three from the arguments bundle.
	 */
	String dateStr = "";
	String messageStr = "";
	String htmlStr = "";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.receive_history_item_fragment,container, false);
		dateTime = (TextView) rootView.findViewById(R.id.date_time);
		messageText = (TextView) rootView.findViewById(R.id.message_text);
		messageHtml = (WebView) rootView.findViewById(R.id.message_html);
		textScroll = (ScrollView) rootView.findViewById(R.id.text_scroll);
		htmlScroll = (LinearLayout) rootView.findViewById(R.id.html_scroll);

		messageHtml.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(
					WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels that load without prompting the user.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {

					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();

					if ("file".equals(scheme)) {
						return true;
					}

					// Web links open outside the app; if no activity is attached yet, the tap is
					// still consumed and nothing opens.
					if ("http".equals(scheme) || "https".equals(scheme)) {
						if (activity != null) Util.openBrowser(activity,url);
						return true;
					}

					if ("sharetab".equals(uri.getHost())) {
						PreferenceUtil.setRedirectFlag(activity,true);
						execMyKarteActivity();
					} else if (url.startsWith("tel:")) {
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					} else if (url.startsWith("mailto:")) {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
				super.onReceivedLoginRequest(view, realm, account, args);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
			}

			@Override
			public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
				// The interstitial is only requested on API 27 and above; on lower levels the
				// callback gets no answer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
					callback.showInterstitial(true);
				}
			}
		});

		return rootView;
	}

	private void execMyKarteActivity() {
		Intent intent = new Intent(activity.getApplicationContext(), MyKarteActivity.class);
		// The subtype is passed as the string "1", not as an int.
		intent.putExtra("subtype","1");
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports under the list fragment's tracking name constant.
		Common.sendTrackingData(activity, Constants.TRACKING_NAME.RECEIVE_HISTORY_LIST_FRAGMENT_STR);
	}

	@Override
	public void onResume() {
		super.onResume();

		rootView.setBackgroundColor(Color.WHITE);
		// The title view belongs to the activity layout and is shared with the list fragment;
		// onDetach puts the history title back.
		tv = activity.findViewById(R.id.title);
		tv.setText(R.string.InformationDetail);

		Bundle bundle = getArguments();
		if(bundle == null){
			dateStr = "";
			messageStr = "";
			htmlStr = "";
		}
		else {
			dateStr = bundle.getString(ReceiveHistoryListFragment.SEND_ITEM_FRAGMENT_DATE);
			messageStr = bundle.getString(ReceiveHistoryListFragment.SEND_ITEM_FRAGMENT_MESSAGE);
			htmlStr = bundle.getString(ReceiveHistoryListFragment.SEND_ITEM_FRAGMENT_HTML);
		}

		dateTime.setText(dateStr);
		messageText.setText(messageStr);

		// With HTML present, the HTML container is shown and the markup is loaded with a null base
		// URL. Otherwise the container becomes INVISIBLE (it keeps its space) and the text scroll
		// is given MATCH_PARENT in both directions.
		if(!htmlStr.isEmpty()){
			htmlScroll.setVisibility(View.VISIBLE);
			messageHtml.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8", null);
		} else {
			htmlScroll.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			textScroll.setLayoutParams(params);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Uses getActivity() rather than the context parameter.
		activity = getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		}

	@Override
	public void onDetach() {
		super.onDetach();
		// tv is only set once onResume has run, so a fragment that never resumed leaves the title
		// and list as they were.
		if (tv != null) {
			tv.setText(R.string.InformationHistory);
			if(activity != null && !isDetached()) {
				// android.R.id.list is the list fragment's ListView, which onItemClick disabled
				// before opening this detail.
				View view = activity.findViewById(android.R.id.list);
				if(view != null){
					view.setEnabled(true);
				}
			}
		}
	}
}
