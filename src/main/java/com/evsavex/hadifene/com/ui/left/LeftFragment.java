/*
 * Shows the left tab's site in a WebView, reopening the last saved page when it contains
 * url_control and otherwise loading the url_left start page. onCreateView builds the view, picks
 * the first URL, sets up back-key handling and WebView settings, and installs clients that send
 * non-web links to other apps and save each finished URL in the MyPref preferences. The static
 * leftWebview, lastLeftURL and internetKontrolLeft are shared with the static dialogLeft, which
 * reloads a page or shows the bundled error page, so onCreateView must run before dialogLeft is
 * called. A network receiver is registered on creation and unregistered in onDestroy.
 */
package com.evsavex.hadifene.com.ui.left;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

import com.evsavex.hadifene.com.MainActivity;
import com.evsavex.hadifene.com.MyReceiver;
import com.evsavex.hadifene.com.R;

public class LeftFragment extends Fragment {

    private LeftViewModel leftViewModel;
    private BroadcastReceiver mNetworkReceiverLeft;
    private String leftURL;
    private ProgressBar leftProgressBar;
    private SharedPreferences leftAyarlar;
    private SharedPreferences.Editor leftEditor;

    /**
     * Static so that dialogLeft can reach it without an instance. It points at the view from the
     * latest onCreateView.
     */
    public static WebView leftWebview;
    /**
     * Starts true. dialogLeft and the error handler change it, and page loads started from this
     * class check it first.
     */
    public static Boolean internetKontrolLeft = true;
    /**
     * The URL that dialogLeft reloads. It is set during creation, and onPageFinished updates it
     * for pages containing url_control.
     */
    public static String lastLeftURL = "";
    public static Boolean bildirimDurduMu = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        leftViewModel =
                ViewModelProviders.of(this).get(LeftViewModel.class);

        View rootView = inflater.inflate(R.layout.fragment_left, container, false);

        // A new receiver is created and registered each time the view is created.
        // mNetworkReceiverLeft holds only the latest one.
        mNetworkReceiverLeft = new MyReceiver();
        registerNetworkBroadcastForNougat();

        leftWebview = rootView.findViewById(R.id.leftWebview);
        leftProgressBar = rootView.findViewById(R.id.leftProgressBar);

        leftURL = getString(R.string.url_left);
        // The lastLeftURL key in MyPref holds the last finished page and survives restarts of the
        // fragment and the app.
        leftAyarlar = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        leftEditor = leftAyarlar.edit();

        leftProgressBar.setMax(100);
        // On first run nothing is saved yet, so the value falls back to url_left.
        lastLeftURL = leftAyarlar.getString("lastLeftURL", leftURL);
        // Counts view creations in a counter shared with MainActivity. From the second creation
        // on, a saved url_control page is no longer restored.
        MainActivity.anaSayfaKontrol++;

        // Example: the saved URL contains url_control and the app is online. The first creation
        // (counter 1) reloads that URL, and a later one (counter 2) loads url_left instead.
        // Offline, nothing loads and lastLeftURL keeps the saved value for dialogLeft. A saved URL
        // without url_control, or with it only at position 0, resets to url_left and loads it only
        // when online.
        if (lastLeftURL.indexOf(getString(R.string.url_control)) > 0) {
            if (internetKontrolLeft) {
                if (MainActivity.anaSayfaKontrol >= 2) {
                    lastLeftURL = leftURL;
                    leftWebview.loadUrl(lastLeftURL);
                } else {
                    leftWebview.loadUrl(lastLeftURL);
                }
            }
        } else if (internetKontrolLeft) {
            lastLeftURL = leftURL;
            leftWebview.loadUrl(lastLeftURL);
        } else {
            lastLeftURL = leftURL;
        }

        leftWebview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release and only while the WebView has history. Returning false
                // otherwise lets the activity handle Back. The step back is posted through
                // handler, so it runs after this key callback returns.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && leftWebview.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

        String ua = leftWebview.getSettings().getUserAgentString();
        // Removing the "; wv" token makes the user-agent read like a regular browser instead of an
        // embedded WebView.
        leftWebview.getSettings().setUserAgentString(ua.replace("; wv", ""));
        leftWebview.getSettings().setJavaScriptEnabled(true);
        leftWebview.getSettings().setDomStorageEnabled(true);
        leftWebview.setWebChromeClient(new WebChromeClientDemo());
        leftWebview.setScrollbarFadingEnabled(true);
        // With multiple-window support on, target=_blank links and window.open reach
        // onCreateWindow in WebChromeClientDemo instead of loading in place.
        leftWebview.getSettings().setSupportMultipleWindows(true);

        leftWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                leftProgressBar.setVisibility(View.VISIBLE);
                // Resets the bar for each navigation. WebChromeClientDemo then moves it up as the
                // page loads.
                leftProgressBar.setProgress(0);
            }

            // Returning true stops the WebView from loading the URL itself. Returning false lets
            // it load the URL normally.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    // Hides the page while the other app opens. onPageFinished after the reload
                    // makes it visible again.
                    leftWebview.setVisibility(View.GONE);
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    view.reload();
                    return true;
                } else if (url.endsWith(".pdf")) {
                    // PDF açılıyor...
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // The WebView keeps its current page, because the document goes to a viewer
                    // app.
                    return true;
                } else if (url.startsWith("tel:") || url.startsWith("fax:") || url.startsWith("sms:") || url.startsWith("mms:") || url.startsWith("smsto:") || url.startsWith("mmsto:")) {
                    leftWebview.setVisibility(View.GONE);
                    // Only tel: links dial; the others are messages to send.
                    try {
                        startActivity(new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    view.reload();
                    return true;
                } else if (url.indexOf("whatsapp") > 0 || url.indexOf("wa.me") > 0) {
                    leftWebview.setVisibility(View.GONE);

                    PackageManager pm = getActivity().getPackageManager();
                    try {
                        Intent waIntent = new Intent(Intent.ACTION_SEND);
                        waIntent.setType("text/plain");
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        //Check if package exists or not. If not then code in catch block will be called
                        waIntent.setPackage("com.whatsapp");
                        // Shares a fixed text rather than anything from the link, and the chooser
                        // only offers the package checked above.
                        waIntent.putExtra(Intent.EXTRA_TEXT, "Merhaba");
                        startActivity(Intent.createChooser(waIntent, "ile paylaş"));
                        view.reload();
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getActivity(), "WhatsApp yüklü değil...", Toast.LENGTH_SHORT).show();
                        // Returning false lets the WebView load the link itself. The page stays
                        // hidden until onPageFinished shows it.
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                leftProgressBar.setVisibility(View.GONE);
                leftProgressBar.setProgress(100);
                // Every finished URL is saved, including the bundled error page. commit writes
                // synchronously, so the next onCreateView reads this value.
                leftEditor.putString("lastLeftURL", url);
                leftEditor.commit();
                // Pages that the restore rule takes are also what dialogLeft reloads.
                if (url.indexOf(view.getContext().getString(R.string.url_control)) > 0) {
                    lastLeftURL = url;
                }
                // Shows the view again after any branch of shouldOverrideUrlLoading has hidden it.
                leftWebview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The description must contain the text after position 0. A name-resolution
                // failure, or a failing start page, shows the error page. Other errors go back to
                // the start page when online, and the saved URL is reset to it.
                if (description.indexOf("ERR_NAME_NOT_RESOLVED") > 0 || failingUrl.equals(leftURL)) {
                    leftWebview.loadUrl("file:///android_asset/error.html");
                } else if (internetKontrolLeft) {
                    leftWebview.loadUrl(leftURL);
                    leftEditor.putString("lastLeftURL", leftURL);
                    leftEditor.commit();
                } else {
                    // This branch runs only when the flag is already false, so it stays false
                    // here.
                    internetKontrolLeft = false;
                    leftWebview.loadUrl("file:///android_asset/error.html");
                }
            }
        });

        return rootView;
    }

    /**
     * Feeds loading progress to the bar and turns new-window requests into loads in this view or
     * launches of other apps.
     */
    private class WebChromeClientDemo extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, which matches the bar's maximum set in onCreateView.
            leftProgressBar.setProgress(newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Reads the link under the last touch; a script's window.open without one does
            // nothing. Links outside url_start go to an external app. Links inside it load here
            // and are saved. Returning false means no new window is created.
            String url = view.getHitTestResult().getExtra();
            if (url == null) {
                return false;
            }
            if (!url.startsWith(getString(R.string.url_start))) {
                // Links outside the site open in an external app
                view.getContext().startActivity(new
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (internetKontrolLeft) {
                leftWebview.loadUrl(url);
                // Saving the URL here as well makes it the restore candidate even before the page
                // finishes loading.
                leftEditor.putString("lastLeftURL", url);
                leftEditor.commit();
            }
            // Returning false tells the WebView that no window was created, so resultMsg is never
            // sent.
            return false;
        }
    }

    /**
     * Built on the looper of the thread that creates the fragment. A message with what equal to 1
     * is the only one it acts on.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                webViewGoBack();
            }
        }

    };

    private void webViewGoBack() {
        leftWebview.goBack();
    }

    /**
     * Online, this reloads lastLeftURL, the last finished page that contains url_control. Offline,
     * it shows the bundled error page.
     */
    public static void dialogLeft(boolean isConnected) {
        if (isConnected) {
            internetKontrolLeft = true;
            // leftWebview must already be set by onCreateView, because this static method has no
            // view of its own.
            leftWebview.loadUrl(lastLeftURL);
        } else {
            internetKontrolLeft = false;
            leftWebview.loadUrl("file:///android_asset/error.html");
        }
    }

    private void registerNetworkBroadcastForNougat() {
        // Both branches register the same receiver for the connectivity broadcast, so it is
        // registered on API 23 and above and not on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActivity().registerReceiver(mNetworkReceiverLeft, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().registerReceiver(mNetworkReceiverLeft, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    protected void unregisterNetworkChanges() {
        try {
            // The catch covers a receiver that was never registered, such as below API 23.
            getActivity().unregisterReceiver(mNetworkReceiverLeft);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreateView, while the activity is still reachable
        // through getActivity.
        unregisterNetworkChanges();
    }
}
