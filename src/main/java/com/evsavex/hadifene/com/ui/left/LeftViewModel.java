/*
 * Holds a fixed text in LiveData, set once in the constructor. getText exposes it to observers as
 * read-only LiveData.
 */
package com.evsavex.hadifene.com.ui.left;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class LeftViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public LeftViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is left fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
