package com.miravo.clip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The feed screen start: the stub server and MainActivity for -Dstation (none: the application's
 * default portal feed); once the feed shows, prints the screen's visible texts and writes it as a
 * PNG to -Dpng (default target/feed-STATION.png).
 *
 *   mvn -B test -Dtest=FeedScreenStart -Dstation=KJAZ
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedScreenStart extends FeedHarness {

    @Test
    public void run() throws Exception {
        // A blank or whitespace-only property counts as no station, and null makes the app open
        // its default portal feed.
        String station = System.getProperty("station", "").trim();
        launch(station.isEmpty() ? null : station);
        // The images and the ads come after the clip stream.
        idle(30, 30);
        // The code is taken from the feed the app actually opened, so with no station given the
        // heading and the default PNG name still name a real station.
        String code = feed().getArguments().getString("station");
        System.out.println("Feed screen of " + code + ":");
        for (String text : texts()) {
            System.out.println("  " + text.replace('\n', ' '));
        }

        View screen = root();
        // The root must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/feed-" + code + ".png"));
        // The absolute form gives a bare file name a parent directory, so the default target/ path
        // is created when missing.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
