/*
 * Calls MainActivity's JavaScript bridge directly, as the page would, and checks what the app does
 * in response: the activity it starts, the markers and polylines on that map, the stop list it
 * derives from a track, the JavaScript it loads back into the WebView, and the dialogs it shows.
 * RecordingWebView and FixedGeocoder replace the platform classes. Both keep static state, so each
 * test clears them before opening a fresh MainActivity.
 */
package com.gartalix.FidelFleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Tracking, stay report, address lookup and housekeeping, with the test playing the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, FixedGeocoder.class})
public class BridgeTest {
    private MainActivity main;
    private MainActivity.JsObject page;

    @Before
    public void open() {
        RecordingWebView.LOADED.clear();
        FixedGeocoder.answer(null);
        main = App.main("demo", "demo123");
        page = App.bridge(main);
    }

    @Test
    public void trackingFollowsTheVehicleOnTheMap() throws Exception {
        // The query sends lon=25.0330 and lat=121.5654, yet the marker's latitude is 25.0330: the
        // app reads lon as latitude, and these assertions pin that mapping.
        page.LocatingGPS("lon=25.0330&lat=121.5654&angle=90&a=Xinyi Rd&d=CAR-001");
        PlayerActivityPB track = App.next(main, PlayerActivityPB.class);

        assertEquals("CAR-001", ((TextView) track.findViewById(R.id.tvPlayTitle)).getText().toString());
        assertEquals(View.GONE, track.findViewById(R.id.llA01).getVisibility());
        assertEquals(View.GONE, track.findViewById(R.id.flmedia).getVisibility());
        // Markers appear asynchronously, so the test polls for up to 3 s before reading them.
        assertTrue(Waits.until(() -> !track.gMap.getMarkers().isEmpty(), 3000));
        MarkerOptions vehicle = track.gMap.getMarkers().get(0);
        assertEquals(25.0330, vehicle.getPosition().latitude, 1e-9);
        assertEquals(121.5654, vehicle.getPosition().longitude, 1e-9);
        assertEquals(R.drawable.a5, vehicle.getIcon().resourceId);

        page.fleetGPS("deviceid=CAR-001&lon=25.0400&lat=121.5700&angle=180&speed=30&addr=Songren Rd&devicename=Truck 1");
        assertTrue(Waits.until(() -> track.gMap.getMarkers().get(0).getPosition().latitude == 25.0400, 4000));
        // A later fix for the same device moves the marker and switches its icon from a5 (angle
        // 90) to a9 (angle 180). The new position becomes the last point of the first polyline.
        assertEquals(R.drawable.a9, track.gMap.getMarkers().get(0).getIcon().resourceId);
        List<?> path = track.gMap.getPolylines().get(0).getPoints();
        assertEquals(25.0400, ((com.google.android.gms.maps.model.LatLng) path.get(path.size() - 1)).latitude, 1e-9);
        assertTrue(path.size() >= 2);
    }

    // Builds one psinfo record with GPS_DATE_TIME as yyyyMMddHHmmss. SPEED is fixed at "0", so
    // only the sentence's speed field, the knots argument, varies between points. The time of day,
    // time.substring(8), fills both the sentence's time and GPS_ADDRESS, so each stop's snippet
    // shows which point it came from.
    private static String point(String time, String knots, double lat, double lng) {
        String gps = "$GPRMC," + time.substring(8) + ".00,A,2503.6000,N,12130.0000,E," + knots + ",90.0,011226,,,A";
        return "{\"VEHICLE_NUMBER\":\"CAR-001\",\"GPS_DATE_TIME\":\"" + time + "\",\"LNG\":\"" + lng
                + "\",\"LAT\":\"" + lat + "\",\"GPS_ADDRESS\":\"Road " + time.substring(8) + "\",\"DEVICE_ID\":\"D1\","
                + "\"GPS\":\"" + gps + "\",\"SPEED\":\"0\"}";
    }

    private static String payload(String... points) {
        return "psinfo=[" + String.join(",", points) + "]";
    }

