package com.gartalix.FidelFleet;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the phone's own TabHost run, tab indicator views included, in place of Robolectric's stand-in. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The phone's own TabSpec, which the real TabHost needs. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
