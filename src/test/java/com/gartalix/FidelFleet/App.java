/*
 * Test helpers that build activities the way the app reaches them. MainActivity is built from an
 * intent carrying acc and pwd extras, the bridge is the object registered on its WebView as
 * myjsobject, and each following screen is built from the exact intent the previous activity
 * started.
 */
package com.gartalix.FidelFleet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.Robolectric;

/** Opens the app's screens as the app itself joins them. */
final class App {
    private App() {
    }

    static MainActivity main(String acc, String pwd) {
        Intent intent = new Intent().putExtra("acc", acc).putExtra("pwd", pwd);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The page bridge, as the page's JavaScript sees it. */
    static MainActivity.JsObject bridge(MainActivity main) {
        WebView web = main.findViewById(R.id.mobiView);
        return (MainActivity.JsObject) shadowOf(web).getJavascriptInterface("myjsobject");
    }

    /** Starts the activity that the given one asked for, with the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The test fails here if the started activity is not of the expected class, before that
        // class is built; if no activity was started, the null intent throws instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
