/*
 * Robolectric tests that build MainActivity and then drive its left and right WebView pages by
 * calling their WebViewClient, WebChromeClient and key listener directly. Each test checks the
 * loaded URL, view visibility, the saved lastLeftURL preference, a toast or the intent started.
 * The pages and counters are static fields of MainActivity, LeftFragment and RightFragment, so
 * newProcess resets them before each test, and start must run before pages or any static WebView
 * is read. Network state reaches the pages only through the broadcast that broadcastConnectivity
 * sends and then runs on the main looper.
 */
package com.evsavex.hadifene.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavex.hadifene.com.ui.left.LeftFragment;
import com.evsavex.hadifene.com.ui.right.RightFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The local asset page that both pages end up on after a name lookup failure or while offline,
     * as the assertions below show.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void newProcess() {
        // The app keeps its state in static fields, which live on between tests.
        MainActivity.anaSayfaKontrol = 0;
        // Both flags are reset to true before every test, whatever an earlier test in the same JVM
        // left in them.
        LeftFragment.internetKontrolLeft = true;
        RightFragment.internetKontrolRight = true;
        // This is the preferences file from which the assertions read lastLeftURL back. Mode 0 is
        // Context.MODE_PRIVATE.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0);
    }

    private void start() {
        // setup() runs create through resume, so the fragments' views and their static WebViews
        // exist once it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void broadcastConnectivity() {
        // sendBroadcast only queues delivery. Idling the main looper runs MyReceiver.onReceive
        // before the next assertion.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Takes the oldest started intent not yet taken, or null if there is none; null proves
        // that no app was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private WebView[] pages() {
        // The array is read at call time, so call it after start. Its left-then-right order
        // matches startPages in loadErrors.
        return new WebView[] {LeftFragment.leftWebview, RightFragment.rightWebview};
    }

    @Test
    public void startsWithBothPages() {
        start();
        assertEquals(activity.getString(R.string.url_left), LeftFragment.leftWebview.getUrl());
        // The right page loads nothing until a broadcast reports the network up.
        broadcastConnectivity();
        assertEquals(activity.getString(R.string.url_right), RightFragment.rightWebview.getUrl());
    }

    @Test
    public void leftPageRestoresOnlyOnFirstCreationAndSavesEveryFinishedPage() {
        // This saved address lies outside url_start, and the next assertion shows that the first
        // creation still opens url_left.
        prefs.edit().putString("lastLeftURL", "https://elsewhere.net/haber").commit();
        start();
        String leftURL = activity.getString(R.string.url_left);
        assertEquals(leftURL, LeftFragment.leftWebview.getUrl());

        WebView left = LeftFragment.leftWebview;
        View progressBar = activity.findViewById(R.id.leftProgressBar);
        // An address under url_start, which the left page saves on finish and later restores.
        String saved = activity.getString(R.string.url_start) + "haber";
        left.getWebViewClient().onPageStarted(left, saved, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        left.getWebViewClient().onPageFinished(left, saved);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(saved, prefs.getString("lastLeftURL", null));

        // Zeroing the creation count makes the next left view count as the first one again, so the
        // saved address is restored.
        MainActivity.anaSayfaKontrol = 0; // the app started anew
        start();
        assertEquals(saved, LeftFragment.leftWebview.getUrl());
        // After recreation the count is above zero, so the left page opens url_left instead of the
        // saved address.
        controller.recreate();
        assertEquals(leftURL, LeftFragment.leftWebview.getUrl());
    }

    @Test
    public void rightPageLoadsOnlineAndShowsOnlyFinishedPages() {
        start();
        WebView right = RightFragment.rightWebview;
        // Before any broadcast the right WebView has no URL and stays hidden.
        assertNull(right.getUrl());
        assertEquals(View.GONE, right.getVisibility());
        broadcastConnectivity();
        assertEquals(activity.getString(R.string.url_right), right.getUrl());

        // The right page becomes visible only when a page finishes, and each new page start hides
        // it again.
        right.getWebViewClient().onPageFinished(right, right.getUrl());
        assertEquals(View.VISIBLE, right.getVisibility());
        right.getWebViewClient().onPageStarted(right, right.getUrl(), null);
        assertEquals(View.GONE, right.getVisibility());
    }

    @Test
    public void specialLinksGoToOtherApps() {
        start();
        for (WebView page : pages()) {
            WebViewClient client = page.getWebViewClient();
            // Returning true keeps the WebView from loading the link: mailto goes out as SENDTO
            // and a .pdf address as VIEW.
            assertTrue(client.shouldOverrideUrlLoading(page, "mailto:info@example.com"));
            assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
            assertTrue(client.shouldOverrideUrlLoading(page, "https://example.com/katalog.pdf"));
            assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
            for (String scheme : new String[] {"tel:", "fax:", "sms:", "mms:", "smsto:", "mmsto:"}) {
                assertTrue(client.shouldOverrideUrlLoading(page, scheme + "5551234"));
                Intent started = nextStarted();
                // Removing the number leaves the scheme, for example "sms:5551234" becomes "sms:",
                // so the intent data is the link unchanged.
                assertEquals(scheme, started.getData().toString().replace("5551234", ""));
                // Only tel: dials; every other scheme in the list goes out as SENDTO.
                assertEquals(scheme.equals("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, started.getAction());
            }
            // With activity checks on, an unresolved intent makes startActivity fail. The client
            // still returns true, so it must handle that failure.
            shadowOf(activity.getApplication()).checkActivities(true); // no app takes fax: links
            assertTrue(client.shouldOverrideUrlLoading(page, "fax:5551234"));
            shadowOf(activity.getApplication()).checkActivities(false);
            // Without the com.whatsapp package, a wa.me link is left to the WebView and only a
            // toast appears.
            assertFalse(client.shouldOverrideUrlLoading(page, "https://wa.me/905551234"));
            assertEquals("WhatsApp yüklü değil...", ShadowToast.getTextOfLatestToast());
            assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/iletisim"));
            assertNull(nextStarted());
        }

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once com.whatsapp is installed, WhatsApp links go out as a chooser around a SEND intent
        // aimed at that package, with the text "Merhaba".
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        for (WebView page : pages()) {
            assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://api.whatsapp.com/send"));
            Intent chooser = nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("com.whatsapp", send.getPackage());
            assertEquals("Merhaba", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void newWindowLinks() {
        start();
        WebView left = LeftFragment.leftWebview;
        String outside = "https://elsewhere.net/";
        // The hit test supplies the touched link's URL. An address outside url_start opens in
        // another app, and returning false creates no new window.
        shadowOf(left).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, outside));
        assertFalse(left.getWebChromeClient().onCreateWindow(left, false, true, null));
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(outside, external.getDataString());

        // An address inside url_start loads in the left page itself and is saved as lastLeftURL.
        String inside = activity.getString(R.string.url_start) + "haber";
        shadowOf(left).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, inside));
        left.getWebChromeClient().onCreateWindow(left, false, true, null);
        assertEquals(inside, left.getUrl());
        assertEquals(inside, prefs.getString("lastLeftURL", null));

        WebView right = RightFragment.rightWebview;
        shadowOf(right).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, outside));
        // The right page starts no app for the same outside link, as the final null check proves.
        // It then shows url_right even though no broadcast ran in this test.
        right.getWebChromeClient().onCreateWindow(right, false, true, null);
        assertEquals(activity.getString(R.string.url_right), right.getUrl());
        for (WebView page : pages()) {
            // A script's window.open without a touched link leaves no URL in the hit test.
            shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
            assertFalse(page.getWebChromeClient().onCreateWindow(page, false, false, null));
        }
        assertNull(nextStarted());
    }

    @Test
    public void backGoesBackOnlyWithHistory() {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        for (WebView page : pages()) {
            // Robolectric's WebView hands no key event to its listener: take it from the view.
            View.OnKeyListener keys = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
            // Without history the listener returns false, which leaves the key to the activity.
            assertFalse(keys.onKey(page, KeyEvent.KEYCODE_BACK, back));
            shadowOf(page).pushEntryToHistory("https://example.com/1");
            shadowOf(page).pushEntryToHistory("https://example.com/2");
            // With two history entries the listener takes the key, and the step back shows up once
            // the main looper runs.
            assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, back));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://example.com/1", page.getUrl());
        }
    }

    @Test
    public void loadErrors() {
        start();
        String[] startPages = {activity.getString(R.string.url_left), activity.getString(R.string.url_right)};
        for (WebView page : pages()) {
            // A name lookup failure shows the error page, and a later timeout while online sends
            // each page back to its start URL.
            page.getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/");
            assertEquals(ERROR_PAGE, page.getUrl());
            page.getWebViewClient().onReceivedError(page, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", "https://example.com/");
        }
        assertEquals(startPages[0], LeftFragment.leftWebview.getUrl());
        assertEquals(startPages[0], prefs.getString("lastLeftURL", null));
        assertEquals(startPages[1], RightFragment.rightWebview.getUrl());

        // While offline, even a timeout shows the error page.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        broadcastConnectivity();
        for (WebView page : pages()) {
            page.loadUrl("https://example.com/");
            page.getWebViewClient().onReceivedError(page, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", "https://example.com/");
            assertEquals(ERROR_PAGE, page.getUrl());
        }
    }

    @Test
    public void networkChangesReachBothPages() {
        start();
        String lastLeftURL = activity.getString(R.string.url_start) + "haber";
        WebView left = LeftFragment.leftWebview;
        // Finishing an address under url_start stores it as the left page's last URL.
        left.getWebViewClient().onPageFinished(left, lastLeftURL); // the user browsed on
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();

        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        broadcastConnectivity();
        for (WebView page : pages()) {
            assertEquals(ERROR_PAGE, page.getUrl());
        }
        // Finishing the error page must not replace the saved address, because on reconnection the
        // left page returns to lastLeftURL.
        left.getWebViewClient().onPageFinished(left, ERROR_PAGE);
        shadowOf(connectivityManager).setActiveNetworkInfo(online);
        broadcastConnectivity();
        assertEquals(lastLeftURL, left.getUrl());
        assertEquals(activity.getString(R.string.url_right), RightFragment.rightWebview.getUrl());
    }
}
