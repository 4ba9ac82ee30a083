/*
 * Holds a fixed text in LiveData, set once in the constructor. getText exposes it to observers as
 * read-only LiveData.
 */
package com.evsavex.hadifene.com.ui.right;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RightViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public RightViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is right fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
