/*
 * Plays recordings from a FleetCloudServer on a free port, opened through the page bridge. Each
 * test opens MainActivity, saves an account in ACCDATA, and calls fleetPlayback with a query
 * naming the device, channel paths and channel count. It then takes the PlayerActivityPB this
 * starts. loaded waits for each CustomVideoView to get its URL and fixes its length at 10 s, which
 * every seek and GPS percentage below relies on. seekMain imitates a media controller seek.
 * Download tests compare the files saved under DCIM/Camera with the server's own files in
 * DATA_DIR/rec, or wait for the failure toast.
 */
package com.gartalix.FidelFleet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import standin.FleetCloudServer;

/** Playback of recordings from the fleet server stand-in, opened through the page bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, FixedGeocoder.class})
public class PlaybackTest {
    // The name's fields are joined by "__!!@@__". Downloads are saved as
    // CAR-001-CH1_20261201_083000.mp4, so the device-channel, date and time fields go into the
    // saved name.
    static final String CH1 = "CAR-001-CH1__!!@@__1__!!@@__N__!!@@__083000__!!@@__20261201__!!@@__0";
    static final String CH2 = "CAR-001-CH2__!!@@__2__!!@@__N__!!@@__083000__!!@@__20261201__!!@@__0";
    private FleetCloudServer server;
    private MainActivity main;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port. USE_DOMAIN is then built from the port actually
        // bound.
        server = new FleetCloudServer(0);
        Util.USE_DOMAIN = "http://" + server.address();
        Util.WEB_SESSIONID = "";
        main = App.main("demo", "demo123");
        // Added after MainActivity is open; only the server needs to know this account before
        // playback starts.
        server.data.getJSONObject("accounts").put("fleet&co", "p&ss=w+rd%1");
    }

    @After
    public void stop() {
        server.stop();
    }

    private PlayerActivityPB play(String account, String password, String files) {
        // commit writes synchronously, so the player finds ACC and PWD as soon as it starts. With
        // both empty, no video gets a URL (see the last test).
        main.getSharedPreferences("ACCDATA", 0).edit().putString("ACC", account).putString("PWD", password).commit();
        // d names the device, u and u2 give the two channels' paths, and ch gives the channel
        // count. u2 is left empty when one channel plays.
        App.bridge(main).fleetPlayback("d=CAR-001&" + files + "&g=");
        // App.next returns the PlayerActivityPB that the bridge call started from main.
        return App.next(main, PlayerActivityPB.class);
    }

    private PlayerActivityPB playBoth() throws Exception {
        PlayerActivityPB pb = play("fleet&co", "p&ss=w+rd%1", "u=/pb/" + CH1 + ".mp4&u2=/pb/" + CH2 + ".mp4&ch=2");
        loaded(pb, R.id.vv01);
        loaded(pb, R.id.vv02);
        return pb;
    }

    /** DCIM/Camera on the phone's storage, whose DCIM folder a phone always has. */
    private static File camera() {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs returns false when the folder already exists, so isDirectory covers a second
        // call.
        assertTrue(camera.getParentFile().mkdirs() || camera.getParentFile().isDirectory());
        return camera;
    }

    /** Waits until the view has its recording, which the phone's player then reports 10 s long. */
    private static void loaded(PlayerActivityPB pb, int id) throws Exception {
        assertTrue(Waits.until(() -> video(pb, id).getVideoURIString() != null, 8000));
        // The shadow view has no media to measure, so its length is set by hand. With 10000 ms, a
        // seek to 4000 is 40 %.
        video(pb, id).setDuration(10000);
    }

    /** The main view's player reports a seek, as the media controller makes it. */
    private static void seekMain(PlayerActivityPB pb, int millis) throws Exception {
        String url = video(pb, R.id.vv01).getVideoURIString();
        // A shadow MediaPlayer can only prepare a data source that has media info. It is given the
        // same 10 s length as loaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        // The player goes to the view's OnPreparedListener, so whatever the activity sets up on a
        // prepared player is set up on this one.
        video(pb, R.id.vv01).getOnPreparedListener().onPrepared(player);
        ((CustomVideoView) pb.findViewById(R.id.vv01)).seekTo(millis);
        // The player's own seek then fires the callbacks the activity registered. The 100 ms idle
        // lets them run on the main looper.
        player.seekTo(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ShadowVideoView video(PlayerActivityPB pb, int id) {
        return Shadow.extract(pb.findViewById(id));
    }

    @Test
    public void recordingsPlayInStepWithTheMainView() throws Exception {
        PlayerActivityPB pb = playBoth();
        CustomVideoView vv01 = pb.findViewById(R.id.vv01);

        // The views do not play the /pb/ paths from the query. Each gets the server's /media/rec/
        // URL for that recording.
        assertEquals("http://" + server.address() + "/media/rec/" + CH1 + ".mp4", video(pb, R.id.vv01).getVideoURIString());
        assertEquals("http://" + server.address() + "/media/rec/" + CH2 + ".mp4", video(pb, R.id.vv02).getVideoURIString());
        // Channel 1 is the main view, and flmedia holds just that one view.
        assertEquals(1, pb.MainVideoView);
        assertEquals(1, ((android.view.ViewGroup) pb.findViewById(R.id.flmedia)).getChildCount());

        // Pausing or starting the main view carries over to the second view.
        vv01.pause();
        assertEquals(ShadowVideoView.PAUSE, video(pb, R.id.vv02).getCurrentVideoState());
        vv01.start();
        assertEquals(ShadowVideoView.START, video(pb, R.id.vv02).getCurrentVideoState());
    }

    @Test
    public void mapMarkerFollowsTheGpsTrackAndASeekSyncsAndRestartsThePath() throws Exception {
        PlayerActivityPB pb = playBoth();
        CustomVideoView vv01 = pb.findViewById(R.id.vv01);
        CustomVideoView vv02 = pb.findViewById(R.id.vv02);
        // The second view gets a different length from the main one, so a synced seek must map by
        // fraction, not by milliseconds.
        video(pb, R.id.vv02).setDuration(20000);

        vv01.seekTo(4000); // 40 %: entries at 0 and 30 % are reached, one per 3 s tick
        // Seven seconds covers two 3 s ticks, at 3 s and 6 s, enough to reach the 30 % entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        MarkerOptions vehicle = pb.gMap.getMarkers().get(0);
        assertEquals(25.065, vehicle.getPosition().latitude, 1e-4);   // 2503.9000 N
        assertEquals(121.5, vehicle.getPosition().longitude, 1e-4);   // 12130.0000 E
        assertEquals(R.drawable.a3, vehicle.getIcon().resourceId);    // 45 degrees
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // 60 % not reached yet
        assertEquals(25.065, pb.gMap.getMarkers().get(0).getPosition().latitude, 1e-4);

        // 7500 of the 10 s is 75 %. The second view must land on the same fraction of its 20 s:
        // 0.75 × 20000 = 15000.
        seekMain(pb, 7500); // 75 %

        assertEquals(15000, vv02.getCurrentPosition());
        // The seek removes the vehicle marker until the next tick places it again.
        assertTrue(pb.gMap.getMarkers().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pb.gMap.getPolylines().get(0).getPoints().size()); // the path starts anew
        vv01.seekTo(9000); // the next entry after the seek is the one at 90 %
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(121.51, pb.gMap.getMarkers().get(0).getPosition().longitude, 1e-4);
        // After the restart, the path grows by one point per tick: one after the seek, two after
        // this tick.
        assertEquals(2, pb.gMap.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void downloadSavesBothRecordingsUnderDcim() throws Exception {
        PlayerActivityPB pb = playBoth();
        File camera = camera();

        pb.findViewById(R.id.btnDownload).performClick();
        // Item 0 of the download choice is All, item 1 is Channel 1 only.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // All
        String done = pb.getString(R.string.alert_msg11);
        assertTrue(Waits.until(() -> done.equals(ShadowToast.getTextOfLatestToast()), 8000));

        // DATA_DIR/rec holds the files the server sends, so a byte-for-byte match shows nothing
        // was lost or altered on the way.
        File rec = new File(FleetCloudServer.DATA_DIR, "rec");
        assertArrayEquals(Files.readAllBytes(new File(rec, CH1 + ".mp4").toPath()),
                Files.readAllBytes(new File(camera, "CAR-001-CH1_20261201_083000.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(rec, CH2 + ".mp4").toPath()),
                Files.readAllBytes(new File(camera, "CAR-001-CH2_20261201_083000.mp4").toPath()));
    }

    @Test
    public void seekingARecordingWithoutGpsDataKeepsPlaying() throws Exception {
        // An empty gps array for CH1's server entry leaves the track with no entries at all.
        server.data.getJSONObject("recordings").getJSONObject(CH1 + ".h264").put("gps", new JSONArray());
        PlayerActivityPB pb = play("demo", "demo123", "u=/pb/" + CH1 + ".mp4&ch=1&u2=");
        loaded(pb, R.id.vv01);

        seekMain(pb, 5000);
        // Four seconds covers at least one 3 s tick, which must cope with the empty track without
        // ending the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(pb.isFinishing());
        assertTrue(pb.gMap.getMarkers().isEmpty());
    }

    @Test
    public void downloadAllSavesTheOtherChannelsWhenTheFirstHasNoVideo() throws Exception {
        // Only vv02 is waited for. All must still save the second channel when the first one
        // yields nothing.
        PlayerActivityPB pb = play("demo", "demo123", "u=/pb/CAR-404-CH1.mp4&u2=/pb/" + CH2 + ".mp4&ch=2");
        loaded(pb, R.id.vv02);
        File saved = new File(camera(), "CAR-001-CH2_20261201_083000.mp4");

        pb.findViewById(R.id.btnDownload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // All
        String done = pb.getString(R.string.alert_msg11);
        assertTrue(Waits.until(() -> done.equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(saved.length() > 0);
    }

    @Test
    public void aDownloadCutOffPartWayIsReportedAndNotKept() throws Exception {
        // A one-off local server with a backlog of 4, bound to a free loopback port.
        ServerSocket cutOff = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> { // answers the first kilobyte of a chunked body, then the link drops
            try (Socket client = cutOff.accept()) {
                client.getInputStream().read(new byte[4096]);
                OutputStream out = client.getOutputStream();
                // The chunk size 400 is hexadecimal, 1024 bytes, followed by those 1024 bytes.
                // Closing the socket without the final zero-size chunk ends the body early.
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(new byte[1024]);
                out.flush();
            } catch (Exception ignored) {
                // the test has ended
            }
        }).start();
        // Points CH1's url in the server data at the cut-off socket, so the download of channel 1
        // is served from there.
        server.data.getJSONObject("recordings").getJSONObject(CH1 + ".h264")
                .put("url", "http://127.0.0.1:" + cutOff.getLocalPort() + "/rec/" + CH1 + ".mp4");
        PlayerActivityPB pb = play("demo", "demo123", "u=/pb/" + CH1 + ".mp4&ch=1&u2=");
        loaded(pb, R.id.vv01);
        File camera = camera();

        pb.findViewById(R.id.btnDownload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Channel 1
        String failed = pb.getString(R.string.alert_msg12);
        assertTrue(Waits.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 8000));
        // The partly written file must not be left in DCIM/Camera.
        assertFalse(new File(camera, "CAR-001-CH1_20261201_083000.mp4").exists());
        cutOff.close();
    }

    @Test
    public void downloadRefusesANameWithoutMp4() throws Exception {
        PlayerActivityPB pb = play("demo", "demo123", "u=/pb/CAR-009-CH1.mp4&ch=1&u2=");
        loaded(pb, R.id.vv01);

        pb.findViewById(R.id.btnDownload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Channel 1
        String refused = pb.getString(R.string.alert_msg12);
        // Choosing Channel 1 for this recording ends in the failure toast alert_msg12.
        assertTrue(Waits.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 8000));

        // Clears the first toast, so the next wait can only succeed on a toast raised by the All
        // choice.
        ShadowToast.reset();
        pb.findViewById(R.id.btnDownload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // All
        assertTrue(Waits.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void withoutARememberedAccountNoVideoGetsAUrl() throws Exception {
        PlayerActivityPB pb = play("", "", "u=/pb/" + CH1 + ".mp4&u2=/pb/" + CH2 + ".mp4&ch=2");
        // Two seconds gives the player time to ask for URLs; neither view may get one without a
        // saved account.
        Waits.run(2000);
        assertNull(video(pb, R.id.vv01).getVideoURIString());
        assertNull(video(pb, R.id.vv02).getVideoURIString());
    }
}
