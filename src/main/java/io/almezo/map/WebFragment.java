/*
 * Shows one web page in a WebView and gives it a JavaScript coupon bridge. onCreate reads the href
 * and optional bee code from the arguments and looks the href up in the DataStore. onCreateView
 * then loads the Link's contentUrl, or the href itself when no Link was found. The view keeps
 * navigation on the opened page's scheme and authority and sends other URLs to an external viewer.
 * It also drives the progress bar from load progress and attaches the Bee bridge only when a bee
 * code was given. The bridge asks the API for a coupon and shows a success or failure dialog.
 * GoBack lets the host consume a back press while the page has history.
 */
package io.almezo.map;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.models.Link;
import io.almezo.models.Result;

public class WebFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "WebFragment";
    private String mHref;
    private Link mLink;
    private WebView mWebView;
    private String mBeeCode;
    private ProgressBar progressBar;

    public WebFragment() {
    }

    /**
     * Stores both values under the keys that onCreate reads back, so the keys must match on both
     * sides. A null beeCode leaves the Bee bridge off.
     */
    public static WebFragment newInstance(String href, String beeCode) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("href", href);
        args.putString("BeeCode", beeCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        // Returns an empty string until onCreate has found a Link, so callers never receive null.
        return mLink != null ? mLink.title : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHref = getArguments().getString("href");
        mBeeCode = getArguments().getString("BeeCode");
        // mLink stays null when the store has no link for this href; the loaded URL and the
        // same-origin check then fall back to mHref.
        mLink = DataStore.from(getActivity()).GetLinkByHref(mHref);
    }


    private AppCompatDialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views only exist after this runs, so mWebView is null before onCreateView and GoBack
        // depends on it.
        View rootView = inflater.inflate(R.layout.fragment_web3, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.web_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        WebSettings websettings = mWebView.getSettings();
        websettings.setJavaScriptEnabled(true);
        // The bridge is added before the first loadUrl, so the initial page already sees the Bee
        // object.
        if (mBeeCode != null) {
            mWebView.addJavascriptInterface(new JavaScriptBee(getContext(), mBeeCode), "Bee");
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the origin the app opened is loaded here, where the Bee bridge is attached;
                // links to other origins open in the browser.
                Uri link = Uri.parse(url), opened = Uri.parse(mLink != null ? mLink.contentUrl : mHref);
                // A URL with no authority, or on the same host but with a different scheme than
                // the opened page, fails this test and goes to the external viewer.
                if (link.getAuthority() != null && link.getAuthority().equals(opened.getAuthority())
                        && link.getScheme().equals(opened.getScheme())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, link));
                }
                // Returning true tells WebView the app has handled the URL in either branch.
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new load reports progress below 100 after the bar was
                // hidden.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                // Hides the bar once a page reports full progress.
                if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        if (mLink != null)
            mWebView.loadUrl(mLink.contentUrl);
        else
            mWebView.loadUrl(mHref);
        return rootView;
    }
    /**
     * Returns true after stepping back in page history, so the caller should skip its own back
     * handling. Returns false on the first page. Requires onCreateView to have run.
     */
    public boolean GoBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Only a click on the dialog layout dismisses mDialog.
        if (v.getId() == R.id.dialog_layout)
            mDialog.dismiss();
    }

    class JavaScriptBee {
        Context mContext;
        String mBeeCode;
        String IMEI;

        public JavaScriptBee(Context context, String beeCode) {
            mContext = context;
            mBeeCode = beeCode;
            // The device ID is read once when the bridge is built and is sent with every coupon
            // request. getDeviceId requires the phone-state permission.
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = telephonyManager.getDeviceId();
        }

        @JavascriptInterface
        public void getQmCoupon(String data) {
            if (mContext != null)
                AlmezoVolleyClient.with(mContext).getCouponByWeb(mBeeCode, IMEI, new AlmezoApiHandler<Result>() {
                    @Override
                    public void onSuccess(int statusCode, Result response) {
                        // The reply may arrive after the fragment has been detached; no dialog is
                        // shown then.
                        if (getActivity() == null) return;
                        if (response != null) {
                            // A result above zero shows the success dialog, and zero or below
                            // shows the failure dialog. A null response or a failed request shows
                            // nothing.
                            if (response.result > 0) {
                                ResultDialog dialog = new ResultDialog(WebFragment.this.getContext(), true);
                                dialog.show();
                            } else {
                                ResultDialog dialog = new ResultDialog(WebFragment.this.getContext(), false);
                                dialog.show();
                            }

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                    }
                });
        }


    }

}
