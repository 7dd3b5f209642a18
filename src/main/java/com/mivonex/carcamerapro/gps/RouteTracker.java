/*
 * Shows device location on a Google map in one of two modes chosen by the constructor's list: live
 * tracking, where fused location fixes move the camera and, while recording, are stored and drawn
 * as a growing line; or playback, where a given list of fixes is drawn at once and
 * getLocationAtTime moves a marker along it. buildClient must run before connectClient,
 * disconnectClient, stopLocationUpdates or isConnected, since they all use the client it creates.
 * Once connected, onConnected either checks location settings and then requests updates, or draws
 * the given route. The map arrives separately through onMapReady, so every map step checks for
 * null.
 */
package com.mivonex.carcamerapro.gps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.AppUtils;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.util.ArrayList;
import java.util.List;

public class RouteTracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback {

    /**
     * Created by the first getLocationAtTime match and moved with setPosition afterwards.
     */
    private Marker marker;
    private MarkerOptions markerOptions;
    protected Activity activity;
    private GoogleApiClient apiClient;
    private Location lastLocation;
    /**
     * Route shown in playback mode; null in live mode.
     */
    private List<Location> locations;
    private LocationRequest locationRequest;
    /**
     * Points of the line; routePolyline is the drawn line on the map, kept in step through
     * setPoints.
     */
    private PolylineOptions routeLine;
    private Polyline routePolyline;
    private GoogleMap map;
    private LocationListener listener;
    private Bitmap markerIcon;
    /**
     * While true, each fix from onLocationChanged is added to recordedLocations and to the drawn
     * line.
     */
    private boolean recording;
    private ArrayList<Location> recordedLocations;

    public interface SettingsCallback {
        void onSettingsResolved();

        void onSettingsFailed();
    }

    /**
     * A null locations list selects live tracking. A non-null list is drawn once the client connects.
     * map stays null until onMapReady runs, because the map is delivered asynchronously.
     */
    public RouteTracker(Activity activity, MapFragment mapFragment, List<Location> locations) {
        this.recording = false;
        this.map = null;
        this.activity = activity;
        mapFragment.getMapAsync(this);
        this.locations = locations;
        // createMarkerIcon reads colours and drawables through activity, so it must run after
        // activity is set.
        this.markerIcon = createMarkerIcon();

    }

    private void clearRecordedLocations() {
        this.recordedLocations = new ArrayList<>();
    }