    @Test
    public void stayReportDrawsTheRouteAndLabelledStops() throws Exception {
        // The gaps here are 60, 240, 180, 180, 180 and 120 s. The 240 s gap is over 180, so 08:01
        // becomes an offline stop of 4 min. The slow run from 08:05 ends when speed rises at
        // 08:16, after 660 s, which is over 600, so 08:05 becomes an idle stop of 11 min.
        page.TraeckList(payload(
                point("20261201080000", "12.0", 25.00, 121.00),
                point("20261201080100", "12.0", 25.01, 121.01),
                point("20261201080500", "2.0", 25.02, 121.02),   // 240 s after the last: offline stop
                point("20261201080800", "2.0", 25.02, 121.02),
                point("20261201081100", "2.0", 25.02, 121.02),
                point("20261201081400", "2.0", 25.02, 121.02),
                point("20261201081600", "12.0", 25.03, 121.03))); // 660 s idle ended
        PlayerActivityPB stay = App.next(main, PlayerActivityPB.class);
        assertEquals("CAR-001", ((TextView) stay.findViewById(R.id.tvPlayTitle)).getText().toString());
        assertTrue(Waits.until(() -> !stay.gMap.getMarkers().isEmpty(), 3000));

        assertEquals(7, stay.gMap.getPolylines().get(0).getPoints().size());
        List<MarkerOptions> markers = stay.gMap.getMarkers();
        // There are four stops (start, offline, idle and end), each drawn as a marker followed by
        // its label marker, hence the even indexes below. The label at index 7 has a rendered
        // bitmap icon.
        assertEquals(8, markers.size()); // each stop and its drawn label
        assertEquals("Point 1-Start 08:00:00", markers.get(0).getTitle());
        assertEquals("Point 2-Offline 08:01:00", markers.get(2).getTitle());
        assertEquals("Stay 4 min / Address:Road 080100", markers.get(2).getSnippet());
        assertEquals("Point 3-Idle 08:05:00", markers.get(4).getTitle());
        assertEquals("Stay 11 min / Address:Road 080500", markers.get(4).getSnippet());
        assertEquals(25.02, markers.get(4).getPosition().latitude, 1e-9);
        assertEquals("Point 4-End 08:16:00", markers.get(6).getTitle());
        assertTrue(markers.get(7).getIcon().bitmap != null);
    }

    // Joins main.stop_Data as TYPE@HHmmss so a whole run can be compared as one string; the types
    // seen are 0 start, 1 offline, 2 idle and 9 end.
    private String types() {
        StringBuilder found = new StringBuilder();
        for (HashMap<String, String> stop : main.stop_Data) found.append(stop.get("TYPE")).append('@').append(stop.get("GPS_DATE_TIME").substring(8)).append(' ');
        return found.toString().trim();
    }

