// Stand-in for Google Maps (a renderer, not rebuilt): the map's fragment. getMapAsync hands the
// map over on the main thread once the view exists, then tells it that it has loaded once laid out.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private View mapView;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    private static final class MapView extends View {
        GoogleMap map;

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (map != null) map.draw(canvas);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView v = new MapView(inflater.getContext());
        map = new GoogleMap(v);
        v.map = map;
        mapView = v;
        v.post(this::handOver);
        return v;
    }

    private void handOver() {
        if (map == null) return;
        List<OnMapReadyCallback> cs = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback c : cs) c.onMapReady(map);
        if (!cs.isEmpty()) mapView.post(map::fireLoaded);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (mapView != null) mapView.post(this::handOver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
        mapView = null;
    }
}
