/*
 * Tests live monitoring end to end. Each test logs in to FleetCloudServer, opens MainActivity,
 * asks the bridge for one vehicle's live view and builds PlayerActivityLive from the intent that
 * call started. DvrStreamServer serves the streams over real sockets for FFmpeg to decode,
 * RecordingAudioTrack collects what is played, and ShadowVideoView records HLS playback. Tests
 * that decode are skipped when FFmpeg's natives do not load, and teardown closes the live activity
 * and both servers.
 */
package com.gartalix.FidelFleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadow.api.Shadow;

import standin.DvrStreamServer;
import standin.FleetCloudServer;

/** Live monitoring through the page bridge, with the fleet server and DVR stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, FixedGeocoder.class, RecordingAudioTrack.class, RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LiveTest {
    private FleetCloudServer fleet;
    private DvrStreamServer dvr;
    private MainActivity main;
    private ActivityController<PlayerActivityLive> live;

    @Before
    public void open() throws Exception {
        // Port 0 takes any free port, and Util.USE_DOMAIN then points the app at it.
        fleet = new FleetCloudServer(0);
        dvr = new DvrStreamServer(fleet);
        Util.USE_DOMAIN = "http://" + fleet.address();
        // Clearing the session first means the login post sends no cookie; the session id from its
        // answer is then kept in Util.WEB_SESSIONID for the app's later requests.
        Util.WEB_SESSIONID = "";
        new webConnect().doPost(Util.USE_DOMAIN + Util.FLEET_DOMAIN01, "acc=demo&pwd=demo123", null, null);
        main = App.main("demo", "demo123");
        // Cleared after login and setup, so each test counts only the samples it causes.
        RecordingAudioTrack.SAMPLES.clear();
    }

    @After
    public void close() throws Exception {
        // Tests that already tore the activity down set live to null, so it is not torn down
        // twice.
        if (live != null) live.pause().stop().destroy();
        dvr.stop();
        fleet.stop();
    }

    private LiveFragment4 watch(String vehicle) {
        // Asks for two channels; the fragment is then looked up under the empty tag.
        App.bridge(main).fleetLive("t=" + vehicle + "&chcount=2&u=&u2=");
        live = Robolectric.buildActivity(PlayerActivityLive.class, shadowOf(main).getNextStartedActivity()).setup();
        return (LiveFragment4) live.get().getSupportFragmentManager().findFragmentByTag("");
    }

    private static void assumeFfmpeg() {
        try {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.javacpp.avcodec.class);
        } catch (Throwable missing) {
            // Assume turns a missing native library into a skipped test rather than a failure.
            Assume.assumeNoException("FFmpeg's natives are built for x86_64 only", missing);
        }
    }

    // Returns the shown bitmap, or null while the ImageView holds no BitmapDrawable, as before its
    // first decoded picture.
    private static Bitmap shown(LiveFragment4 fragment, int id) {
        ImageView view = fragment.getView().findViewById(id);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    // Scans every thread in the JVM for a GetVideoThread or keepAliveThread that is still running.
    private static boolean decoderThreadsAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ((thread instanceof GetVideoThread || thread instanceof keepAliveThread) && thread.isAlive()) return true;
        }
        return false;
    }

    @Test
    public void windowsShowTheDecodedStreamsUntilTheScreenIsLeft() throws Exception {
        assumeFfmpeg();
        LiveFragment4 fragment = watch("CAR-001");
        assertTrue(Waits.until(() -> shown(fragment, R.id.iv01) != null && shown(fragment, R.id.iv02) != null, 10000));

        // The decoded pictures are 320×240.
        assertEquals(320, shown(fragment, R.id.iv01).getWidth());
        assertEquals(240, shown(fragment, R.id.iv02).getHeight());
        // Each window's connecting text must be cleared once its pictures arrive.
        assertTrue(Waits.until(() -> ((TextView) fragment.getView().findViewById(R.id.tvConnect01)).getText().length() == 0
                && ((TextView) fragment.getView().findViewById(R.id.tvConnect02)).getText().length() == 0, 3000));

        live.pause().stop().destroy();
        live = null;
        // Leaving the screen must end every decoder and keep-alive thread within 8 s.
        assertTrue(Waits.until(() -> !decoderThreadsAlive(), 8000));
    }

    @Test
    public void anAddressHandledWhilePausedStartsItsWindowOnResume() throws Exception {
        assumeFfmpeg();
        LiveFragment4 fragment = watch("CAR-001");
        Thread.sleep(1500); // the keep-alive answers wait in the queue ...
        live.pause();       // ... and are handled after onPause
        Waits.run(300);
        live.resume();
        ((ImageView) fragment.getView().findViewById(R.id.iv01)).setImageDrawable(null);
        // iv01 was cleared just after resume, so a picture here was drawn after it; this shows the
        // address handled during the pause started its window.
        assertTrue(Waits.until(() -> shown(fragment, R.id.iv01) != null, 10000));
    }

    // Sends data as two flushed writes 20 ms apart, split at the given byte; with TCP_NODELAY on
    // the socket, they leave as separate segments.
    private static void inTwo(OutputStream out, byte[] data, int at) throws Exception {
        out.write(data, 0, at);
        out.flush();
        Thread.sleep(20);
        out.write(data, at, data.length - at);
        out.flush();
    }

    /**
     * Relays the DVR stand-in's streams the way a slower link and another DVR deliver them: each
     * header split into two TCP segments, and the first picture's parameter sets in a packet of
     * their own, held back until the test lets the picture follow.
     */
    private String relay(CountDownLatch setsSent, CountDownLatch pictureMayFollow) throws IOException {
        ServerSocket relay = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        String[] dvrAddress = dvr.address().split(":");
        // The accept loop runs until accept() throws, which ends the thread; each viewer gets its
        // own thread and its own connection to DvrStreamServer.
        new Thread(() -> {
            while (true) {
                try {
                    Socket app = relay.accept();
                    new Thread(() -> {
                        try (Socket viewer = app; Socket source = new Socket(dvrAddress[0], Integer.parseInt(dvrAddress[1]))) {
                            viewer.setTcpNoDelay(true);
                            // The viewer's first 91 bytes are passed on unchanged, then the
                            // source's 18-byte opening block is forwarded split after its second
                            // byte.
                            byte[] request = new byte[91];
                            new DataInputStream(viewer.getInputStream()).readFully(request);
                            source.getOutputStream().write(request);
                            DataInputStream in = new DataInputStream(source.getInputStream());
                            OutputStream out = viewer.getOutputStream();
                            byte[] head = new byte[18];
                            in.readFully(head);
                            inTwo(out, head, 2);
                            boolean first = true;
                            while (true) {
                                byte[] header = new byte[19];
                                in.readFully(header);
                                // Bytes 1 to 3 of each 19-byte header give the payload length,
                                // least significant first: 0x10 0x27 0x00 means 10000.
                                byte[] payload = new byte[(header[1] & 0xff) | (header[2] & 0xff) << 8 | (header[3] & 0xff) << 16];
                                in.readFully(payload);
                                int picture = 0; // where the first NAL unit that is not SPS or PPS starts
                                if (first && header[0] == 'V') {
                                    first = false;
                                    // Steps forward until a 00 00 01 start code whose NAL type,
                                    // the low five bits of the next byte, is neither 7 (SPS) nor 8
                                    // (PPS); every other position is skipped.
                                    while (payload[picture] != 0 || payload[picture + 1] != 0 || payload[picture + 2] != 1
                                            || (payload[picture + 3] & 0x1f) == 7 || (payload[picture + 3] & 0x1f) == 8) picture++;
                                    // The parameter sets go out alone as a V packet, and the rest
                                    // of this frame waits until the test counts pictureMayFollow
                                    // down.
                                    inTwo(out, DvrStreamServer.packet('V', 0, Arrays.copyOf(payload, picture)), 3);
                                    setsSent.countDown();
                                    pictureMayFollow.await();
                                }
                                // Every packet is rebuilt with DvrStreamServer.packet and sent
                                // split after its third byte. After the first frame, picture stays
                                // 0, so the whole payload is passed on.
                                inTwo(out, DvrStreamServer.packet((char) header[0], header[9], Arrays.copyOfRange(payload, picture, payload.length)), 3);
                            }
                        } catch (Exception gone) {
                            // the viewer or the stand-in went away
                        }
                    }).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        return "127.0.0.1:" + relay.getLocalPort();
    }

    @Test
    public void windowShowsOnlyDecodedPicturesWhenTheStreamComesInPieces() throws Exception {
        assumeFfmpeg();
        CountDownLatch setsSent = new CountDownLatch(1);
        CountDownLatch pictureMayFollow = new CountDownLatch(1);
        fleet.setDvrAddress(relay(setsSent, pictureMayFollow));
        LiveFragment4 fragment = watch("CAR-001");
        // Once the sets have gone out, one more second of waiting shows that they alone put
        // nothing in iv01.
        assertTrue(Waits.until(() -> setsSent.getCount() == 0, 10000));
        Waits.run(1000);
        assertNull(shown(fragment, R.id.iv01)); // parameter sets alone give no picture

        pictureMayFollow.countDown();
        assertTrue(Waits.until(() -> shown(fragment, R.id.iv01) != null && shown(fragment, R.id.iv02) != null, 10000));
        assertEquals(320, shown(fragment, R.id.iv01).getWidth());
    }

    /** Peak and zero crossings per second of what reached the speaker. */
    private static int[] heard() {
        synchronized (RecordingAudioTrack.SAMPLES) {
            int peak = 0;
            int crossings = 0;
            for (int i = 0; i < RecordingAudioTrack.SAMPLES.size(); i++) {
                short s = RecordingAudioTrack.SAMPLES.get(i);
                peak = Math.max(peak, Math.abs(s));
                // A sign change between neighbouring samples counts as one crossing, so a pure
                // tone of f Hz gives about 2f crossings per second. The list's lock is held for
                // the whole scan, so the count, peak and crossings describe one snapshot.
                if (i > 0 && (RecordingAudioTrack.SAMPLES.get(i - 1) < 0) != (s < 0)) crossings++;
            }
            return new int[] {RecordingAudioTrack.SAMPLES.size(), peak, crossings};
        }
    }

    @Test
    public void tappedWindowPlaysItsChannelsAudioInEachCodec() throws Exception {
        assumeFfmpeg();
        // channel 1 of each vehicle: u-law, A-law, G.726-32 (8 kHz mono), AAC in ADTS (16 kHz stereo)
        String[] vehicles = {"CAR-001", "CAR-002", "CAR-003", "CAR-004"};
        // CAR-001's u-law tone gets two silent samples (0xFF 0xFF) every 50 ms; that is no AAC header
        byte[] ulaw = Files.readAllBytes(new File(FleetCloudServer.DATA_DIR, "dvr/tone.ulaw").toPath());
        // At 8000 one-byte samples per second, 400 bytes is 50 ms.
        for (int i = 0; i + 1 < ulaw.length; i += 400) ulaw[i] = ulaw[i + 1] = (byte) 0xff;
        Files.write(new File("target/pauses.ulaw").toPath(), ulaw);
        // CAR-001's first live channel is pointed at the edited copy by a path relative to
        // FleetCloudServer's data.
        fleet.data.getJSONObject("vehicles").getJSONObject("CAR-001").getJSONArray("live").getJSONObject(0)
                .put("audio", "../../target/pauses.ulaw");
        // AAC at 16 kHz stereo writes two values per sample frame, so 32000 per second; the 8 kHz
        // mono codecs write 8000.
        int[] rates = {8000, 8000, 8000, 32000}; // values written per second
        int[] tones = {440, 440, 300, 440};
        for (int v = 0; v < vehicles.length; v++) {
            RecordingAudioTrack.SAMPLES.clear();
            LiveFragment4 fragment = watch(vehicles[v]);
            assertTrue(Waits.until(() -> shown(fragment, R.id.iv01) != null, 10000));
            assertEquals(0, heard()[0]); // nothing plays before a window is tapped

            fragment.getView().findViewById(R.id.iv01).performClick();
            int samplesPerSecond = rates[v];
            assertTrue(vehicles[v], Waits.until(() -> heard()[0] >= samplesPerSecond, 8000));
            int[] sound = heard();
            assertTrue(vehicles[v] + " peak " + sound[1], sound[1] > 1000);
            // Scales crossings to a per-second rate: for example, 880 crossings over 8000 samples
            // at 8000 per second gives 880, which matches 2 × 440 within 25%.
            double crossingsPerSecond = sound[2] * (double) samplesPerSecond / sound[0];
            assertEquals(vehicles[v], 2.0 * tones[v], crossingsPerSecond, tones[v] * 0.25);
            // Each vehicle gets a fresh screen, so this one is torn down before the next watch().
            live.pause().stop().destroy();
            live = null;
        }
    }

    @Test
    public void hlsAddressesPlayInTheVideoViews() throws Exception {
        LiveFragment4 fragment = watch("CAR-HLS");
        View vv01 = fragment.getView().findViewById(R.id.vv01);
        ShadowVideoView video = Shadow.extract(vv01);
        assertTrue(Waits.until(() -> video.getVideoURIString() != null, 8000));

        assertEquals("http://" + fleet.address() + "/media/hls/live.m3u8", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // For an HLS channel, the image window collapses to width 0 and the video view takes
        // MATCH_PARENT (-1).
        assertEquals(0, fragment.getView().findViewById(R.id.iv01).getLayoutParams().width);
        assertEquals(-1, vv01.getLayoutParams().width);
    }

    @Test
    public void secondChannelPlaysWhenTheFirstHasNoAddress() throws Exception {
        fleet.data.getJSONObject("vehicles").getJSONObject("CAR-HLS").getJSONArray("live").getJSONObject(0).remove("url");
        LiveFragment4 fragment = watch("CAR-HLS");
        ShadowVideoView second = Shadow.extract(fragment.getView().findViewById(R.id.vv02));
        assertTrue(Waits.until(() -> second.getVideoURIString() != null, 8000));
        // Only vv02 gets an address; vv01 never gets a URI.
        assertNull(((ShadowVideoView) Shadow.extract(fragment.getView().findViewById(R.id.vv01))).getVideoURIString());
    }

    // Sends a horizontal drag at y=10 as down, move and up events 10 ms apart, through the
    // midpoint of fromX and toX.
    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void doubleTapEnlargesAndSwipeFlipsThePage() throws Exception {
        LiveFragment4 fragment = watch("CAR-NONE");
        View iv01 = fragment.getView().findViewById(R.id.iv01);
        View row2 = fragment.getView().findViewById(R.id.llP02);

        // Two quick clicks make a double tap: channel 1 fills the screen, the second row collapses
        // to height 0 and llP201 to width 0. The next click sets singleCH back to 0 and restores
        // the row's weight of 1.
        iv01.performClick();
        iv01.performClick();
        assertEquals(1, fragment.singleCH);
        assertEquals(0, row2.getLayoutParams().height);
        assertEquals(0, fragment.getView().findViewById(R.id.llP201).getLayoutParams().width);
        iv01.performClick();
        assertEquals(0, fragment.singleCH);
        assertEquals(1.0f, ((LinearLayout.LayoutParams) row2.getLayoutParams()).weight, 0);

        int width = live.get().getWindowManager().getDefaultDisplay().getWidth();
        // A right-to-left drag across 70% of the width flips to page 2, and the reverse returns to
        // page 1; each flip updates the toast. A move of 5% of the width is too short to flip.
        swipe(iv01, width * 0.8f, width * 0.1f);
        assertEquals(2, fragment.page);
        assertEquals("視窗 5~8", ShadowToast.getTextOfLatestToast());
        swipe(iv01, width * 0.1f, width * 0.8f);
        assertEquals(1, fragment.page);
        assertEquals("視窗 1~4", ShadowToast.getTextOfLatestToast());
        swipe(iv01, width * 0.5f, width * 0.45f); // too short: no flip
        assertEquals(1, fragment.page);
    }

    @Test
    public void mapShowsTheVehicleWithItsHeadingAndAddress() throws Exception {
        FixedGeocoder.answer("No. 7, Xinyi Rd, Taipei");
        watch("CAR-HLS");
        // As in BridgeTest, lon carries 25.0330 and ends up as the marker's latitude; angle 100
        // gives drawable a5, like angle 90.
        App.bridge(main).fleetGPS("deviceid=CAR-HLS&lon=25.0330&lat=121.5654&angle=100&speed=30&addr=Xinyi Rd&devicename=Truck 1");
        PlayerActivityLive screen = live.get();
        assertTrue(Waits.until(() -> screen.gMap != null && !screen.gMap.getMarkers().isEmpty(), 5000));

        MarkerOptions vehicle = screen.gMap.getMarkers().get(0);
        assertEquals(25.0330, vehicle.getPosition().latitude, 1e-9);
        assertEquals(121.5654, vehicle.getPosition().longitude, 1e-9);
        assertEquals(R.drawable.a5, vehicle.getIcon().resourceId);
        assertEquals("No. 7, Xinyi Rd, Taipei", ((TextView) screen.findViewById(R.id.tvAddress)).getText().toString());

        App.bridge(main).fleetGPS("deviceid=CAR-OTHER&lon=24&lat=120&angle=0&speed=0&addr=x&devicename=y");
        // A fix for another device leaves the static MainActivity.mLon at the watched vehicle's
        // value.
        assertEquals(25.0330, MainActivity.mLon, 1e-9); // another vehicle's position is not taken
    }

    @Test
    public void aFailingAddressLookupNeitherBlocksTheScreenNorLeavesTheMarkerUntitled() throws Exception {
        FixedGeocoder.answer(null); // nothing found: the lookup is tried four times, 500 ms apart
        watch("CAR-HLS");
        App.bridge(main).fleetGPS("deviceid=CAR-HLS&lon=25.0330&lat=121.5654&angle=100&speed=30&addr=Xinyi Rd&devicename=");
        PlayerActivityLive screen = live.get();
        long start = System.nanoTime();
        // Four seconds of looper time cover the lookup's retries; doing so in under one real
        // second shows the retries do not sleep on the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // two polls
        assertTrue(System.nanoTime() - start < 1_000_000_000L);

        assertTrue(Waits.until(() -> screen.gMap != null && !screen.gMap.getMarkers().isEmpty(), 5000));
        // With no geocoder result, both the address text and the marker title fall back to the
        // addr the page sent.
        assertEquals("Xinyi Rd", ((TextView) screen.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("Xinyi Rd", screen.gMap.getMarkers().get(0).getTitle());
    }
}
