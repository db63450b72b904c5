package com.gartalix.FidelFleet;

/**
 * The nine-window live screen. No screen creates it yet; it shows the same windows as LiveFragment4.
 */
public class LiveFragment9 extends LiveFragment4 {
}
