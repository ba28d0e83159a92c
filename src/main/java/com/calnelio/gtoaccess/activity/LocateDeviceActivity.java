/*
 * Lets the user place a geofence for one device on a Google map and returns its centre and radius
 * to the caller. Location fixes arrive through a callback registered with the shared location
 * manager, and the first fix accurate enough builds the map: a draggable marker, a green or red
 * radius circle and a blue accuracy circle, centred on the device's stored geofence when it has
 * one. A seek bar, map taps and marker drags then change the radius and centre, and the accept
 * button puts them into the result intent. A timer polls location availability and, together with
 * the callback, raises a warning while no usable fix exists. Polling and the timer are stopped on
 * back and on destroy.
 */
package com.calnelio.gtoaccess.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.LocManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.linearproaccess.smartcontrol.R;

import java.util.Timer;
import java.util.TimerTask;

public class LocateDeviceActivity extends BaseLoggedInFragmentActivity implements OnMapReadyCallback {
    
    public static final int REQUEST_CODE_LOCATE_SET = 1;

    /**
     * Result extra keys; accept writes longitude and latitude with Double.toString and the radius
     * as the whole-meter part of the radius circle, e.g. 40.0 becomes "40".
     */
    public static final String LOCATION_LON = "location_lon";
    public static final String LOCATION_LAT = "location_lat";
    public static final String LOCATION_RADIUS = "location_radius";

    /** Google maps object **/
    private GoogleMap map;
    /** Used to display the position, radius, and accuracy circles on the maps */
    private Circle radiusCircle, accuracyCircle;
    /** The last location reported by the location updates */
    private Location lastLocation;
    /**
     * Draggable marker at the geofence centre, created in createMap and moved by
     * setLocationFromMap; null until the map has been built.
     */
    private Marker marker;
    /**
     * Set only in startLocationUpdates, so it stays null while fine location permission has not
     * been granted; onDestroy and onBackPressed check for that.
     */
    private LocManager locManager;
    /**
     * Id from the DEVICEID extra, used to read this device's stored geofence position and size
     * from SiteManager.
     */
    private String deviceId;
    /** Whether we should wait for the first fixed location before enabling the circle */
    private boolean awaitingFirstFix = false;
    /** Periodically checks whether a location is available and warns the user if none has been received */
    private Timer pollTimer;
    /** Show the accuracy of the fix and the size of the geofence circle */
    private TextView accuracyText = null, circleSizeText = null;
    /** Position of the geofence */
    private double latitude = -1, longitude = -1;
    /** Accuracy of the fix in use, and the radius used when the device has none */
    private float accuracyMeters = -1, defaultRadius = 35;
    /**
     * Whichever dialog was shown last; each new dialog replaces the reference, and only the one
     * held here is dismissed in onDestroy.
     */
    private AlertDialog dialog = null;
    /** The inaccuracy warning, kept apart so other dialogs are not shown in its place */
    private AlertDialog inaccurateDialog = null;
    /**
     * Progress p stands for a radius of p + 15 meters.
     */
    private SeekBar radiusSeekBar;

    /** The worst accuracy in meters a fix may have to be taken as the first position */
    private static int accuracyThreshold = 120;

    /** Set to false when the user chooses not to see the inaccuracy warning again */
    private boolean showInaccuracyWarning = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any view or location work when the activity is already finishing.
        if (isFinishing()) return;

        setContentView(R.layout.activity_locate_device);
        Intent i = getIntent();
        deviceId = i.getStringExtra("DEVICEID");
        // Captured for the anonymous listeners below, where this refers to the listener rather
        // than the activity.
        LocateDeviceActivity activity = this;

        accuracyText = (TextView)findViewById(R.id.geofence_accuracy);
        circleSizeText = (TextView) findViewById(R.id.circle_size);

