/*
 * Tests the drawing pipeline end to end under Robolectric. Each test opens a generated or broken
 * drawing through NativeBridge.readScene, or feeds a malformed answer to DwgSceneData.read. It
 * then passes the DwgSceneData.Response on to ThreeViewportCanvas, DrawingSearchPanel or
 * ProductAuthorizationController and checks their debug snapshots. The helper open builds the
 * open_drawing request, and canvas wraps its response in a viewer-mode canvas, so tests call them
 * in that order. The single-thread io executor is shared by the panel and the controller for
 * background work and is shut down after every test. The failures list collects messages the panel
 * reports through its callback.
 */
package com.daldevia.cgsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawing engine's ops through the project's own classes. */
@RunWith(RobolectricTestRunner.class)
public class DrawingEngineTest {
    /**
     * Gives each test a fresh directory that is removed afterwards, so generated drawings never
     * carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * With one worker thread, background jobs from the panel or controller run in the order they
     * were submitted; shutdownNow in stop interrupts any job still running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Sink for the panel's failure callback: the search test requires it to stay empty during
     * normal use and then expects the stale-query message as its first entry.
     */
    private final ArrayList<String> failures = new ArrayList<>();
    private Activity activity;

    @Before
    public void start() {
        // setup drives the activity through create, start and resume, so views later attached with
        // setContentView are laid out and get a size.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        io.shutdownNow();
    }

    /**
     * The request is a JSON string carrying op open_drawing and the file path; readScene throws
     * IOException when the engine refuses the file, as the broken-DWG test relies on.
     */
    private DwgSceneData.Response open(File file) throws Exception {
        return NativeBridge.readScene(activity,
                new JSONObject().put("op", "open_drawing").put("path", file.getPath()).toString());
    }

    /**
     * setWorkspace takes both the answer's data object and the prepared scene; the first test
     * checks with matchesPrepared that the two belong together before anything is drawn.
     */
    private ThreeViewportCanvas canvas(DwgSceneData.Response response) throws Exception {
        ThreeViewportCanvas canvas = new ThreeViewportCanvas(activity);
        canvas.setViewerMode(true);
        canvas.setWorkspace(response.answer.getJSONObject("data"), response.prepared);
        return canvas;
    }

    @Test
    public void openingADxfGivesItsSceneAndTheCanvasDrawsIt() throws Exception {
        // The non-ASCII file name checks that the path survives the JSON request and comes back
        // unchanged in data.source.
        File file = TestDrawings.dxf(folder.getRoot(), "线束.dxf");
        DwgSceneData.Response response = open(file);
        JSONObject data = response.answer.getJSONObject("data");
        String sha256 = DwgViewerDocument.sha256(file);
        assertEquals(sha256, data.getString("source_sha256"));
        // scene_id is "drawing:" followed by the file's SHA-256, so identical bytes always give
        // the same scene id.
        assertEquals("drawing:" + sha256, data.getString("scene_id"));
        assertEquals(file.getPath(), data.getString("source"));
        assertTrue(DwgSceneData.matchesPrepared(data, response.prepared));
        JSONObject counts = ThreeViewportCanvas.preparedCounts(response.prepared);
        // The sample DXF yields 2 segments and 5 texts, counted from the prepared scene rather
        // than from the JSON answer.
        assertEquals(2, counts.getInt("segments"));
        assertEquals(5, counts.getInt("texts"));

        ThreeViewportCanvas canvas = canvas(response);
        activity.setContentView(canvas);
        // Width stays 0 until a layout pass runs, and a zero-size bitmap cannot be created, so the
        // test waits first.
        TestDrawings.waitFor(() -> canvas.getWidth() > 0);
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // drawn_text_counts has one entry per pane; in viewer mode pane 0 draws all 5 texts of the
        // sample.
        assertEquals(5, canvas.debugSnapshot().getJSONArray("drawn_text_counts").getInt(0));
    }

