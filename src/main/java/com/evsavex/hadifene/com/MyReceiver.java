package com.evsavex.hadifene.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsavex.hadifene.com.ui.left.LeftFragment;
import com.evsavex.hadifene.com.ui.right.RightFragment;

/**
 * Receives the connectivity broadcasts that both fragments register it for, and tells each page
 * whose WebView exists whether the network is up.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (LeftFragment.leftWebview != null) {
            LeftFragment.dialogLeft(isConnected);
        }
        if (RightFragment.rightWebview != null) {
            RightFragment.dialogRight(isConnected);
        }
    }
}
