/*
 * Launches the splash activity, advances the main looper long enough for it to start MainActivity,
 * builds that activity from the captured intent and writes a PNG of the screen. save composes
 * every window root the window manager holds into one bitmap, lowest window type first, each drawn
 * at its position on screen.
 */
package com.example.rawx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the launcher activity, its splash animation, then the activity
 * it starts; leaves target/screens/main.png with every window on screen drawn in order.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the paused main looper's clock by 1100 ms so the splash's delayed work runs and
        // records the next activity start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric only records the started intent, so the main activity is built from it here.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        save(new File("target/screens/main.png"));
    }

    static void save(File file) throws Exception {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The bitmap takes the size of the first root's view, and every window is drawn onto it.
        View first = windows.getRootView(windows.getViewRootNames()[0]);
        Bitmap bitmap = Bitmap.createBitmap(first.getRootView().getWidth(), first.getRootView().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Activity windows lie under the dialogs and panels that belong to them.
        java.util.List<View> roots = new java.util.ArrayList<>();
        for (String name : windows.getViewRootNames()) roots.add(windows.getRootView(name));
        roots.sort(java.util.Comparator.comparingInt(v -> ((android.view.WindowManager.LayoutParams) v.getLayoutParams()).type));
        for (View root : roots) {
            int[] at = new int[2];
            // Each root is shifted to its own screen location, so a dialog lands where it appears
            // rather than at the top-left corner.
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        // Creates target/screens if it is absent so the stream can open.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
