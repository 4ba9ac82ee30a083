package com.evsavex.hadifene.com;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows LeftFragment and RightFragment side by side.
 */
public class MainActivity extends FragmentActivity {

    /**
     * How many times LeftFragment's view has been created. LeftFragment counts and reads it.
     */
    public static int anaSayfaKontrol = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