    @Test
    public void searchPanelListsPagesMarksAllAndFocusesOnTheOpenDrawing() throws Exception {
        // The extra argument 45 enlarges the sample so the panel reports 50 results in total,
        // loads a first page of 40, and loads the remaining 10 after the show-more click.
        DwgSceneData.Response response = open(TestDrawings.dxf(folder.getRoot(), "线束.dxf", 45));
        JSONObject document = response.answer.getJSONObject("data");
        DrawingSearchPanel panel = new DrawingSearchPanel(activity, canvas(response), io, document, failures::add);
        activity.setContentView(panel);
        TestDrawings.waitFor(() -> panel.debugSnapshot().optInt("total") == 50);
        assertEquals(40, panel.debugSnapshot().getInt("loaded"));
        TestDrawings.click(panel, "显示更多");
        TestDrawings.waitFor(() -> panel.debugSnapshot().optInt("loaded") == 50);

        ((EditText) TestDrawings.find(panel, "查找关键词，多个关键词用空格、逗号、分号或换行分隔，匹配任一关键词")).setText("w101，X1");
        // Advancing the main looper by 250 ms lets the input delay pass before the query runs; the
        // two keywords are split on a full-width comma and together match 3 results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        TestDrawings.waitFor(() -> panel.debugSnapshot().optInt("total") == 3);
        // Switching to the wire-number search narrows the same keywords to kind wire and 1 result.
        TestDrawings.click(panel, "查找线号");
        TestDrawings.waitFor(() -> "wire".equals(panel.debugSnapshot().optString("kind"))
                && panel.debugSnapshot().optInt("total") == 1);

        TestDrawings.click(panel, "查询并标记全部匹配对象");
        TestDrawings.waitFor(() -> panel.debugSnapshot().optBoolean("bulk"));
        JSONObject marked = panel.debugSnapshot().getJSONObject("result");
        // Bulk marking returns 2 search markers for a single result, so one result can carry more
        // than one marker.
        assertEquals(2, marked.getJSONArray("search_markers").length());
        assertEquals(1, marked.getInt("result_count"));

        TestDrawings.click(panel, "展开搜索面板");
        TestDrawings.click(panel, "定位线号 W101");
        // focus_result_id joins the result kind and id with a colon, here wire:W101.
        TestDrawings.waitFor(() -> "wire:W101".equals(panel.debugSnapshot().optString("focus_result_id")));
        // Focusing one result keeps the markers set by the earlier bulk mark.
        assertTrue(panel.hasMarkers());
        assertTrue(failures.toString(), failures.isEmpty());

        // A copy of the document whose source_sha256 differs from the opened file: once attached,
        // the panel reports the expired-query message through failures instead of searching.
        DrawingSearchPanel stale = new DrawingSearchPanel(activity, new ThreeViewportCanvas(activity), io,
                new JSONObject(document.toString()).put("source_sha256", "0".repeat(64)), failures::add);
        activity.setContentView(stale);
        TestDrawings.waitFor(() -> !failures.isEmpty());
        assertEquals("图纸查询已失效，请重新打开图纸。", failures.get(0));
    }

