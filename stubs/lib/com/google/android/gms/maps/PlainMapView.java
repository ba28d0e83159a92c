/*
 * Part of the stand-in for Google Maps for Android (see GoogleMap): the view of the plain map. It has
 * no tiles; it draws the circles and markers around the camera target at the camera's zoom, turns a
 * tap into a map click, and drags a draggable marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Unlike the real map view, which shows Web Mercator tiles, this one projects positions linearly
 * about the camera target, at METERS_PER_DEGREE per degree with longitude scaled by the cosine of
 * the camera latitude, so points far from the target drift from their true places.
 */
final class PlainMapView extends View {
    private static final double METERS_PER_DEGREE = 111320;
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private float downX;
    private float downY;
    private Marker dragged;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xE0));
        map.setView(this);
    }

    /** Web Mercator scale at the camera target. */
    private double metersPerPixel() {
        return 156543.03392 * Math.cos(Math.toRadians(map.cameraTarget.latitude)) / Math.pow(2, map.zoom) / density;
    }

    private float x(LatLng position) {
        double meters = (position.longitude - map.cameraTarget.longitude) * METERS_PER_DEGREE
                * Math.cos(Math.toRadians(map.cameraTarget.latitude));
        return (float) (getWidth() / 2.0 + meters / metersPerPixel());
    }

    private float y(LatLng position) {
        double meters = (position.latitude - map.cameraTarget.latitude) * METERS_PER_DEGREE;
        return (float) (getHeight() / 2.0 - meters / metersPerPixel());
    }

    private LatLng position(float x, float y) {
        double latitude = map.cameraTarget.latitude + (getHeight() / 2.0 - y) * metersPerPixel() / METERS_PER_DEGREE;
        double longitude = map.cameraTarget.longitude + (x - getWidth() / 2.0) * metersPerPixel()
                / (METERS_PER_DEGREE * Math.cos(Math.toRadians(map.cameraTarget.latitude)));
        return new LatLng(latitude, longitude);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Circle circle : map.circles) {
            float radius = (float) (circle.getRadius() / metersPerPixel());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker marker : map.markers) {
            canvas.drawCircle(x(marker.getPosition()), y(marker.getPosition()), 8 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A draggable marker within 24 dp of the touch starts a drag at touch-down,
                // whereas the real map starts a drag only on a long press.
                for (Marker marker : map.markers) {
                    if (marker.isDraggable() && Math.hypot(x(marker.getPosition()) - downX,
                            y(marker.getPosition()) - downY) <= 24 * density) {
                        dragged = marker;
                        if (map.markerDragListener != null) {
                            map.markerDragListener.onMarkerDragStart(marker);
                        }
                        break;
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setPosition(position(event.getX(), event.getY()));
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDrag(dragged);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged != null) {
                    Marker marker = dragged;
                    dragged = null;
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDragEnd(marker);
                    }
                } else if (Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop
                        && map.mapClickListener != null) {
                    // A tap on a marker that cannot be dragged still reaches onMapClick here; the
                    // real map reports a marker tap as a marker click and not as a map click.
                    map.mapClickListener.onMapClick(position(event.getX(), event.getY()));
                }
                return true;
            default:
                dragged = null;
                return true;
        }
    }
}
