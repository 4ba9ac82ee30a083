/*
 * Shows the right tab's site in a WebView that stays hidden during each load and appears when the
 * page finishes. onCreateView configures the view but loads no page itself. Pages arrive through
 * dialogRight, through error fallbacks to url_right, or through new-window requests, which always
 * send the view back to the start page. Non-web links are handed to other apps. The static
 * rightWebview, rightURL and internetKontrolRight are shared with the static dialogRight, so it
 * needs onCreateView to have run. A network receiver is registered on creation and unregistered in
 * onDestroy.
 */
package com.evsavex.hadifene.com.ui.right;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.evsavex.hadifene.com.MyReceiver;
import com.evsavex.hadifene.com.R;

public class RightFragment extends Fragment {

    private RightViewModel rightViewModel;
    private BroadcastReceiver mNetworkReceiverRight;

    /**
     * Static so that dialogRight can reach it without an instance. It holds the view from the
     * latest onCreateView.
     */
    public static WebView rightWebview;
    /**
     * Stays null until the first onCreateView sets it.
     */
    public static String rightURL;
    /**
     * Starts true. dialogRight and the error handler set it, and the new-window handler checks it
     * before loading.
     */
    public static Boolean internetKontrolRight = true;
    private ProgressBar rightProgressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rightViewModel =
                ViewModelProviders.of(this).get(RightViewModel.class);

        View rootView = inflater.inflate(R.layout.fragment_right, container, false);

        // A new receiver is created and registered on each view creation, and only the latest one
        // is kept in the field.
        mNetworkReceiverRight = new MyReceiver();
        registerNetworkBroadcastForNougat();

        rightWebview = rootView.findViewById(R.id.rightWebview);
        // Hidden from the start. onPageFinished, or progress reaching 100 after the bar is gone,
        // makes it visible.
        rightWebview.setVisibility(View.GONE);
        rightProgressBar = rootView.findViewById(R.id.rightProgressBar);

        rightURL = getString(R.string.url_right);

        rightProgressBar.setMax(100);
        String ua = rightWebview.getSettings().getUserAgentString();
        // Removing the "; wv" token makes the user-agent read like a regular browser rather than
        // an embedded WebView.
        rightWebview.getSettings().setUserAgentString(ua.replace("; wv", ""));

        rightWebview.getSettings().setJavaScriptEnabled(true);
        rightWebview.getSettings().setDomStorageEnabled(true);

        rightWebview.setWebChromeClient(new WebChromeClientDemo());
        rightWebview.setScrollbarFadingEnabled(true);
        // Routes target=_blank links and window.open to onCreateWindow, which reloads the start
        // page instead of opening a window.
        rightWebview.getSettings().setSupportMultipleWindows(true);

        rightWebview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles Back on key release only while there is history. Otherwise it returns
                // false so the activity handles it. The step back runs later through handler.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && rightWebview.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

        rightWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                rightProgressBar.setVisibility(View.VISIBLE);
                rightProgressBar.setProgress(0);
                // Each navigation hides the page until it finishes, so a half-loaded page is never
                // shown.
                rightWebview.setVisibility(View.GONE);
            }

            // Returning true keeps the WebView from loading the URL. Returning false lets it load
            // the URL normally.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    // The view is already hidden by onPageStarted during loads. This call also
                    // hides it while the mail app opens.
                    rightWebview.setVisibility(View.GONE);
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    view.reload();
                    return true;
                } else if (url.endsWith(".pdf")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // The current page stays as it is, and the document opens in a viewer app.
                    return true;
                } else if (url.startsWith("tel:") || url.startsWith("fax:") || url.startsWith("sms:") || url.startsWith("mms:") || url.startsWith("smsto:") || url.startsWith("mmsto:")) {
                    rightWebview.setVisibility(View.GONE);
                    // Only tel: links dial; the others are messages to send.
                    try {
                        startActivity(new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    view.reload();
                    return true;
                } else if (url.indexOf("whatsapp") > 0 || url.indexOf("wa.me") > 0) {
                    rightWebview.setVisibility(View.GONE);

                    PackageManager pm = getActivity().getPackageManager();
                    try {
                        Intent waIntent = new Intent(Intent.ACTION_SEND);
                        waIntent.setType("text/plain");
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        //Check if package exists or not. If not then code in catch block will be called
                        waIntent.setPackage("com.whatsapp");

                        // Shares a fixed text, not the link, and only through the package checked
                        // above.
                        waIntent.putExtra(Intent.EXTRA_TEXT, "Merhaba");
                        startActivity(Intent.createChooser(waIntent, "ile paylaş"));
                        view.reload();
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getActivity(), "WhatsApp yüklü değil...", Toast.LENGTH_SHORT).show();
                        // Returning false lets the WebView load the link itself instead.
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                rightProgressBar.setVisibility(View.GONE);
                rightProgressBar.setProgress(100);
                // Undoes the hiding done in onPageStarted and in shouldOverrideUrlLoading.
                rightWebview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A name-resolution failure, or a failing start page, shows the error page. Other
                // errors reload the start page while online.
                if (description.indexOf("ERR_NAME_NOT_RESOLVED") > 0 || failingUrl.equals(rightURL)) {
                    rightWebview.loadUrl("file:///android_asset/error.html");
                } else if (internetKontrolRight) {
                    rightWebview.loadUrl(rightURL);
                } else {
                    // This branch runs only when the flag is already false, so it stays false.
                    internetKontrolRight = false;
                    rightWebview.loadUrl("file:///android_asset/error.html");
                }
            }

        });

        return rootView;
    }

    /**
     * Built on the looper of the thread that creates the fragment. A message with what equal to 1
     * triggers goBack.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                webViewGoBack();
            }
        }

    };

    private void webViewGoBack() {
        rightWebview.goBack();
    }

    /**
     * Online, this loads the start page rather than the last page. Offline, it shows the bundled
     * error page. rightWebview and rightURL must already be set by onCreateView.
     */
    public static void dialogRight(boolean isConnected) {
        if (isConnected) {
            internetKontrolRight = true;
            rightWebview.loadUrl(rightURL);
        } else {
            internetKontrolRight = false;
            rightWebview.loadUrl("file:///android_asset/error.html");
        }
    }

    private class WebChromeClientDemo extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            rightProgressBar.setProgress(newProgress);
            // Shows the view once loading reaches 100 and the bar has already been hidden by
            // onPageFinished.
            if (newProgress == 100 && rightProgressBar.getVisibility() == View.GONE) {
                rightWebview.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            String url = view.getHitTestResult().getExtra();
            // Both branches do the same thing. A new-window link never opens, and online the view
            // returns to the start page, also for a script's window.open with no link (url null).
            // Offline, nothing happens.
            if (url == null || !url.startsWith(getString(R.string.url_right))) {
                if (internetKontrolRight) {
                    rightWebview.loadUrl(rightURL);
                }
            } else if (internetKontrolRight) {
                rightWebview.loadUrl(rightURL);
            }
            // Returning false reports that no window was created, so resultMsg is never sent.
            return false;
        }

    }

    private void registerNetworkBroadcastForNougat() {
        // Both branches register the same receiver for the connectivity broadcast, so it is
        // registered only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActivity().registerReceiver(mNetworkReceiverRight, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().registerReceiver(mNetworkReceiverRight, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    protected void unregisterNetworkChanges() {
        try {
            // The catch covers a receiver that was never registered, such as below API 23.
            getActivity().unregisterReceiver(mNetworkReceiverRight);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreateView.
        unregisterNetworkChanges();
    }

}
