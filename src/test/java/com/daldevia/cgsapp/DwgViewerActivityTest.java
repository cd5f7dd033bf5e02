/*
 * Drives DwgViewerActivity through real intents and clicks under Robolectric and checks its state
 * through the debugSnapshot JSON. The static helpers build VIEW intents and start an activity.
 * Other helpers wait for it to settle until no drawing is opening, fetch the decor view and read
 * the first camera. The rest simulate a one-finger drag and answer the system file picker;
 * DwgViewerSearchContinuityTest reuses several of them. Drawings reach the activity as content
 * URIs from TestDrawings.serve, and history is read back from the cgs_app preferences. Tests cover
 * opening, browsing, pan and fit, full screen, authorization and recreation, and check that
 * refused files leave the open drawing as it was.
 */
package com.daldevia.cgsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** DwgViewerActivity's jobs: open, browse, view, authorization and recreation. */
@RunWith(RobolectricTestRunner.class)
public class DwgViewerActivityTest {
    /**
     * Content description of the single-pane viewer canvas, used to find it as the target of
     * drags.
     */
    static final String CANVAS = "DWG 全图：单指拖动、双指缩放、双击适应全图。";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static ActivityController<DwgViewerActivity> start(Intent intent) throws Exception {
        ActivityController<DwgViewerActivity> controller =
                Robolectric.buildActivity(DwgViewerActivity.class, intent).setup();
        // setup returns once the activity is resumed, but opening continues in the background, so
        // callers wait until "opening" turns false.
        settle(controller.get());
        return controller;
    }

    static void settle(DwgViewerActivity activity) throws Exception {
        TestDrawings.waitFor(() -> !activity.debugSnapshot().optBoolean("opening"));
    }

