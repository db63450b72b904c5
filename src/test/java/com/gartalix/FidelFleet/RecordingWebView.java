/*
 * Shadows WebView for Robolectric and adds each loadUrl argument to the static LOADED list before
 * the usual shadow handling, so getLastLoadedUrl still works. The list is never cleared here;
 * tests clear it themselves.
 */
package com.gartalix.FidelFleet;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL the app loads, javascript: calls to the page included. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> LOADED = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        LOADED.add(url);
        super.loadUrl(url);
    }
}