    @Test
    public void stopRules() {
        // a gap of exactly 180 s is no stop; a longer one is, at the point before it
        page.TraeckList(payload(point("20261201080000", "12.0", 25, 121), point("20261201080300", "12.0", 25, 121),
                point("20261201080601", "12.0", 25, 121)));
        // The gaps are 180 s (08:00 to 08:03) and 181 s (08:03 to 08:06:01); only the second is
        // over the limit, so 08:03 is marked 1.
        assertEquals("0@080000 1@080300 9@080601", types());

        // an idle spell of 600 s or less is no stop
        page.TraeckList(payload(point("20261201080000", "2.0", 25, 121), point("20261201080300", "2.0", 25, 121),
                point("20261201080600", "2.0", 25, 121), point("20261201080900", "2.0", 25, 121), point("20261201081000", "12.0", 25, 121)));
        // No gap exceeds 180 s, and the slow run from 08:00 to 08:10 lasts exactly 600 s, so only
        // the start and end remain.
        assertEquals("0@080000 9@081000", types());

        // 10-19 km/h neither opens nor closes a spell: it opens at 08:02 and closes only at 20 km/h
        page.TraeckList(payload(point("20261201080000", "12.0", 25, 121), point("20261201080100", "8.0", 25, 121),
                point("20261201080200", "2.0", 25, 121), point("20261201080500", "8.0", 25, 121),
                point("20261201080800", "8.0", 25, 121), point("20261201081100", "8.0", 25, 121),
                point("20261201081300", "12.0", 25, 121)));
        // The spell opens at 2.0 knots at 08:02 and stays open through the 8.0 points. At 12.0 it
        // closes at 08:13, after 660 s, so 08:02 becomes idle stop 2.
        assertEquals("0@080000 2@080200 9@081300", types());

        // without "psinfo=" nothing is read and nothing opens
        shadowOf(main).clearNextStartedActivities();
        // Starts queued by the earlier calls were cleared first, so the null check below sees only
        // this call.
        page.TraeckList("[" + point("20261201080000", "12.0", 25, 121) + "]");
        // The stops from the previous call must be gone as well.
        assertEquals("", types());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void addressLookupAnswersThePageOnlyWhenFound() throws Exception {
        // With no address found, the only WebView load is the one recorded since the activity
        // opened, so nothing is sent back to the page.
        page.fleetGetAddress("deviceid=CAR-001&lon=121.5654&lat=25.0330");
        Waits.run(200);
        assertEquals(1, RecordingWebView.LOADED.size());

        FixedGeocoder.answer("No. 7, Xinyi Rd, Taipei");
        page.fleetGetAddress("deviceid=CAR-001&lon=121.5654&lat=25.0330");
        Waits.run(200);
        // The answer is sent as setWebAddress(device, address, "lat,lon"), the reverse of the
        // query's lon-then-lat order.
        assertEquals("javascript:setWebAddress('CAR-001','No. 7, Xinyi Rd, Taipei','25.0330,121.5654');",
                shadowOf((WebView) main.findViewById(R.id.mobiView)).getLastLoadedUrl());
    }

    // Casts to AlertDialog; ProgressDialog extends AlertDialog, so spinners can be read the same
    // way.
    private String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return shadowOf((android.app.AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void housekeepingDialogs() throws Exception {
        // "L" leaves a progress dialog reading alert_msg07, and "P" then leaves the latest dialog
        // reading alert_msg09.
        page.fleetLoading("L");
        Waits.run(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertEquals(main.getString(R.string.alert_msg07), latestDialogMessage());
        page.fleetLoading("P");
        Waits.run(100);
        assertEquals(main.getString(R.string.alert_msg09), latestDialogMessage());

        // the page calls in on the WebView's bridge thread, which is not the UI thread
        Thread bridge = new Thread(page::fleetTimeout);
        bridge.start();
        // join() makes sure the bridge call has returned before the main looper runs what it
        // posted.
        bridge.join();
        Waits.run(100);
        assertEquals(main.getString(R.string.alert_msg06), latestDialogMessage());
        bridge = new Thread(() -> page.toast("Vehicle is offline"));
        bridge.start();
        bridge.join();
        Waits.run(100);
        assertEquals("Vehicle is offline", latestDialogMessage());
    }

    @Test
    public void exitPromptComesOnlyWhenAPageCounterIsUsedUp() throws Exception {
        String exit = main.getString(R.string.alert_msg05);
        // One call to each page-opening method shows only the start's spinner; the second
        // fleetPlaybackQuery below uses up its counter and brings the exit prompt.
        page.fleetLive("t=CAR-001&chcount=1&u=127.0.0.1:9000");
        page.fleetLiveList();
        page.fleetTrackList();
        page.fleetTrackQuery();
        page.fleetPlaybackList();
        page.fleetPlaybackQuery();
        Waits.run(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog); // only the start's spinner

        page.fleetPlaybackQuery();
        Waits.run(100);
        assertEquals(exit, latestDialogMessage());
        // The negative button is the one that exits: clicking it finishes MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.run(100);
        assertTrue(main.isFinishing());
    }
}
