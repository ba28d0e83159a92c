/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps for Android, which needs the Play
 * services app these machines lack): a marker on the plain map; GoogleMap.addMarker makes it.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final Runnable redraw;
    private final boolean draggable;
    private LatLng position;

    public Marker(MarkerOptions options, Runnable redraw) {
        this.redraw = redraw;
        this.position = options.getPosition();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public boolean isDraggable() {
        return draggable;
    }
}
