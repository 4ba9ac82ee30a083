package com.evsavex.hadifene.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evsavex.hadifene.com.ui.left.LeftFragment;
import com.evsavex.hadifene.com.ui.right.RightFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric: it launches MainActivity, delivers the
 * connectivity broadcast that a device sends once the receivers are registered, and prints what
 * each page loads. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getTitle() + " started.");
        System.out.println("Left page loads: " + LeftFragment.leftWebview.getUrl());
        System.out.println("Right page loads: " + RightFragment.rightWebview.getUrl());
    }
}
