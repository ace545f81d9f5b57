// Stand-in for Google Play Services' AbstractDataBuffer (not served by Maven Central): the list
// behind PlaceBuffer and AutocompletePredictionBuffer, with only the members this app calls.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataBuffer<T> {
    private final List<T> mItems;

    protected AbstractDataBuffer(List<T> items) {
        mItems = new ArrayList<T>(items);
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }

    public void release() {
        mItems.clear();
    }
}
