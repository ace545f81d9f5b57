// Stand-in for Google Play Services' SupportMapFragment (not served by Maven Central); only the
// members this app calls. Its view is a plain FrameLayout that draws no map; the GoogleMap it
// holds keeps markers, polylines, camera and listeners.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private static final String ARG_OPTIONS = "MapOptions";

    private GoogleMap mMap;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    private GoogleMapOptions getOptions() {
        Bundle args = getArguments();
        GoogleMapOptions options = args != null
                ? (GoogleMapOptions) args.getSerializable(ARG_OPTIONS) : null;
        return options != null ? options : new GoogleMapOptions();
    }

    /**
     * Null while the fragment has no view.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(229, 227, 223));
        if (mMap == null) {
            mMap = new GoogleMap(getOptions().camera);
        }
        mMap.attach(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With useViewLifecycleInFragment the map lives only as long as the view.
        if (getOptions().useViewLifecycle) {
            mMap = null;
        }
    }
}