        // Either requests the permission or starts location updates; the map is only attached at
        // the end of onCreate, so a fix may be accepted before the map exists, in which case
        // onMapReady draws the circles.
        checkLocationPermission();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //permission check earlier required, but possibly changed since
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    dialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.locate_device_inaccurate)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            })
                            .show();
                } else {
                    // Nothing is returned until createMap has drawn the circles, which happens
                    // only after a fix has been accepted, so the button does nothing before then.
                    if (radiusCircle != null) {
                        // The starting intent is reused as the result, so its DEVICEID extra goes
                        // back along with the new values.
                        Intent i = getIntent();
                        i.putExtra(LOCATION_LON, Double.toString(longitude));
                        i.putExtra(LOCATION_LAT, Double.toString(latitude));
                        i.putExtra(LOCATION_RADIUS, Integer.toString((int) radiusCircle.getRadius()));

                        setResult(RESULT_OK, i);
                        // Goes through onBackPressed so polling and the timer are stopped before
                        // the screen closes.
                        onBackPressed();
                    }
                }
            }
        });

        radiusSeekBar = (SeekBar)findViewById(R.id.radius_seekbar);
        radiusSeekBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        radiusSeekBar.getThumb().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);

        // Sets the actual radius of the circle on the map and its color
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (radiusCircle != null) {
                    if (accuracyCircle != null) {
                        // The smallest radius is 15 m: progress 0 gives 15, progress 65 gives 80.
                        // The radius only changes once both circles exist.
                        radiusCircle.setRadius(progress + 15);
                        int circleSize = (int) radiusCircle.getRadius();
                        circleSizeText.setText(GtoApplication.getAppContext().getString(R.string.circle_size_prompt, Float.toString(circleSize)));
                        // Red when the fence is smaller than the accuracy circle, green when
                        // larger; equal radii keep the previous colour here.
                        if (radiusCircle.getRadius() < accuracyCircle.getRadius()) {
                            radiusCircle.setStrokeColor(Color.RED);
                        } else if (radiusCircle.getRadius() > accuracyCircle.getRadius()) {
                            radiusCircle.setStrokeColor(Color.GREEN);
                        }
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Warns when the user lets go of the thumb with a radius under 80 m, i.e. a
                // progress below 65.
                if (radiusCircle != null && radiusCircle.getRadius() < 80) {
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.geofence_size_warning_title)
                            .setMessage(R.string.geofence_size_warning)
                            .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int id) {
                                    di.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        });

        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Html.fromHtml turns the second string's markup into styled text, but joining it
                // to a String keeps only its plain characters.
                String message = getString(R.string.accuracy_information) + "\n\n" + Html.fromHtml(getString(R.string.accuracy_information_location));
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.accuracy_information_title)
                        .setMessage(message)
                        .create();
                dialog.show();
            }
        });

        // First App Loaded Popup
        final SharedPreferences sf = getSharedPreferences("LOCATE_DEVICE_POPUP_PREFERENCE", MODE_PRIVATE);
        String message = getString(R.string.accuracy_information) + "\n\n" + Html.fromHtml(getString(R.string.accuracy_information_location));
        // Check Preference to determine whether to show "Don't Show Again" button
        if(!sf.contains("SHOW_POPUP")) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.accuracy_information_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, null)
                    .setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = sf.edit();
                            editor.putBoolean("SHOW_POPUP", false);
                            // commit writes the preference synchronously on the UI thread.
                            editor.commit();
                        }
                    })
                    .create();
            dialog.show();
        } else if (sf.contains("SHOW_POPUP")) {
            if(sf.getBoolean("SHOW_POPUP", true))
            {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.accuracy_information_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.button_ok, null)
                        .setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = sf.edit();
                                editor.putBoolean("SHOW_POPUP", false);
                                editor.commit();
                            }
                        })
                        .create();
                dialog.show();
            }
        }

        // The map fragment is placed into map_layout in code; getMapAsync calls onMapReady once
        // the map has loaded.
        SupportMapFragment mapFragment = new SupportMapFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map_layout, mapFragment);
        fragmentTransaction.commit();
        mapFragment.getMapAsync(this);
    }


    // ---------- LOCATION UPDATE LISTENERS ---------- //


    // A task to run periodically and check if we are in the middle of accepting a location update and if we need to warn the user
    private class LocationAvailabilityTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, so the dialog is posted to the UI thread. It
            // warns only while the provider reports no location and the last delivered fix is
            // null.
            locManager.queryLocationAvailability(new OnCompleteListener<LocationAvailability>() {
                @Override
                public void onComplete(Task<LocationAvailability> task) {
                    // Results arriving after the screen began finishing, or from a failed query,
                    // are ignored.
                    if (isFinishing()) return;
                    if (!task.isSuccessful()) return;
                    LocationAvailability locationAvailability = task.getResult();
                    if (locationAvailability != null && !locationAvailability.isLocationAvailable() && lastLocation == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInaccurateDialog();
                            }
                        });
                    }
                }
            });
        }
    }
    // A listener to receive every location update.  It will change the displayed geofence size and color if location setting is active.
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            super.onLocationResult(result);
            // Every update replaces lastLocation, even with null, and the availability task reads
            // that field.
            Location location = result.getLastLocation();

            lastLocation = location;
            if (accuracyText != null && location != null) {
                accuracyText.setVisibility(View.VISIBLE);
                accuracyText.setText(GtoApplication.getAppContext().getString(R.string.accuracy_prompt, Float.toString(Math.round(location.getAccuracy()))));
            }

            // A null fix while waiting ends the wait and warns; showInaccurateDialog re-arms the
            // wait, but if the user turned the warning off it returns first and the wait stays
            // ended.
            if (awaitingFirstFix && location == null) {
                awaitingFirstFix = false;
                showInaccurateDialog();
                return;
            }

            // The accuracy circle follows the fix accuracy but never goes below 15 m: 8.0 gives
            // 15, 42.5 gives 42.5. radiusCircle is non-null here because createMap adds both
            // circles together.
            if(accuracyCircle != null && location != null) {
                if (location.getAccuracy() >= 15) {
                    accuracyCircle.setRadius(location.getAccuracy());
                } else {
                    accuracyCircle.setRadius(15);
                }
                // Unlike the seek bar listener, equal radii count as green here.
                if (radiusCircle.getRadius() < accuracyCircle.getRadius())
                    radiusCircle.setStrokeColor(Color.RED);
                if (radiusCircle.getRadius() >= accuracyCircle.getRadius())
                    radiusCircle.setStrokeColor(Color.GREEN);
            }

            // If we were waiting for this fix to enable the geofence (if we were starting with no fence position), do that now.
            // The fix must be better than our threshold to enable the geofence
            if (location != null && awaitingFirstFix && location.getAccuracy() <= accuracyThreshold) {
                awaitingFirstFix = false;
                onLocationFixed(location);
            }
        }
    };

    /**
     * Both outcomes are asynchronous: a request uses code 2, which onRequestPermissionsResult
     * handles by starting updates on a grant, and the failure dialog is shown right after the
     * request, before the user answers.
     */
    private void checkLocationPermission() {
        boolean hasFineLocation = true;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hasFineLocation = false;
        }
        if (!hasFineLocation) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            showLocateFailureDialog();
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Tells the user the device could not be located; OK only closes the dialog.
     */
    private void showLocateFailureDialog() {
        if (isFinishing())
            return;

        LocateDeviceActivity activity = this;
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.locate_device_failure)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * Re-arms awaitingFirstFix, so the next fix within the threshold rebuilds the map around it.
     * The dialog is built once and reused, and show is skipped while it is already visible, so
     * repeated timer ticks do not stack copies. Don't show again only sets a field, so the choice
     * lasts for this activity instance.
     */
    private void showInaccurateDialog() {
        if (isFinishing())
            return;

        if (!showInaccuracyWarning)
            return;
        // Hidden until the location callback makes it visible again with a new reading.
        if (accuracyText != null)
            accuracyText.setVisibility(View.INVISIBLE);
        awaitingFirstFix = true;
        if (inaccurateDialog == null) {
            inaccurateDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.locate_device_inaccurate)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    })
                    .setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showInaccuracyWarning = false;
                        }
                    })
                    .create();
        }
        // Also stored in dialog so that onDestroy dismisses it.
        dialog = inaccurateDialog;
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Records the fix as geofence centre and accuracy, then rebuilds the map. The size text shows
     * the stored geofence size, or accuracy + 5 when none is stored (a 12.4 m fix gives 17); it is
     * computed apart from the radius createMap draws.
     */
    private void onLocationFixed(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracyMeters = location.getAccuracy();
        // Adjust the circle size of the geofence to fit the existing location
        float circleSize = SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceSize();
        if (circleSize == 0) {
            circleSize = location.getAccuracy() + 5;
        }

        //Display the accuracy and approximate size of the geofence
        if (accuracyText != null) {
            accuracyText.setVisibility(View.VISIBLE);
        }
        if (circleSizeText != null) {
            circleSizeText.setVisibility(View.VISIBLE);
        }
        accuracyText.setText(GtoApplication.getAppContext().getString(R.string.accuracy_prompt, Float.toString(Math.round(location.getAccuracy()))));
        circleSizeText.setText(GtoApplication.getAppContext().getString(R.string.circle_size_prompt, Float.toString(Math.round(circleSize))));

        // map.clear removes the old marker and circles before createMap adds new ones; createMap
        // then uses the stored geofence position instead of this fix when the device has one.
        if (map != null) {
            map.clear();
            createMap();
        }
    }

    /**
     * Called from onCreate and again after permission is granted; the running timer is cancelled
     * first so only one keeps polling.
     */
    private void startLocationUpdates() {
        awaitingFirstFix = true;
        locManager = GtoApplication.getLocManager();
        locManager.setListener(locationCallback);
        locManager.startPolling();
        //after 5 seconds and then every 15 seconds, check whether we are still waiting on a location. If so, warn the user.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = new Timer();
        pollTimer.schedule(new LocationAvailabilityTask(), 5000, 15000);
    }


    // ---------- MAP ---------- //


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Can run twice: once from the fragment and again from onRequestPermissionsResult after a
        // grant, so it returns early without permission, which setMyLocationEnabled needs.
        map = googleMap;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            return;
        }
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);

        // Gets a location where you press on the map and sets which geofence will be shown on the map and the geofence latitude and longitude
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setLocationFromMap(latLng);
            }
        });

        // When the marker is dragged, sets which geofence will be shown on the map and the geofence latitude and longitude
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
                LatLng latLng = marker.getPosition();
                setLocationFromMap(latLng);
            }
            @Override
            public void onMarkerDragEnd(Marker marker) {

            }
            @Override
            public void onMarkerDragStart(Marker marker) {

            }
        });
        // accuracyMeters stays -1 until onLocationFixed, so circles are drawn here only if a fix
        // was accepted before the map became ready; otherwise onLocationFixed draws them.
        if (accuracyMeters > 0) {
            createMap();
        }
    }

    // Allows you to manually input a location and geofence from the map by tapping or dragging the marker
    private void setLocationFromMap(LatLng latLng) {
        // Ignored until createMap has made the circles and marker. The new centre is what accept
        // returns, and equal radii count as green, as in the location callback.
        if (accuracyCircle != null && radiusCircle != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));

            // Used when setting location information
            longitude = latLng.longitude;
            latitude = latLng.latitude;

            radiusCircle.setCenter(latLng);
            accuracyCircle.setCenter(latLng);
            marker.setPosition(latLng);

            // Changes the radius circle color
            if (radiusCircle.getRadius() < accuracyCircle.getRadius())
                radiusCircle.setStrokeColor(Color.RED);
            if (radiusCircle.getRadius() >= accuracyCircle.getRadius())
                radiusCircle.setStrokeColor(Color.GREEN);
        }
    }

    // Setup the map for the first time
    public void createMap() {
        // A stored geofence position replaces the current latitude and longitude; both stored
        // strings must be non-empty and are parsed as doubles.
        if (!SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceLocationLon().isEmpty() && !SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceLocationLat().isEmpty()) {
            longitude = Double.parseDouble(SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceLocationLon());
            latitude = Double.parseDouble(SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceLocationLat());
        }

        LatLng latLng = new LatLng(latitude, longitude);

        // Add a marker at the location and move the camera
        marker = map.addMarker(new MarkerOptions().position(latLng).draggable(true));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
        // With no stored size the 35 m default applies. The drawn radius is size + 5, so 35 gives
        // 40 m, while the seek bar progress is size - 15, here 20, which the seek bar listener
        // maps to a radius of progress + 15, i.e. the size itself.
        float circleSize = SiteManager.getInstance().getHomeDevice(deviceId).getGeofenceSize();
        if (circleSize == 0) {
            circleSize = defaultRadius;
        }
        radiusCircle = map.addCircle(new CircleOptions().center(new LatLng(latitude, longitude)).radius(circleSize + 5).strokeColor(Color.GREEN).fillColor(Color.argb(0, 0, 255, 0)));
        // Starts at the accepted fix's accuracy; later updates from the location callback keep it
        // at 15 m or more.
        accuracyCircle = map.addCircle(new CircleOptions().center(new LatLng(latitude, longitude)).radius(accuracyMeters).strokeColor(Color.BLUE).fillColor(Color.argb(122, 0, 0, 255)));

        radiusSeekBar.setProgress((int) circleSize - 15);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling and clears the callback, then cancels the timer and dismisses the last
        // dialog held in dialog.
        if (locManager != null) {
            locManager.stopPolling();
            locManager.setListener(null);
        }
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is used by both permission requests; a grant starts updates and reruns onMapReady
        // if the map loaded while permission was missing, and a denial shows the failure dialog.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                    if (map != null) {
                        onMapReady(map);
                    }
                } else {
                    showLocateFailureDialog();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Stops polling and the timer as soon as the user leaves, rather than waiting for
        // onDestroy.
        if (locManager != null) {
            locManager.stopPolling();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        super.onBackPressed();
    }
}
