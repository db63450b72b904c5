package com.gartalix.FidelFleet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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
    static final String CH1 = "CAR-001-CH1__!!@@__1__!!@@__N__!!@@__083000__!!@@__20261201__!!@@__0";
    static final String CH2 = "CAR-001-CH2__!!@@__2__!!@@__N__!!@@__083000__!!@@__20261201__!!@@__0";
    private FleetCloudServer server;
    private MainActivity main;

    @Before
    public void open() throws Exception {
        server = new FleetCloudServer(0);
        Util.USE_DOMAIN = "http://" + server.address();
        Util.WEB_SESSIONID = "";
        main = App.main("demo", "demo123");
    }

    @After
    public void stop() {
        server.stop();
    }

    private PlayerActivityPB play(String account, String password, String files) {
        main.getSharedPreferences("ACCDATA", 0).edit().putString("ACC", account).putString("PWD", password).commit();
        App.bridge(main).fleetPlayback("d=CAR-001&" + files + "&g=");
        return App.next(main, PlayerActivityPB.class);
    }

    private PlayerActivityPB playBoth() throws Exception {
        PlayerActivityPB pb = play("demo", "demo123", "u=/pb/" + CH1 + ".mp4&u2=/pb/" + CH2 + ".mp4&ch=2");
        assertTrue(Waits.until(() -> video(pb, R.id.vv02).getVideoURIString() != null, 8000));
        return pb;
    }

    private static ShadowVideoView video(PlayerActivityPB pb, int id) {
        return Shadow.extract(pb.findViewById(id));
    }

    @Test
    public void recordingsPlayInStepWithTheMainView() throws Exception {
        PlayerActivityPB pb = playBoth();
        CustomVideoView vv01 = pb.findViewById(R.id.vv01);

        assertEquals("http://" + server.address() + "/media/rec/" + CH1 + ".mp4", video(pb, R.id.vv01).getVideoURIString());
        assertEquals("http://" + server.address() + "/media/rec/" + CH2 + ".mp4", video(pb, R.id.vv02).getVideoURIString());
        assertEquals(1, pb.MainVideoView);
        assertEquals(1, ((android.view.ViewGroup) pb.findViewById(R.id.flmedia)).getChildCount());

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
        video(pb, R.id.vv01).setDuration(10000);
        video(pb, R.id.vv02).setDuration(20000);

        vv01.seekTo(4000); // 40 %: entries at 0 and 30 % are reached, one per 3 s tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        MarkerOptions vehicle = pb.gMap.getMarkers().get(0);
        assertEquals(25.065, vehicle.getPosition().latitude, 1e-4);   // 2503.9000 N
        assertEquals(121.5, vehicle.getPosition().longitude, 1e-4);   // 12130.0000 E
        assertEquals(R.drawable.a3, vehicle.getIcon().resourceId);    // 45 degrees
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // 60 % not reached yet
        assertEquals(25.065, pb.gMap.getMarkers().get(0).getPosition().latitude, 1e-4);

        // the main view's player reports a seek to 75 %
        String url = video(pb, R.id.vv01).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        video(pb, R.id.vv01).getOnPreparedListener().onPrepared(player);
        vv01.seekTo(7500);
        player.seekTo(7500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(15000, vv02.getCurrentPosition());
        assertTrue(pb.gMap.getMarkers().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pb.gMap.getPolylines().get(0).getPoints().size()); // the path starts anew
        vv01.seekTo(9000); // the next entry after the seek is the one at 90 %
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(121.51, pb.gMap.getMarkers().get(0).getPosition().longitude, 1e-4);
        assertEquals(2, pb.gMap.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void downloadSavesBothRecordingsUnderDcim() throws Exception {
        PlayerActivityPB pb = playBoth();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        assertTrue(camera.getParentFile().mkdirs() || camera.getParentFile().isDirectory());

        pb.findViewById(R.id.btnDownload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // All
        String done = pb.getString(R.string.alert_msg11);
        assertTrue(Waits.until(() -> done.equals(ShadowToast.getTextOfLatestToast()), 8000));

        File rec = new File(FleetCloudServer.DATA_DIR, "rec");
        assertArrayEquals(Files.readAllBytes(new File(rec, CH1 + ".mp4").toPath()),
                Files.readAllBytes(new File(camera, "CAR-001-CH1_20261201_083000.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(rec, CH2 + ".mp4").toPath()),
                Files.readAllBytes(new File(camera, "CAR-001-CH2_20261201_083000.mp4").toPath()));
    }

    @Test
    public void downloadRefusesANameWithoutMp4() throws Exception {
        PlayerActivityPB pb = play("demo", "demo123", "u=/pb/CAR-009-CH1.mp4&ch=1&u2=");
        assertTrue(Waits.until(() -> video(pb, R.id.vv01).getVideoURIString() != null, 8000));

        pb.findViewById(R.id.btnDownload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Channel 1
        String refused = pb.getString(R.string.alert_msg12);
        assertTrue(Waits.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void withoutARememberedAccountNoVideoGetsAUrl() throws Exception {
        PlayerActivityPB pb = play("", "", "u=/pb/" + CH1 + ".mp4&u2=/pb/" + CH2 + ".mp4&ch=2");
        Waits.run(2000);
        assertNull(video(pb, R.id.vv01).getVideoURIString());
        assertNull(video(pb, R.id.vv02).getVideoURIString());
    }
}