    private void createLocationRequest() {
        this.locationRequest = new LocationRequest();
        // Equal interval and fastest interval ask for one fix every 5 seconds at high accuracy.
        this.locationRequest.setInterval(5000L);
        this.locationRequest.setFastestInterval(5000L);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private Bitmap createMarkerIcon() {
        int markerColor = ContextCompat.getColor(this.activity, R.color.map_current_location_marker);
        Bitmap sourceBitmap = AppUtils.drawableToBitmap(this.activity, R.drawable.ic_time_to_leave_black_48dp);
        Bitmap tintedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Canvas canvas = new Canvas(tintedBitmap);
        Paint paint = new Paint();
        // SRC_ATOP keeps the source's transparency and paints markerColor over its visible pixels,
        // so the icon shape stays and only its colour changes.
        paint.setColorFilter(new PorterDuffColorFilter(markerColor, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(sourceBitmap, 0.0F, 0.0F, paint);
        return tintedBitmap;
    }

    public void startLocationUpdates() {
        // Does nothing until the client is connected; onConnected reaches updates through the
        // settings check instead.
        if ((this.apiClient != null) && (this.apiClient.isConnected())) {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this);

        }
    }

    public void connectClient() {
        this.apiClient.connect();
    }

    public void requestLocationSettings() {
        // Updates start only after the settings check succeeds and the client is still connected;
        // on failure any running updates are removed.
        AppUtils.checkLocationSettings(this.activity, this.apiClient, this.locationRequest, new SettingsCallback() {
            public void onSettingsResolved() {
                if ((RouteTracker.this.apiClient != null) && RouteTracker.this.apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(RouteTracker.this.apiClient, RouteTracker.this.locationRequest, RouteTracker.this);
                }
            }

            public void onSettingsFailed() {
                RouteTracker.this.stopLocationUpdates();
            }

        });
    }


    public void startRecording() {
        this.recordedLocations = new ArrayList<>();
        this.recording = true;
        // Clearing routeLine starts a new line while routePolyline is kept, so the next fix
        // replaces the drawn points with the new route's single point.
        this.routeLine = null;
    }

    public void disconnectClient() {
        this.apiClient.disconnect();
    }

    public void stopLocationUpdates() {
        if (this.apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
        }
    }

    public void stopRecording() {
        this.recording = false;
    }

    private void appendRouteSegment(Location location) {
        // Each fix adds one point and reapplies colour and width; setPoints then redraws the whole
        // list on the existing polyline.
        if (this.routeLine == null) {
            this.routeLine = new PolylineOptions();
        }
        this.routeLine.add(new LatLng(location.getLatitude(), location.getLongitude()));
        this.routeLine.color(ContextCompat.getColor(this.activity, R.color.map_line_color));
        this.routeLine.width(15.0F);
        if ((this.routePolyline == null) && (this.map != null)) {
            this.routePolyline = this.map.addPolyline(this.routeLine);
        } else if (this.routePolyline != null) {
            this.routePolyline.setPoints(this.routeLine.getPoints());
        }
        // The camera follows lastLocation, which onLocationChanged sets to this same fix just
        // before the call, once the map is ready.
        if (this.map != null) this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), 14.0F), 400, null);
    }

    public synchronized void buildClient() {
        // The client carries only the location API and reports connect, suspend and failure back
        // to this object.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.activity);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        this.apiClient = builder.build();
        createLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reconnected at once, which leads to a new onConnected.
        this.apiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        if (this.locations == null) {
            // A lastLocation already set by an earlier fix is kept, so a reconnect does not move
            // back to the fused provider's last known position.
            if (this.lastLocation == null) {
                this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
            }
            if ((this.map != null) && (this.lastLocation != null)) {
                this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), 14.0F), 400, null);
            }
            requestLocationSettings();
        } else {
            drawRoute(this.locations);
        }
    }


    /**
     * Writes only when timestamp is non-null and at least one fix was recorded. The list is reset on
     * every path, so a repeated call returns null until new fixes arrive.
     */
    public String exportTrack(String timestamp, String speedDigits, boolean notComputed) {
        if ((this.recordedLocations != null) && (timestamp != null) && (this.recordedLocations.size() > 0)) {
            String trackPath = RecordingFiles.writeTrack(this.activity, this.recordedLocations, timestamp, speedDigits, notComputed);
            clearRecordedLocations();
            return trackPath;
        }
        clearRecordedLocations();
        return null;
    }

    public boolean isConnected() {
        return this.apiClient.isConnected();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.lastLocation = location;
        if (this.listener != null) {
            // The outside listener gets every fix, whether or not recording is on.
            this.listener.onLocationChanged(location);
        }

        if (this.recording) {
            // recordedLocations is created by startRecording, which is also what sets recording,
            // so the list exists here.
            this.recordedLocations.add(location);
            appendRouteSegment(this.lastLocation);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // A route drawn while the map was still null is added now.
        if ((this.routeLine != null) && (this.routePolyline == null)) {
            this.routePolyline = this.map.addPolyline(this.routeLine);
        }
    }

    private void drawRoute(List<Location> route) {
        if ((route != null) && (route.size() > 0)) {
            // An existing routeLine is extended rather than replaced, so drawing the route a
            // second time, as after a reconnect, appends the same points again.
            if (this.routeLine == null) {
                this.routeLine = new PolylineOptions();
            }
            for (Location location : route) {
                this.routeLine.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
            this.routeLine.color(ContextCompat.getColor(this.activity, R.color.map_line_color));
            this.routeLine.width(15.0F);
            if ((this.routePolyline == null) && (this.map != null)) {
                this.routePolyline = this.map.addPolyline(this.routeLine);
            } else if (this.routePolyline != null) {
                this.routePolyline.setPoints(this.routeLine.getPoints());
            }
            if (this.map != null) {
                // Playback opens on the first fix of the route at zoom 14 over 400 ms.
                this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(route.get(0).getLatitude(), route.get(0).getLongitude()), 14.0F), 400, null);
            }
        }
    }

    // Places the marker on the last point recorded before the given time and returns the first point at or after it.
    public Location getLocationAtTime(long time) {
        // Assumes locations is in time order, since the walk stops at the first fix with a time
        // at or past the given one. With fixes at 1000, 2000 and 3000: time 2500 puts the marker
        // on 2000 and returns 3000; time 500 uses 1000 for both; time 4000 returns null and leaves
        // the marker where it was.
        if (this.locations != null) {
            Location previousLocation = null;
            for (Location currentLocation : this.locations) {
                if (time > currentLocation.getTime()) {
                    previousLocation = currentLocation;
                } else {
                    if (previousLocation == null) {
                        previousLocation = currentLocation;
                    }
                    // Options are built once, with the position of the first match; later matches
                    // move the existing marker instead.
                    if (this.markerOptions == null) {
                        this.markerOptions = new MarkerOptions();
                        this.markerOptions.position(new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()));
                        this.markerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.markerIcon));
                        this.markerOptions.anchor(0.5F, 0.5F);
                    }
                    // With no map yet no marker is added; a call after the map is ready adds it.
                    if (this.marker == null && this.map != null) {
                        this.marker = this.map.addMarker(this.markerOptions);
                    } else if (this.marker != null) {
                        this.marker.setPosition(new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()));
                    }
                    if (this.map != null) {
                        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()), 14.0F), 400, null);
                    }

                    return currentLocation;
                }
            }
        }
        return null;
    }

    public void setListener(LocationListener locationListener) {
        this.listener = locationListener;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }


}