    static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    static View window(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static JSONObject camera(DwgViewerActivity activity) throws Exception {
        // Viewer mode has a single pane, so camera 0 is the one a drag moves and fit restores.
        return activity.debugSnapshot().getJSONObject("canvas").getJSONArray("cameras").getJSONObject(0);
    }

    /**
     * Sends a down at the view's centre, four moves 16 ms apart each adding a quarter of the
     * offset, then an up at the full offset after 80 ms; dx 60 gives moves of 15, 30, 45 and 60
     * pixels.
     */
    static void drag(View view, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE,
                    x + dx * step / 4, y + dy * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Picks uri in the system's file picker from the file browser. */
    static void pick(DwgViewerActivity activity, Uri uri) throws Exception {
        // The picker button lives in the file browser, so the browser is opened first only when it
        // is not already showing.
        if (!activity.debugSnapshot().getBoolean("browser")) TestDrawings.click(window(activity), "打开图纸");
        TestDrawings.click(window(activity), "从系统选择 DWG / DXF");
        // The click must have started ACTION_OPEN_DOCUMENT; receiveResult then returns uri as if
        // the user had chosen it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        settle(activity);
    }

    @Test
    public void opensADrawingHandedToTheAppAndRemembersIt() throws Exception {
        File drawing = TestDrawings.dxf(folder.getRoot(), "主线束.dxf");
        DwgViewerActivity activity = start(view(TestDrawings.serve(drawing))).get();
        JSONObject state = activity.debugSnapshot();
        // The title is the file name without its extension.
        assertEquals("主线束", state.getString("title"));
        assertFalse(state.getBoolean("browser"));
        assertEquals(2, state.getJSONObject("canvas").getJSONObject("prepared_scene_counts").getInt("segments"));
        assertTrue(state.getJSONObject("canvas").getBoolean("viewer_mode"));
        // Opening adds a history entry holding the title and the SHA-256 of the served file.
        JSONObject recent = DwgOpenHistory.read(activity.getSharedPreferences("cgs_app", 0)).getJSONObject(0);
        assertEquals("主线束", recent.getString("title"));
        assertEquals(DwgViewerDocument.sha256(drawing), recent.getString("sha256"));
    }

    @Test
    public void browsesThePickerRecentDrawingsAndAGrantedLocation() throws Exception {
        DwgViewerActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(activity.debugSnapshot().getBoolean("browser"));

        pick(activity, TestDrawings.serve(TestDrawings.dxf(folder.getRoot(), "甲.dxf")));
        assertEquals("甲", activity.debugSnapshot().getString("title"));
        assertFalse(activity.debugSnapshot().getBoolean("browser"));

        TestDrawings.click(window(activity), "打开图纸");
        TestDrawings.click(window(activity), "打开最近图纸 甲.dxf");
        // Opening from recent runs in the background, so "opening" is true right after the click
        // and the test settles before reading the title.
        assertTrue(activity.debugSnapshot().getBoolean("opening"));
        settle(activity);
        assertEquals("甲", activity.debugSnapshot().getString("title"));

        File root = folder.newFolder("位置");
        TestDrawings.dxf(root, "乙.dxf");
        TestDrawings.documents(root);
        TestDrawings.click(window(activity), "打开图纸");
        TestDrawings.click(window(activity), "本地图纸");
        TestDrawings.click(window(activity), "选择图纸位置");
        Intent treePicker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, treePicker.getAction());
        // The tree picker's result hands back the granted location, after which the browser shows
        // and the test can open 乙.dxf from it.
        shadowOf(activity).receiveResult(treePicker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(TestDrawings.DOCUMENTS, "root")));
        TestDrawings.waitFor(() -> activity.debugSnapshot().optBoolean("browser"));
        TestDrawings.click(window(activity), "打开本地图纸 乙.dxf");
        settle(activity);
        assertEquals("乙", activity.debugSnapshot().getString("title"));

        TestDrawings.click(window(activity), "打开图纸");
        TestDrawings.click(window(activity), "最近图纸");
        // Clearing history first asks for confirmation in a dialog, and the history is empty only
        // after confirming.
        TestDrawings.click(window(activity), "清空打开历史");
        TestDrawings.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        assertEquals(0, DwgOpenHistory.read(activity.getSharedPreferences("cgs_app", 0)).length());
        // With a drawing open, returning to the view closes the browser; the fresh activity with
        // no drawing finishes instead.
        TestDrawings.click(window(activity), "返回看图");
        assertFalse(activity.debugSnapshot().getBoolean("browser"));

        DwgViewerActivity empty = start(new Intent(Intent.ACTION_MAIN)).get();
        TestDrawings.click(window(empty), "返回看图");
        assertTrue(empty.isFinishing());
    }

    @Test
    public void viewPansFitsAndLeavesFullScreenOnBack() throws Exception {
        DwgViewerActivity activity = start(view(TestDrawings.serve(TestDrawings.dxf(folder.getRoot(), "丙.dxf")))).get();
        JSONObject fitted = camera(activity);
        drag(TestDrawings.find(window(activity), CANVAS), 60, 40);
        // The drag must move center_x, and fit must restore the fitted value to within 1e-6.
        assertNotEquals(fitted.getDouble("center_x"), camera(activity).getDouble("center_x"), 1e-6);
        TestDrawings.click(window(activity), "适应");
        assertEquals(fitted.getDouble("center_x"), camera(activity).getDouble("center_x"), 1e-6);

        TestDrawings.click(window(activity), "全屏");
        assertTrue(activity.debugSnapshot().getBoolean("full_screen"));
        assertEquals(View.VISIBLE, TestDrawings.find(window(activity), "退出全屏").getVisibility());
        // The first back only leaves full screen; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.debugSnapshot().getBoolean("full_screen"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void productAuthorizationShowsItsQrFromTheMoreMenuAndStaysUnpaid() throws Exception {
        ActivityController<DwgViewerActivity> controller =
                start(view(TestDrawings.serve(TestDrawings.dxf(folder.getRoot(), "丁.dxf"))));
        DwgViewerActivity activity = controller.get();
        java.util.ArrayList<View> status = new java.util.ArrayList<>();
        // The status text about search and continuity needing authorization appears exactly once
        // in the window.
        window(activity).findViewsWithText(status, "查找与导通需授权", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, status.size());
        TestDrawings.click(window(activity), "更多");
        // The menu item tagged cgs_icon_menu_1 opens the authorization dialog, whose QR code fills
        // in asynchronously.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("cgs_icon_menu_1").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestDrawings.waitFor(() -> dialog.<AuthorizationQrView>findViewWithTag("cgs_authorization_qr").moduleRows().length > 0);
        // Pausing and resuming must leave the dialog showing and search closed.
        controller.pause().resume();
        TestDrawings.waitFor(() -> true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.debugSnapshot().getBoolean("search"));
    }

