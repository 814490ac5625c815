/*
 * Launches Audio549605 through AppHost and prints the title, each laid-out row's text, the
 * now-playing line, and the state of the seek bar and play button. Only when the
 * robolectric.graphicsMode system property is NATIVE does it also draw the window's decor view at
 * 480x800 into a bitmap and save it as a PNG.
 */
package com.Zenrilin.newsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: launches Audio549605 through the real manifest, prints what the
 * screen shows and, where NATIVE graphics load (robolectric.graphicsMode=NATIVE, x86), saves a PNG
 * of it as target/screen.png. Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Audio549605 activity = AppHost.launch().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has attached as children are printed, numbered from 1.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": "
                    + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        // The seek bar's enabled flag is printed as text, not as a value.
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                + " | seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled")
                + " | " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + " button shown");
        // Other graphics modes skip the image and print only the text.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // Measured and laid out at a fixed 480x800, so the image does not depend on the host's
            // window size.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory of the run.
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + file.getAbsolutePath());
        }
    }
}
