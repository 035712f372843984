package com.seltabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host's part only. Starts the stub servers, launches NativeActivity
 * (optional -Dpane=valuation), lets the main looper run and saves a PNG of the window in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        TestServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("pane") != null) intent.putExtra("pane", System.getProperty("pane"));
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class, intent).setup().get();
        // Background loads (quotes, valuations) post back to the main looper.
        for (int round = 0; round < 20; round++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screenshot-" + activity.pageName + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + file);
    }
}
