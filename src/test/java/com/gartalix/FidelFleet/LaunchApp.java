/*
 * Launches LoginActivity with a launcher intent while FleetCloudServer answers on port 80, and
 * runs it for about three seconds. It then renders the decor view at 480×800 into
 * target/screen.png and prints every visible text, or the hint of an empty field. It also prints
 * what the app stored under Util.ServerVersionFileName, then stops the server.
 */
package com.gartalix.FidelFleet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.FleetCloudServer;

/**
 * The start: starts the fleet server stand-in on 127.0.0.1:80, launches LoginActivity as the launcher would, lets it run a few seconds, writes
 * target/screen.png and prints the screen's visible texts. Run with mvn -q test -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        FleetCloudServer server = new FleetCloudServer(80);
        System.out.println("Fleet server stand-in at " + server.address());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.gartalix.FidelFleet", LoginActivity.class.getName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // Sleeping in real time lets work on other threads progress, and idling the looper after
        // each sleep runs what they posted; idling alone would not wait for those threads.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at an exact 480×800 makes the view match the bitmap's size
        // before drawing, whatever size it had before.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        printTexts(root);
        System.out.println("Version check answered: "
                + Util.ReadStringFromFile(Util.ServerVersionFileName, activity));
        server.stop();
    }

    private static void printTexts(View view) {
        // An invisible view ends the walk for its whole subtree, so a visible child of a GONE
        // parent is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint in brackets; one with neither text nor hint prints
            // nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