    @Test
    public void authorizationDialogShowsTheQrAndEveryRefreshStaysUnpaid() throws Exception {
        ArrayList<String> events = new ArrayList<>();
        ProductAuthorizationController controller = new ProductAuthorizationController(activity, io,
                new Handler(Looper.getMainLooper()),
                activity.getSharedPreferences(DrawingHighlightPreferences.PREFERENCES_NAME, 0),
                new ProductAuthorizationController.Host() {
                    // Reporting the host as available lets the controller go on; error,
                    // authorizationChanged and continueAfterAuthorization are recorded in events
                    // so later asserts can inspect them.
                    @Override public boolean available() { return true; }
                    @Override public void busy(boolean busy, String message) { }
                    @Override public void error(String message) { events.add("error " + message); }
                    @Override public void authorizationChanged(JSONObject status) { events.add("changed"); }
                    @Override public void continueAfterAuthorization() { events.add("continue"); }
                });
        // The controller is given the engine's auth_status data, then resumed, then shown; this is
        // the order the test follows before a QR URL appears.
        controller.initialized(new JSONObject(NativeBridge.call("{\"op\":\"auth_status\"}")).getJSONObject("data"));
        controller.resume();
        controller.show();
        TestDrawings.waitFor(() -> !controller.qrUrlForTesting().isEmpty());
        android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AuthorizationQrView qr = dialog.findViewWithTag("cgs_authorization_qr");
        // Even the smallest QR code is 21 modules on a side, so fewer rows would mean no real code
        // was drawn.
        assertTrue(qr.moduleRows().length >= 21);
        assertFalse(controller.permitted());

        TestDrawings.click(dialog, "保存授权二维码");
        // Waits for either a saved URI or an error as the latest event, so a failed save ends the
        // wait early; the assert that follows prints events when it fails.
        TestDrawings.waitFor(() -> !controller.lastSavedQrUriForTesting().isEmpty() || !events.isEmpty() && events.get(events.size() - 1).startsWith("error"));
        assertFalse(events.toString(), controller.lastSavedQrUriForTesting().isEmpty());

        TestDrawings.click(dialog, "刷新扫码状态");
        // Refreshing without a completed scan only shows a toast saying no signed authorization
        // exists yet; permission stays false and no continue event is sent.
        TestDrawings.waitFor(() -> "尚未取得签名授权，请在微信完成扫码".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(controller.permitted());
        assertFalse(events.contains("continue"));
        controller.close();
    }

    @Test
    public void readSceneGivesTheEngineRefusalAsItsMessageAndLeavesNoFile() throws Exception {
        File broken = folder.newFile("坏图.dwg");
        // The bytes begin with a DWG version marker followed by plain text, so the file is taken
        // as DWG and then refused by the engine.
        Files.write(broken.toPath(), "AC1032 这不是图纸".getBytes(StandardCharsets.UTF_8));
        try {
            open(broken);
            fail();
        } catch (IOException refusal) {
            assertTrue(refusal.getMessage(), refusal.getMessage().startsWith("DWG 图纸无法读取"));
        }
        // After a refusal, the transport must report no active temporary files and the cache
        // directory must hold no cgs-scene- files; list returns null when there is nothing to
        // list, which counts as zero.
        assertEquals(0, NativeBridge.sceneTransportForTesting().getInt("active_temp_files"));
        String[] left = activity.getCacheDir().list((directory, name) -> name.startsWith("cgs-scene-"));
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void sceneDataRefusesAMalformedScene() {
        // Shared bounds, scene id and a 64-character source hash, so each case below breaks
        // exactly one rule.
        String identity = "\"bounds\":[0,0,1,1],\"scene_id\":\"drawing:x\",\"source_sha256\":\"" + "a".repeat(64) + "\"";
        // Each case pairs an answer with the exact message read must throw: no colours for one
        // segment, a segment with three numbers, a missing source_sha256, and a duplicated ok key.
        String[][] cases = {
            {"{\"ok\":true,\"data\":{\"segments\":[[0,0,1,1]],\"segment_colors\":[],\"texts\":[],\"drawing_strokes\":[],"
                + identity + "}}", "完整图纸数组缺失或线框颜色数量不一致。"},
            {"{\"ok\":true,\"data\":{\"segments\":[[0,0,1]],\"segment_colors\":[1],\"texts\":[],\"drawing_strokes\":[],"
                + identity + "}}", "图纸线段坐标类型无效。"},
            {"{\"ok\":true,\"data\":{\"segments\":[],\"segment_colors\":[],\"texts\":[],\"drawing_strokes\":[],"
                + "\"bounds\":[0,0,1,1],\"scene_id\":\"drawing:x\"}}", "完整图纸来源身份缺失。"},
            {"{\"ok\":true,\"ok\":false}", "图纸响应包含重复字段。"},
        };
        for (String[] scene : cases) {
            try {
                DwgSceneData.read(scene[0]);
                // fail throws AssertionError, which is not an Exception, so an accepted case
                // escapes the catch and names the message it should have produced.
                fail(scene[1]);
            } catch (Exception refusal) {
                assertEquals(scene[1], refusal.getMessage());
            }
        }
    }
}
