/*
 * Opens MainActivity through App.main with the demo account and a fixed USE_DOMAIN, with no server
 * running. RecordingWebView records every URL handed to the WebView, and FixedGeocoder is shadowed
 * as well. The tests call the WebViewClient by hand and check the javascript: calls the activity
 * sends to the page. They also cover the back key and the logout dialog.
 */
package com.gartalix.FidelFleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, FixedGeocoder.class})
public class MainActivityTest {
    private MainActivity activity;
    private WebView web;

    @Before
    public void open() {
        // LOADED is static and shared by all tests, so it is cleared first; otherwise index 0
        // would still hold an earlier test's page.
        RecordingWebView.LOADED.clear();
        // Set before the activity is built, because the first page URL is formed from it.
        Util.USE_DOMAIN = "http://127.0.0.1:80";
        activity = App.main("demo", "demo123");
        web = activity.findViewById(R.id.mobiView);
    }

    @Test
    public void loadsTheFleetPageAndAnswersItsPlaybackPage() {
        assertEquals("http://127.0.0.1:80/cloud/appFleetLive.action", RecordingWebView.LOADED.get(0));

        // Reports the playback page as loaded. The activity then sends three calls in a fixed
        // order: the playback type 'H', the device data with account and password, and the app
        // version '16'. That makes four loads with the first page.
        shadowOf(web).getWebViewClient().onPageFinished(web, Util.USE_DOMAIN + "/cloud/appFleetPlayback.action");

        assertEquals(activity.getString(R.string.pb_query), ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(4, RecordingWebView.LOADED.size());
        assertEquals("javascript:setPlaybackType('H');", RecordingWebView.LOADED.get(1));
        assertEquals("javascript:getDeviceDatas('demo','demo123');", RecordingWebView.LOADED.get(2));
        assertEquals("javascript:getAppVer('16');", RecordingWebView.LOADED.get(3));
    }

    @Test
    public void backStepsThePageBack() {
        // Returning true means the key is consumed. The page is asked to step back instead of the
        // activity finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:webBack();", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutAsksAndItsConfirmCloses() throws Exception {
        activity.findViewById(R.id.btnLogout).performClick();
        assertEquals(activity.getString(R.string.alert_msg05),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // In the logout alert the confirming choice is the negative button. After the click and a
        // looper run, the activity is finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.run(100);
        assertTrue(activity.isFinishing());
    }
}
