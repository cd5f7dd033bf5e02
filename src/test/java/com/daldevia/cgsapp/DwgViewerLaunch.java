/*
 * Runs the app from the command line rather than checking it. It reads the drawing and screenshot
 * system properties and starts DwgViewerActivity with a VIEW intent on the served file, or with
 * MAIN when no drawing is given. It then redraws the window until the browser shows, the base
 * raster is exact, or 30 seconds pass. Finally it prints snapshot fields and the latest toast and
 * writes the picture as a PNG, asserting nothing.
 */
package com.daldevia.cgsapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: mvn -B test -Dtest=DwgViewerLaunch -Ddrawing=FILE [-Dscreenshot=PNG].
 * It does the Android system's part only: serves FILE through a content provider, starts the
 * app with a VIEW intent for it (or on its file browser without -Ddrawing), prints what the
 * canvas drew and saves a picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class DwgViewerLaunch {
    @Test
    public void launch() throws Exception {
        // An empty drawing property means the app starts on its file browser.
        String drawing = System.getProperty("drawing", "");
        Intent intent = drawing.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, TestDrawings.serve(new File(drawing).getAbsoluteFile()));
        DwgViewerActivity activity = Robolectric.buildActivity(DwgViewerActivity.class, intent).setup().get();
        TestDrawings.waitFor(() -> !activity.debugSnapshot().optBoolean("opening"));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup, fixed by the Config qualifiers at
        // 400 by 720 dp, which at hdpi's 1.5 scale is 600 by 1080 pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        long deadline = System.currentTimeMillis() + 30_000;
        // Each pass draws the window and then waits once; the loop stops when the browser is
        // showing, when the canvas reports an exact base raster, or at the 30-second deadline.
        do {
            window.draw(new Canvas(picture));
            TestDrawings.waitFor(() -> true);
        } while (!activity.debugSnapshot().optBoolean("browser")
                && !activity.debugSnapshot().getJSONObject("canvas").optBoolean("base_raster_exact")
                && System.currentTimeMillis() < deadline);
        // One last draw after the loop, so the saved picture shows the final state.
        window.draw(new Canvas(picture));
        JSONObject state = activity.debugSnapshot();
        JSONObject canvas = state.getJSONObject("canvas");
        System.out.println("drawing: " + (drawing.isEmpty() ? "(none, file browser)" : drawing));
        System.out.println("title: " + state.optString("title") + "  browser: " + state.optBoolean("browser"));
        System.out.println("message: " + (ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast()));
        System.out.println("prepared: " + canvas.optJSONObject("prepared_scene_counts"));
        System.out.println("drawn texts per pane: " + canvas.optJSONArray("drawn_text_counts")
                + "  render mode: " + canvas.optString("base_render_mode"));
        // Without a screenshot property, the picture goes to target/dwg-viewer.png under the
        // working directory.
        File output = new File(System.getProperty("screenshot", "").isEmpty()
                ? "target/dwg-viewer.png" : System.getProperty("screenshot")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(output)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + output);
    }
}