    @Test
    public void recreationReopensTheCopyAndRestoresCamerasBrowserAndSearch() throws Exception {
        ActivityController<DwgViewerActivity> controller =
                start(view(TestDrawings.serve(TestDrawings.dxf(folder.getRoot(), "戊.dxf"))));
        // Moves the camera, opens search without the licence check, opens the browser's local tab,
        // and then recreates the activity; each of these must survive recreation.
        drag(TestDrawings.find(window(controller.get()), CANVAS), 50, 0);
        JSONObject moved = camera(controller.get());
        controller.get().openSearch();
        TestDrawings.click(window(controller.get()), "打开图纸");
        TestDrawings.click(window(controller.get()), "本地图纸");
        controller.recreate();
        DwgViewerActivity recreated = controller.get();
        settle(recreated);
        JSONObject state = recreated.debugSnapshot();
        assertEquals("戊", state.getString("title"));
        assertTrue(state.getBoolean("search"));
        assertTrue(state.getBoolean("browser"));
        assertEquals(View.VISIBLE, TestDrawings.find(window(recreated), "选择图纸位置").getVisibility());
        // The recreated activity reopens its copy of the drawing, so the title, the search panel,
        // the local tab and the moved camera centre all match.
        assertEquals(moved.getDouble("center_x"), camera(recreated).getDouble("center_x"), 1e-6);
    }

    @Test
    public void rejectedFilesAndLostCopiesLeaveTheOpenDrawingAsItWas() throws Exception {
        DwgViewerActivity activity = start(view(TestDrawings.serve(TestDrawings.dxf(folder.getRoot(), "己.dxf")))).get();
        // A .dxf file holding plain text is refused with a toast asking for a valid file, and the
        // open drawing's title stays the same.
        File text = folder.newFile("说明.dxf");
        Files.write(text.toPath(), "这不是图纸".getBytes(StandardCharsets.UTF_8));
        pick(activity, TestDrawings.serve(text));
        assertEquals("请选择有效的 DWG 或 DXF 图纸文件。", ShadowToast.getTextOfLatestToast());
        assertEquals("己", activity.debugSnapshot().getString("title"));

        File broken = folder.newFile("坏图.dwg");
        Files.write(broken.toPath(), "AC1032 这不是图纸".getBytes(StandardCharsets.UTF_8));
        pick(activity, TestDrawings.serve(broken));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DWG 图纸无法读取"));
        assertEquals("己", activity.debugSnapshot().getString("title"));

        JSONObject recent = DwgOpenHistory.read(activity.getSharedPreferences("cgs_app", 0)).getJSONObject(0);
        // Refused files add no history, so only the first drawing's entry remains.
        assertEquals(1, DwgOpenHistory.read(activity.getSharedPreferences("cgs_app", 0)).length());
        // Deleting the stored copy at the entry's path makes reopening it from recent fail with a
        // toast and leaves the browser showing.
        assertTrue(new File(recent.getString("path")).delete());
        TestDrawings.click(window(activity), "打开最近图纸 己.dxf");
        settle(activity);
        assertEquals("之前的图纸副本暂时无法读取，请重新打开图纸。", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.debugSnapshot().getBoolean("browser"));
    }
}
