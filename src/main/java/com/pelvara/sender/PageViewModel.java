/*
 * Keeps a page index in LiveData inside a ViewModel; getIndex reads the current value directly.
 */
package com.pelvara.sender;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {

    private MutableLiveData<Integer> mIndex = new MutableLiveData<>();

    public void setIndex(int index) {
        mIndex.setValue(index);
    }

    public int getIndex() {
        return mIndex != null ? mIndex.getValue() : -1;
    }
}
