// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. A support-library Fragment (use it in XML as
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment" .../>) whose view is a
// MapStandInView. getMapAsync hands the fragment's GoogleMap to the callback, posted to the main
// thread once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new MapStandInView(inflater.getContext(), mMap);
        mMap.setView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    @Override
    public void onDestroyView() {
        mMap.setView(null);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        if (getView() != null) {
            deliverLater();
        }
    }

    private void deliverLater() {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return; // kept for the next onViewCreated
                }
                List<OnMapReadyCallback> ready = new ArrayList<>(mPending);
                mPending.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }
}
