/*
 * Tests search, marker removal, path style and the continuity task view of DwgViewerActivity,
 * reusing start, settle, view and window from DwgViewerActivityTest. Tests either pass through the
 * licence gate via the search button or open search directly with openSearch. They feed engine
 * answers through applyAnswer, and task builds such an answer whose scene_id and source_sha256
 * match the opened file. dialog reads the latest Robolectric dialog, and shown looks views up by
 * content description, which is how the tests check that a button is present or absent.
 */
package com.daldevia.cgsapp;

import static com.daldevia.cgsapp.DwgViewerActivityTest.settle;
import static com.daldevia.cgsapp.DwgViewerActivityTest.start;
import static com.daldevia.cgsapp.DwgViewerActivityTest.view;
import static com.daldevia.cgsapp.DwgViewerActivityTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** DwgViewerActivity's search behind the licence, markers, path style and continuity view. */
@RunWith(RobolectricTestRunner.class)
public class DwgViewerSearchContinuityTest {
    /**
     * Content description of the draggable continuity queue, used both to find it and to check
     * that it is gone.
     */
    private static final String QUEUE = "导通列表，可拖动，松手自动保存位置";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static boolean shown(View root, String description) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches content descriptions, not visible text.
        root.findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !views.isEmpty();
    }

    /** An engine answer with a task on the open drawing: three steps, the second active. */
    private static JSONObject task(File drawing) throws Exception {
        // Both identity fields come from the drawing's own hash, so the canvas accepts the answer
        // as belonging to the open scene; its single result marker is why marker counts below are
        // 1.
        String sha256 = DwgViewerDocument.sha256(drawing);
        return new JSONObject().put("scene_id", "drawing:" + sha256).put("source_sha256", sha256)
                .put("bounds", new JSONArray("[0,0,100,60]")).put("task_id", "T1")
                .put("steps", new JSONArray()
                        .put(new JSONObject().put("index", 0).put("line_id", "W101").put("circuit_id", "C1").put("state", "passed"))
                        .put(new JSONObject().put("index", 1).put("line_id", "W102").put("circuit_id", "C2").put("state", "pending"))
                        .put(new JSONObject().put("index", 2).put("line_id", "W103").put("circuit_id", "C3").put("state", "pending")))
                .put("active", new JSONObject().put("index", 1)
                        .put("left", new JSONObject().put("handle", "20").put("position", new JSONArray("[10,10]")))
                        .put("right", new JSONObject().put("handle", "22").put("position", new JSONArray("[80,10]"))))
                .put("highlight_wires", new JSONArray().put(new JSONObject().put("id", "route")
                        .put("segments", new JSONArray("[[10,10,80,10]]")).put("color", 0xff36ccda).put("screen_width_px", 2)))
                .put("result_markers", new JSONArray().put(new JSONObject().put("status", "passed").put("task_id", "T1")
                        .put("result_task_id", "T1").put("event_id", 7).put("sequence", 1).put("source_handle", "20")
                        .put("position", new JSONArray("[10,10,0]")).put("diameter", 3).put("color", 0xff00ff00)));
    }

    @Test
    public void searchOpensTheAuthorizationDialogUntilLicensedAndRunsBehindTheCheck() throws Exception {
        DwgViewerActivity activity = start(view(TestDrawings.serve(TestDrawings.dxf(folder.getRoot(), "线束.dxf")))).get();
        // Without a licence, the search button opens the authorization dialog instead of the
        // search panel.
        TestDrawings.click(window(activity), "查找");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(dialog(), "保存授权二维码"));
        assertFalse(activity.debugSnapshot().getBoolean("search"));
        ShadowDialog.getLatestDialog().dismiss();

        activity.openSearch();
        // The delete-markers button appears only after marking, so it is absent right after search
        // opens.
        assertFalse(shown(window(activity), "删标记"));
        ((EditText) TestDrawings.find(window(activity), "查找关键词，多个关键词用空格、逗号、分号或换行分隔，匹配任一关键词")).setText("W101");
        // Advancing the looper by 250 ms lets the input delay pass so the W101 query runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        TestDrawings.find(window(activity), "定位单行文字 W101");
        TestDrawings.click(window(activity), "查询并标记全部匹配对象");
        TestDrawings.find(window(activity), "删标记");
        TestDrawings.click(window(activity), "展开搜索面板");
        TestDrawings.click(window(activity), "定位单行文字 W101");
        // A single-line text result is focused under an id that begins with annotation:.
        TestDrawings.waitFor(() -> activity.debugSnapshot().optJSONObject("canvas").optJSONObject("search_result")
                .optString("focus_result_id").startsWith("annotation:"));
        TestDrawings.click(window(activity), "删标记");
        // Deleting markers turns off search_result.active and hides its own button.
        assertFalse(activity.debugSnapshot().getJSONObject("canvas").getJSONObject("search_result").getBoolean("active"));
        assertFalse(shown(window(activity), "删标记"));
        TestDrawings.click(window(activity), "展开搜索面板");
        // Back while the panel is expanded collapses it instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(shown(window(activity), "展开搜索面板"));
    }

    @Test
    public void pathStyleIsPreviewedSavedAppliedToTheRouteAndKeptAfterRecreation() throws Exception {
        File drawing = TestDrawings.dxf(folder.getRoot(), "线束.dxf");
        ActivityController<DwgViewerActivity> controller = start(view(TestDrawings.serve(drawing)));
        DwgViewerActivity activity = controller.get();
        TestDrawings.click(window(activity), "更多");
        // The menu item tagged cgs_icon_menu_0 opens the path style dialog.
        dialog().findViewWithTag("cgs_icon_menu_0").performClick();
        ((SeekBar) TestDrawings.find(dialog(), "路径宽度，1 到 12 dp")).setProgress(7);
        ((SeekBar) TestDrawings.find(dialog(), "路径透明度，0 到 100 百分比")).setProgress(50);
        // The width slider covers 1 to 12 dp from progress 0 upward, so progress 7 previews a
        // width of 8 dp before anything is saved.
        TestDrawings.click(dialog(), "路径颜色 红色");
        JSONObject preview = activity.debugSnapshot().getJSONObject("canvas").getJSONObject("highlight_style");
        assertEquals(8, preview.getDouble("width_dp"), 1e-6);
        // Only the save click writes the style to preferences: 8 dp, 50 percent transparency and
        // red.
        TestDrawings.click(dialog(), "保存");
        DrawingHighlightPreferences.Style saved = DrawingHighlightPreferences.load(activity.getSharedPreferences("cgs_app", 0));
        assertEquals(8f, saved.widthDp, 1e-6);
        assertEquals(50, saved.transparencyPercent);
        assertEquals(DrawingHighlightPreferences.COLOR_RED, saved.colorRgb);

        // The task answer brings up the three-pane canvas; its route carries its own colour, but
        // the saved red replaces it when drawn.
        activity.applyAnswer(task(drawing));
        View canvas = TestDrawings.find(window(activity), "DWG 三视图：上方总图，下方 From 左测点与 To 右测点。各视口独立拖动、双指缩放、双击适应。");
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        JSONArray route = activity.debugSnapshot().getJSONObject("canvas").getJSONArray("drawn_highlights");
        assertTrue(route.length() > 0);
        assertEquals(0xff0000, route.getJSONObject(0).getInt("effective_color") & 0xffffff);

        // The saved width is reloaded after recreation.
        controller.recreate();
        settle(controller.get());
        assertEquals(8, controller.get().debugSnapshot().getJSONObject("canvas").getJSONObject("highlight_style")
                .getDouble("width_dp"), 1e-6);
        TestDrawings.click(window(controller.get()), "更多");
        dialog().findViewWithTag("cgs_icon_menu_0").performClick();
        // Restoring defaults saves 4 dp, 20 percent transparency and the source colour.
        TestDrawings.click(dialog(), "恢复默认");
        saved = DrawingHighlightPreferences.load(controller.get().getSharedPreferences("cgs_app", 0));
        assertEquals(4f, saved.widthDp, 1e-6);
        assertEquals(20, saved.transparencyPercent);
        assertEquals(DrawingHighlightPreferences.USE_SOURCE_COLOR, saved.colorRgb);
    }

    @Test
    public void aTaskAnswerShowsThreePanesAndTheQueueUntilAnAnswerWithoutTask() throws Exception {
        File drawing = TestDrawings.dxf(folder.getRoot(), "线束.dxf");
        DwgViewerActivity activity = start(view(TestDrawings.serve(drawing))).get();
        JSONObject answer = task(drawing);
        // A task answer leaves viewer mode for 3 panes and lists the queue rows in step order
        // W101, W102, W103.
        activity.applyAnswer(answer);
        JSONObject canvas = activity.debugSnapshot().getJSONObject("canvas");
        assertFalse(canvas.getBoolean("viewer_mode"));
        assertEquals(3, canvas.getInt("pane_count"));
        JSONArray rows = ((CompactContinuityQueue) TestDrawings.find(window(activity), QUEUE)).debugSnapshot().getJSONArray("rows");
        assertEquals("W101", rows.getJSONObject(0).getString("title"));
        assertEquals("W102", rows.getJSONObject(1).getString("title"));
        assertEquals("W103", rows.getJSONObject(2).getString("title"));
        assertEquals(1, canvas.getInt("result_marker_count"));
        TestDrawings.click(window(activity), "返回当前测点");

        TestDrawings.click(window(activity), "删标记");
        // Deleting markers suppresses the one result marker, and applying the same answer again
        // keeps it suppressed and the button hidden.
        assertEquals(1, activity.debugSnapshot().getJSONObject("canvas").getInt("suppressed_result_marker_count"));
        assertFalse(shown(window(activity), "删标记"));
        activity.applyAnswer(answer);
        assertEquals(1, activity.debugSnapshot().getJSONObject("canvas").getInt("suppressed_result_marker_count"));

        TestDrawings.click(window(activity), "更多");
        assertTrue(shown(dialog(), "列表透明度"));
        // In the more menu, the item tagged cgs_icon_menu_2 opens the list transparency dialog,
        // with a range of 0 to 95 percent.
        dialog().findViewWithTag("cgs_icon_menu_2").performClick();
        assertTrue(shown(dialog(), "列表背景透明度，0 到 95 百分比"));
        ShadowDialog.getLatestDialog().dismiss();

        // An answer with an empty task_id and null steps returns the canvas to viewer mode and
        // hides continuity and the queue.
        activity.applyAnswer(new JSONObject(answer.toString()).put("task_id", "").put("steps", JSONObject.NULL));
        assertTrue(activity.debugSnapshot().getJSONObject("canvas").getBoolean("viewer_mode"));
        assertFalse(activity.debugSnapshot().getBoolean("continuity"));
        assertFalse(shown(window(activity), QUEUE));

        // Search still works on the same drawing after the task view is gone.
        activity.openSearch();
        TestDrawings.find(window(activity), "定位单行文字 W101");
    }
}
