// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), a renderer that needs the Play services app.
// Nothing is drawn: the map keeps its lines, markers and camera target so they can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;

    GoogleMap() {
    }

    public Polyline addPolyline(PolylineOptions options) {
        // Only the points are kept, and the real map also uses the other options to draw.
        Polyline polyline = new Polyline(options.getPoints());
        polylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position is kept here, and the icon and title are not.
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** Moves the camera at once; the duration and callback are not used. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
    }

    /** Null until the camera was first moved. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The stand-in's read-back: the lines added so far. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** The stand-in's read-back: the markers added so far. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Type of animateCamera's callback; the stand-in never calls one. */
    public interface CancelableCallback {
    }
}
