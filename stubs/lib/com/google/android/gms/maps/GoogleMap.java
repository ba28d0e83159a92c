/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps for Android, which needs the Play
 * services app these machines lack): a plain map that keeps its markers, circles and camera, and
 * reports taps and marker drags on its view (see PlainMapView).
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real GoogleMap, which draws through the Maps service, this one keeps markers and
 * circles in plain lists and redraws by invalidating the view PlainMapView registers through
 * setView; setMyLocationEnabled only stores the flag and shows no location layer.
 */
public class GoogleMap {
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    LatLng cameraTarget = new LatLng(0, 0);
    float zoom = 2;
    OnMapClickListener mapClickListener;
    OnMarkerDragListener markerDragListener;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private View view;
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.postInvalidate();
            }
        }
    };

    GoogleMap() {
    }

    void setView(View view) {
        this.view = view;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /** Removes every marker and circle. */
    public void clear() {
        markers.clear();
        circles.clear();
        redraw.run();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** Moves the camera at once. */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        redraw.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, redraw);
        circles.add(circle);
        redraw.run();
        return circle;
    }
}
