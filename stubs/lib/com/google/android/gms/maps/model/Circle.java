/*
 * Stand-in for com.google.android.gms.maps.model.Circle (Google Maps for Android, which needs the Play
 * services app these machines lack): a circle on the plain map; GoogleMap.addCircle makes it.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable redraw;
    private final int fillColor;
    private LatLng center;
    private double radius;
    private int strokeColor;

    public Circle(CircleOptions options, Runnable redraw) {
        this.redraw = redraw;
        center = options.getCenter();
        radius = options.getRadius();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        redraw.run();
    }

    /** meters */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        redraw.run();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        redraw.run();
    }

    public int getFillColor() {
        return fillColor;
    }
}
