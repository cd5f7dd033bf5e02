/*
 * Tests the recent and local tabs of DrawingFileBrowser. show builds the browser with a Host that
 * records each callback as a string in calls. rows turns the debug snapshot into type:name strings
 * to compare with expected lists. Recent history is seeded by writing the preferences key directly
 * and through DwgOpenHistory.record. Local locations come from a documents provider set up by
 * TestDrawings, plus a persisted read grant registered with DwgLocalLocations. stop closes the
 * browser and shuts down the io executor the browser receives.
 */
package com.daldevia.cgsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawingFileBrowserTest {
    /**
     * Milliseconds in one day, used to age the seeded history entries by 3 and 30 days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final ArrayList<String> calls = new ArrayList<>();
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Activity activity;
    private SharedPreferences preferences;
    private DrawingFileBrowser browser;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferences = activity.getSharedPreferences(DrawingHighlightPreferences.PREFERENCES_NAME, 0);
    }

    @After
    public void stop() {
        // browser stays null when a test fails before calling show.
        if (browser != null) browser.close();
        io.shutdownNow();
    }

    private void show(String tab) {
        // tab selects the starting tab, "recent" or "local".
        browser = new DrawingFileBrowser(activity, preferences, io, new DrawingFileBrowser.Host() {
            @Override public void back() { calls.add("back"); }
            @Override public void pickFile() { calls.add("pickFile"); }
            @Override public void pickLocation() { calls.add("pickLocation"); }
            @Override public void clearHistory() { calls.add("clearHistory"); }
            @Override public void openRecent(JSONObject entry) { calls.add("recent " + entry.optString("title")); }
            @Override public void openLocal(Uri uri) { calls.add("local " + uri.getLastPathSegment()); }
            @Override public void failure(String message) { calls.add("failure " + message); }
        }, tab);
        activity.setContentView(browser);
    }

    private ArrayList<String> rows() {
        ArrayList<String> names = new ArrayList<>();
        // Group headers, entries and the empty-state message all appear as rows, each with a type
        // and a name.
        JSONArray rows = browser.debugSnapshot().optJSONArray("rows");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            names.add(row.optString("type") + ":" + row.optString("name"));
        }
        return names;
    }

    private File copy(String name) throws Exception {
        File file = folder.newFile(name);
        // The content is three arbitrary bytes, since these tests only need the file to exist
        // under a given name.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void recentDrawingsAreGroupedByDayFilteredAndKeptOncePerDrawing() throws Exception {
        long now = System.currentTimeMillis();
        // Stores two entries in the drawing_open_history JSON, one opened 30 days ago and one 3
        // days ago, each with a title, path, sha256 and size.
        preferences.edit().putString("drawing_open_history", new JSONArray()
                .put(new JSONObject().put("title", "旧线束").put("path", "/x/old.dxf").put("sha256", "c")
                        .put("bytes", 2048).put("opened_at", now - 30 * DAY))
                .put(new JSONObject().put("title", "上周线束").put("path", "/x/week.dwg").put("sha256", "b")
                        .put("bytes", 10).put("opened_at", now - 3 * DAY)).toString()).commit();
        DwgOpenHistory.record(preferences, "主线束", copy("a.dwg"), "a");
        // This second record has the same sha256 "a" as the first, so it replaces it: history
        // keeps 3 entries and today's row shows the newer title.
        DwgOpenHistory.record(preferences, "主线束 改", copy("a2.dwg"), "a");
        assertEquals(3, DwgOpenHistory.read(preferences).length());

        show("recent");
        // Entries fall into today, within seven days and earlier; a row's name is the title plus
        // the extension taken from the entry's path.
        assertEquals(java.util.List.of("group:今天", "recent:主线束 改.dwg", "group:七天内", "recent:上周线束.dwg",
                "group:更早", "recent:旧线束.dxf"), rows());

        ((EditText) TestDrawings.find(browser, "搜索图纸名称")).setText("上周");
        // Filtering on the search text keeps only the groups that still have a match, with their
        // headers.
        assertEquals(java.util.List.of("group:七天内", "recent:上周线束.dwg"), rows());
        TestDrawings.click(browser, "打开最近图纸 上周线束.dwg");
        assertEquals(java.util.List.of("recent 上周线束"), calls);

        DwgOpenHistory.clear(preferences);
        ((EditText) TestDrawings.find(browser, "搜索图纸名称")).setText("");
        // After history is cleared and the filter emptied, the only row is the empty-state
        // message.
        assertEquals(java.util.List.of("empty:尚无最近图纸\n点击右上角文件夹打开 DWG / DXF"), rows());
    }

    @Test
    public void localTabListsFoldersThenDrawingsOfAGrantedLocationUntilTheGrantIsLost() throws Exception {
        File root = folder.newFolder("图纸");
        new File(root, "子目录").mkdir();
        copy("图纸/b.dwg");
        copy("图纸/a.dxf");
        copy("图纸/说明.txt");
        copy("图纸/子目录/c.dwg");
        // TestDrawings.documents exposes root through the DOCUMENTS authority; the tree URI for
        // document "root" gets a persisted read grant before it is added, and the location takes
        // the folder's name.
        TestDrawings.documents(root);
        Uri tree = DocumentsContract.buildTreeDocumentUri(TestDrawings.DOCUMENTS, "root");
        activity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        JSONObject location = DwgLocalLocations.add(activity, preferences, tree);
        assertEquals("图纸", location.optString("name"));

        show("local");
        assertEquals(java.util.List.of("group:图纸位置", "location:图纸"), rows());
        TestDrawings.click(browser, "进入文件夹 图纸");
        TestDrawings.waitFor(() -> !browser.debugSnapshot().optBoolean("loading"));
        // Folders come before drawings, drawings are sorted by name, and the .txt file is left out
        // of the list.
        assertEquals(java.util.List.of("group:文件夹", "folder:子目录", "group:图纸", "local:a.dxf", "local:b.dwg"), rows());
        TestDrawings.click(browser, "进入文件夹 子目录");
        TestDrawings.waitFor(() -> !browser.debugSnapshot().optBoolean("loading"));
        TestDrawings.click(browser, "打开本地图纸 c.dwg");
        // openLocal receives the document URI, whose last segment ends with the file name.
        assertTrue(calls.toString(), calls.get(0).startsWith("local ") && calls.get(0).endsWith("c.dwg"));

        // The grant is dropped while inside the subfolder; going back reloads the parent folder,
        // which now shows the lost-permission message.
        activity.getContentResolver().releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue(browser.backIfInFolder());
        TestDrawings.waitFor(() -> !browser.debugSnapshot().optBoolean("loading"));
        assertEquals(java.util.List.of("empty:此位置的读取权限已失效，请重新选择图纸位置。"), rows());
        // A second back returns to the locations list, where the location is still listed with a
        // hint to choose it again.
        assertTrue(browser.backIfInFolder());
        TestDrawings.find(browser, "进入文件夹 图纸");
        ArrayList<android.view.View> hint = new ArrayList<>();
        browser.findViewsWithText(hint, "权限已失效 · 请重新选择", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, hint.size());
    }
}
