/*
 * Robolectric tests of the map for a paying user, in which each option of the overlay's map button
 * sets the size of the map panel and the scale and shift of the camera preview, and GPS fixes are
 * drawn as routes into the map. chooseMapOption opens the two option rows, finds an option by its
 * caption and big text, clicks it and lets its animation run out. The route tests capture the
 * GoogleMap from the map fragment and compare its polylines with the delivered fixes as lists of
 * "lat,lon" strings.
 */
package com.mivonex.carcamerapro;

import static com.mivonex.carcamerapro.MainScreenSupport.bigText;
import static com.mivonex.carcamerapro.MainScreenSupport.caption;
import static com.mivonex.carcamerapro.MainScreenSupport.click;
import static com.mivonex.carcamerapro.MainScreenSupport.deliver;
import static com.mivonex.carcamerapro.MainScreenSupport.fix;
import static com.mivonex.carcamerapro.MainScreenSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.gps.RouteTracker;
import com.mivonex.carcamerapro.recordHistory.TestRecordings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the map modes of the overlay's map button and the route drawn into the map, for a paying user. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Short name for MATCH_PARENT, so the table rows stay readable.
     */
    private static final int M = ViewGroup.LayoutParams.MATCH_PARENT;

    @After
    public void tearDown() {
        MainScreenSupport.closeApp();
    }

    @Test
    public void eachMapModeSizesTheMapPanelAndThePreview() {
        CarCameraActivity activity = MainScreenSupport.startPaidApp().get();
        PreviewService service = activity.previewService;
        View overlay = service.userInterface.overlayView;
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        // The map sizes in the table are derived from the size of the activity's display.
        int w = screen.widthPixels;
        int h = screen.heightPixels;
        View map = overlay.findViewById(R.id.mapFragmentLayout);
        View preview = overlay.findViewById(R.id.camera_preview_floating);
        // Preview shifts are computed with integer division of this laid-out width, so it must be
        // positive for the checks to mean anything.
        int pw = preview.getWidth();
        assertTrue(pw > 0);

        // label, map width, map height, preview scale, preview shift in whole pixels (flush left beside the map)
        Object[][] modes = {
                {"Resize 1/3", w / 3, M, 2f / 3, (float) -(pw / 3 * 2 - pw / 2)},
                {"On top 1/6", (int) (w / 2.4495f), (int) (h / 2.4495f), 1f, 0f},
                {"On top 1/4", w / 2, h / 2, 1f, 0f},
                {"On top 1/3", w / 3, M, 1f, 0f},
                {"On top 1/2", w / 2, M, 1f, 0f},
                {"On top 2/3", w / 3 * 2, M, 1f, 0f},
                {"Map only null", M, M, 1f, 0f},
                {"Resize 1/2", w / 2, M, 0.5f, (float) -(pw / 2 - pw / 4)},
                {"Resize 2/3", w / 3 * 2, M, 1f / 3, (float) -(pw / 3)},
        };
        // Modes are applied in table order without a reset in between. For pw = 900, Resize 1/3
        // gives scale 2/3 and shift -(600 - 450) = -150, Resize 1/2 gives -(450 - 225) = -225, and
        // Resize 2/3 gives -300. With an odd width, each division rounds down before the
        // subtraction.
        for (Object[] mode : modes) {
            chooseMapOption(service, (String) mode[0]);
            assertEquals(mode[0] + " shows the map", View.VISIBLE, map.getVisibility());
            assertEquals(mode[0] + " map width", mode[1], map.getLayoutParams().width);
            assertEquals(mode[0] + " map height", mode[2], map.getLayoutParams().height);
            assertEquals(mode[0] + " preview scale", (float) mode[3], preview.getScaleX(), 1e-4);
            assertEquals(mode[0] + " preview scale", (float) mode[3], preview.getScaleY(), 1e-4);
            assertEquals(mode[0] + " preview shift", (float) mode[4], preview.getTranslationX(), 1e-3);
        }
        chooseMapOption(service, "Map Off");
        assertEquals(View.GONE, map.getVisibility());
        // After Map Off the panel is GONE and the preview returns to full scale with no shift, and
        // the mode field reads 10.
        assertEquals(10, service.mapMode);
        assertEquals(1f, preview.getScaleX(), 0);
        assertEquals(0f, preview.getTranslationX(), 0);
    }

    /** Map button, then the option whose two lines read as the label; its animation runs out. */
    private static void chooseMapOption(PreviewService service, String label) {
        click(view(service, R.id.buttonEnableMap));
        List<View> options = new ArrayList<>();
        // Both option rows must be visible once the map button is clicked, and their children are
        // searched together.
        for (int layout : new int[]{R.id.mapOptionsTopLayout, R.id.mapOptionsBottomLayout}) {
            ViewGroup row = service.userInterface.overlayView.findViewById(layout);
            assertEquals(View.VISIBLE, row.getVisibility());
            for (int i = 0; i < row.getChildCount(); i++) options.add(row.getChildAt(i));
        }
        for (View option : options) {
            // The label is the caption and the big text joined by a space, so an option with no
            // big text matches "... null", as in "Map only null".
            if (label.equals(caption(option) + " " + bigText(option))) {
                option.performClick();
                // Moves the main looper on by 1 s, so the option's animation has finished before
                // any size or scale is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError("no map option " + label);
    }

    @Test
    public void theRouteOfEachRecordingIsDrawnIntoTheMap() {
        PreviewService service = MainScreenSupport.startPaidApp().get().previewService;
        GoogleMap[] map = new GoogleMap[1];
        // The lambda cannot assign a local variable, so the map is captured into a one-element
        // array. Idling delivers the callback.
        service.userInterface.mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        AppRunner.idle();
        chooseMapOption(service, "On top 1/4");
        click(view(service, R.id.buttonEnableGps));

        click(view(service, R.id.shutter_button));
        Location a = fix(0, 48.1, 11.5, 10f, 0f, 500, 5f);
        // The fixes are 5 s apart, so the second one passes the app's 5 s update interval and is
        // added to the route.
        Location b = fix(5, 48.2, 11.6, 10f, 0f, 500, 5f);
        deliver(a);
        deliver(b);
        // One recording draws one polyline through a and b, and the map camera moves to the latest
        // fix, b.
        assertEquals(1, map[0].getPolylines().size());
        assertEquals(points(a, b), points(map[0].getPolylines().get(0).getPoints()));
        assertEquals(points(b), points(Arrays.asList(map[0].getCameraPosition().target)));
        MainScreenSupport.stopRecording(service);

        // The next recording's line starts anew, without the previous route.
        click(view(service, R.id.shutter_button));
        Location c = fix(10, 48.3, 11.7, 10f, 0f, 500, 5f);
        deliver(c);
        // The first polyline now holds only c, so a new recording replaces the previous route
        // instead of extending it.
        assertEquals(points(c), points(map[0].getPolylines().get(0).getPoints()));
        MainScreenSupport.stopRecording(service);
    }

    @Test
    public void routesThatComeBeforeTheMapAreDrawnOnceItIsReady() {
        CarCameraActivity activity = MainScreenSupport.startPaidApp().get();
        MapFragment mapFragment = activity.previewService.userInterface.mapFragment;
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        AppRunner.idle();
        // Lines already in the map are counted first, so the check counts only the two new routes.
        int lines = map[0].getPolylines().size();

        // A recording's first fix, and a stored route whose client connects, before the map is handed over.
        RouteTracker live = new RouteTracker(activity, mapFragment, null);
        live.startRecording();
        Location a = fix(0, 48.1, 11.5, 10f, 0f, 500, 5f);
        live.onLocationChanged(a);
        List<Location> stored = TestRecordings.fixes(System.currentTimeMillis(), 3);
        RouteTracker route = new RouteTracker(activity, mapFragment, stored);
        route.onConnected(null);
        AppRunner.idle();

        // Both routes are drawn after the map is ready, in the order they came in: the live line
        // first, then the stored one.
        assertEquals(lines + 2, map[0].getPolylines().size());
        assertEquals(points(a), points(map[0].getPolylines().get(lines).getPoints()));
        assertEquals(points(stored.toArray(new Location[0])), points(map[0].getPolylines().get(lines + 1).getPoints()));
    }

    /**
     * Location and LatLng hold the same coordinates in different types, so both are turned into
     * "lat,lon" strings that list equality can compare.
     */
    private static List<String> points(Location... fixes) {
        List<String> points = new ArrayList<>();
        for (Location fix : fixes) points.add(fix.getLatitude() + "," + fix.getLongitude());
        return points;
    }

    private static List<String> points(List<LatLng> latLngs) {
        List<String> points = new ArrayList<>();
        for (LatLng latLng : latLngs) points.add(latLng.latitude + "," + latLng.longitude);
        return points;
    }
}
