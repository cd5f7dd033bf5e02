package com.daldevia.cgsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Opens, browses and shows drawings, and joins search, continuity and authorization to them. */
public final class DwgViewerActivity extends Activity implements DrawingFileBrowser.Host,
        DrawingSearchPanel.Host, ProductAuthorizationController.Host {
    private static final int PICK_FILE = 1;
    private static final int PICK_LOCATION = 2;
    private static final String[] DRAWING_TYPES = {"application/dwg", "application/vnd.dwg",
        "application/x-dwg", "image/vnd.dwg", "image/x-dwg", "application/dxf", "application/vnd.dxf",
        "application/x-dxf", "image/vnd.dxf", "image/x-dxf", "text/x-dxf", "application/octet-stream"};
    private static final int[] PALETTE = {DrawingHighlightPreferences.USE_SOURCE_COLOR,
        DrawingHighlightPreferences.COLOR_RED, DrawingHighlightPreferences.COLOR_GREEN,
        DrawingHighlightPreferences.COLOR_CYAN, DrawingHighlightPreferences.COLOR_BLUE,
        DrawingHighlightPreferences.COLOR_YELLOW, DrawingHighlightPreferences.COLOR_ORANGE,
        DrawingHighlightPreferences.COLOR_PURPLE, DrawingHighlightPreferences.COLOR_PINK,
        DrawingHighlightPreferences.COLOR_WHITE};
    private static final String[] PALETTE_NAMES = {"源色", "红色", "绿色", "青色", "蓝色", "黄色", "橙色",
        "紫色", "粉色", "白色"};
    private static final int PANEL = Color.rgb(19, 38, 58), TEXT = Color.rgb(232, 244, 249),
        MUTED = Color.rgb(153, 180, 200), ACCENT = Color.rgb(54, 204, 218);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SharedPreferences preferences;
    private FrameLayout root;
    private LinearLayout toolbar;
    private FrameLayout stage;
    private TextView title;
    private TextView status;
    private DrawingActionButton exitFullScreen, searchButton, clearButton, currentButton;
    private ThreeViewportCanvas canvas;
    private DrawingFileBrowser browser;
    private DrawingSearchPanel search;
    private CompactContinuityQueue queue;
    private InspectionMarkerVisibility markerVisibility;
    private ProductAuthorizationController authorization;
    private CancellationSignal opening;
    /**
     * The engine's answer that opened the drawing (without its scene arrays), the answer shown
     * last, and what it drew.
     */
    private JSONObject drawing;
    private JSONObject workspace;
    private ThreeViewportCanvas.PreparedScene prepared;
    private File drawingFile;
    private String drawingTitle = "";
    private boolean fullScreen;
    private boolean searchAfterAuthorization;
    private Bundle pendingRestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(DrawingHighlightPreferences.PREFERENCES_NAME, MODE_PRIVATE);
        markerVisibility = new InspectionMarkerVisibility(preferences);
        canvas = new ThreeViewportCanvas(this);
        canvas.setViewerMode(true);
        canvas.setHostActive(true);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(10, 21, 36));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setBackgroundColor(PANEL);
        toolbar.setPadding(dp(8), dp(4), dp(8), dp(4));
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        title = text("图纸查看器", 16, TEXT);
        title.setTypeface(null, Typeface.BOLD);
        heading.addView(title, new LinearLayout.LayoutParams(0, dp(28), 1));
        status = text("", 12, MUTED);
        heading.addView(status, new LinearLayout.LayoutParams(-2, dp(28)));
        toolbar.addView(heading);
        LinearLayout actions = new LinearLayout(this);
        actions.addView(action("open", "打开图纸", this::showBrowser), cell());
        actions.addView(action("fit", "适应", () -> canvas.fitActivePane()), cell());
        actions.addView(action("fullscreen", "全屏", () -> setFullScreen(true)), cell());
        searchButton = action("search", "查找", this::requestSearch);
        actions.addView(searchButton, cell());
        clearButton = action("clear", "删标记", this::clearMarkers);
        actions.addView(clearButton, cell());
        currentButton = action("current", "返回当前测点", () -> canvas.focusEndpoints());
        actions.addView(currentButton, cell());
        actions.addView(action("more", "更多", this::showMore), cell());
        toolbar.addView(actions);
        column.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        stage = new FrameLayout(this);
        stage.addView(canvas, new FrameLayout.LayoutParams(-1, -1));
        exitFullScreen = action("exit_fullscreen", "退出全屏", () -> setFullScreen(false));
        FrameLayout.LayoutParams exitLayout = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END);
        exitLayout.setMargins(dp(8), dp(8), dp(8), dp(8));
        stage.addView(exitFullScreen, exitLayout);
        column.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
            updateActions();
            return true;
        });

        authorization = new ProductAuthorizationController(this, io, main, preferences, this);
        io.execute(() -> {
            JSONObject current;
            try {
                current = new JSONObject(NativeBridge.call("{\"op\":\"auth_status\"}")).getJSONObject("data");
            } catch (Exception error) {
                current = new JSONObject();
            }
            JSONObject loaded = current;
            main.post(() -> { if (!isDestroyed()) authorization.initialized(loaded); });
        });
        setFullScreen(false);
        String restored = savedInstanceState == null ? null : savedInstanceState.getString("drawing_file");
        if (restored != null) {
            pendingRestore = savedInstanceState;
            openCopy(restored, savedInstanceState.getString("drawing_title", ""));
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            open(getIntent().getData(), getIntent().getType());
        }
        String browserState = savedInstanceState == null ? null : savedInstanceState.getString("browser");
        if (browserState != null || opening == null) {
            showBrowser();
            if (browserState != null) {
                try { browser.restoreState(new JSONObject(browserState)); } catch (Exception ignored) { }
            }
        }
    }

    @Override protected void onResume() { super.onResume(); authorization.resume(); }
    @Override protected void onPause() { authorization.pause(); super.onPause(); }

    @Override
    protected void onDestroy() {
        if (opening != null) opening.cancel();
        authorization.close();
        if (browser != null) browser.close();
        if (search != null) search.close();
        canvas.dispose();
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (drawingFile != null) {
            state.putString("drawing_file", drawingFile.getPath());
            state.putString("drawing_title", drawingTitle);
        }
        if (browser != null) state.putString("browser", browser.saveState().toString());
        if (search != null) state.putString("search", search.saveState().toString());
        state.putBundle("cameras", canvas.saveCameras());
    }

    @Override
    public void onBackPressed() {
        if (fullScreen) setFullScreen(false);
        else if (browser != null) back();
        else if (search == null || !search.collapseIfExpanded()) super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = data == null ? null : data.getData();
        if (authorization.handles(request)) {
            if (result == RESULT_OK) authorization.importDocument(request, uri);
        } else if (result != RESULT_OK || uri == null) {
            return;
        } else if (request == PICK_FILE) {
            open(uri, null);
        } else if (request == PICK_LOCATION) {
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                JSONObject row = DwgLocalLocations.add(this, preferences, uri);
                if (browser != null) browser.locationGranted(row);
            } catch (Exception error) {
                failure("无法使用此图纸位置，请重新选择。");
            }
        }
    }

    /** Copies a drawing handed to the app into private storage, then opens the copy. */
    private void open(Uri uri, String requestedMime) {
        CancellationSignal signal = startOpening();
        io.execute(() -> {
            DwgViewerDocument document = null;
            try {
                document = DwgViewerDocument.copy(this, uri, requestedMime, signal);
                read(document.file, document.title, signal);
            } catch (Exception error) {
                if (document != null) document.file.delete();
                failed(signal, error);
            }
        });
    }

    /** Opens a private copy kept from before: a recent drawing or the one open at recreation. */
    private void openCopy(String path, String copyTitle) {
        CancellationSignal signal = startOpening();
        io.execute(() -> {
            try {
                read(DwgViewerDocument.restore(this, path), copyTitle, signal);
            } catch (Exception error) {
                failed(signal, error);
            }
        });
    }

    private CancellationSignal startOpening() {
        if (opening != null) opening.cancel();
        opening = new CancellationSignal();
        busy(true, "正在打开图纸…");
        return opening;
    }

    private void read(File file, String copyTitle, CancellationSignal signal) throws Exception {
        signal.throwIfCanceled();
        DwgSceneData.Response response = NativeBridge.readScene(this,
                new JSONObject().put("op", "open_drawing").put("path", file.getPath()).toString());
        JSONObject data = response.answer.optJSONObject("data");
        if (!DwgSceneData.matchesPrepared(data, response.prepared)) {
            throw new IOException("图纸显示数据不完整，请重新打开图纸。");
        }
        main.post(() -> {
            if (signal.isCanceled() || isDestroyed()) return;
            opening = null;
            busy(false, "");
            shown(file, copyTitle, data, response.prepared);
        });
    }

    private void failed(CancellationSignal signal, Exception error) {
        String message = error.getMessage() == null ? "图纸无法打开，请重新选择。" : error.getMessage();
        main.post(() -> {
            if (signal.isCanceled() || isDestroyed()) return;
            opening = null;
            busy(false, "");
            failure(message);
            pendingRestore = null;
            if (workspace == null && browser == null) showBrowser();
        });
    }

    private void shown(File file, String copyTitle, JSONObject data, ThreeViewportCanvas.PreparedScene scene) {
        // A search open on the previous drawing is closed and replaced by one for this drawing.
        boolean searching = search != null;
        closeSearch();
        prepared = scene;
        drawing = data;
        drawingFile = file;
        drawingTitle = copyTitle;
        applyAnswer(data);
        DwgOpenHistory.record(preferences, copyTitle, file, data.optString("source_sha256"));
        title.setText(copyTitle);
        setTitle(copyTitle);
        Bundle restore = pendingRestore;
        pendingRestore = null;
        // A browser that was open over the drawing before recreation stays open.
        if (restore == null || restore.getString("browser") == null) closeBrowser();
        if (searching) openSearch();
        if (restore == null) return;
        String searchState = restore.getString("search");
        if (searchState != null) {
            openSearch();
            try { search.restoreState(new JSONObject(searchState), restore.getBundle("cameras")); } catch (Exception ignored) { }
        } else if (restore.getBundle("cameras") != null) {
            canvas.restoreCameras(restore.getBundle("cameras"));
        }
    }

    /**
     * Shows an engine answer for the open drawing. An answer that carries a task (task_id and
     * steps) turns the canvas into the continuity view with its queue; one without returns to
     * the viewer.
     */
    void applyAnswer(JSONObject data) {
        boolean task = !data.optString("task_id").isEmpty() && data.optJSONArray("steps") != null;
        canvas.setViewerMode(!task);
        canvas.setWorkspace(data, prepared);
        workspace = data;
        if (task) {
            if (queue == null) {
                queue = new CompactContinuityQueue(this, preferences);
                stage.addView(queue, 1, new FrameLayout.LayoutParams(dp(240), dp(132)));
            }
            queue.setWorkspace(data);
            canvas.setResultMarkerVisibility(data.optString("task_id"), markerVisibility.hiddenKeys(data));
        } else if (queue != null) {
            stage.removeView(queue);
            queue = null;
        }
        updateActions();
    }

    /** Search needs the product authorization; without it the authorization dialog opens. */
    private void requestSearch() {
        if (!authorization.permitted()) {
            searchAfterAuthorization = true;
            authorization.show();
            return;
        }
        openSearch();
    }

    /** The search panel takes the canvas's place for the open drawing. */
    void openSearch() {
        if (drawing == null || search != null) return;
        stage.removeView(canvas);
        search = new DrawingSearchPanel(this, canvas, io, drawing, this);
        stage.addView(search, 0, new FrameLayout.LayoutParams(-1, -1));
        search.setFullScreen(fullScreen);
        updateActions();
    }

    private void closeSearch() {
        if (search == null) return;
        search.close();
        search.removeView(canvas);
        stage.removeView(search);
        search = null;
        stage.addView(canvas, 0, new FrameLayout.LayoutParams(-1, -1));
        canvas.setHostActive(true);
    }

    private void clearMarkers() {
        if (search != null) search.clearMarkers();
        if (hasTask() && markerVisibility.clear(workspace)) {
            canvas.setResultMarkerVisibility(workspace.optString("task_id"), markerVisibility.hiddenKeys(workspace));
        }
        updateActions();
    }

    private boolean hasTask() {
        return queue != null;
    }

    private void updateActions() {
        boolean markers = (search != null && search.hasMarkers())
                || (hasTask() && markerVisibility.hasVisibleMarks(workspace));
        visible(clearButton, markers);
        visible(currentButton, hasTask());
        visible(searchButton, workspace != null);
    }

    private static void visible(View view, boolean shown) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void setFullScreen(boolean value) {
        fullScreen = value;
        toolbar.setVisibility(value ? View.GONE : View.VISIBLE);
        exitFullScreen.setVisibility(value ? View.VISIBLE : View.GONE);
        if (search != null) search.setFullScreen(value);
    }

    private void showMore() {
        boolean continuity = hasTask();
        CharSequence[] items = continuity ? new CharSequence[] {"路径样式", "产品授权", "列表透明度"}
                : new CharSequence[] {"路径样式", "产品授权"};
        CharSequence[] captions = continuity ? new CharSequence[] {"路径宽度与颜色", "查找与导通授权", "导通列表背景"}
                : new CharSequence[] {"路径宽度与颜色", "查找与导通授权"};
        new AppIconDialog.Builder(this)
                .setTitle("更多")
                .setItems(items, (dialog, which) -> {
                    if (which == 0) showPathStyle();
                    else if (which == 1) authorization.show();
                    else if (queue != null) queue.showTransparencyDialog();
                })
                .setItemCaptions(captions)
                .setNegativeButton("关闭", null)
                .show();
    }

    /** Width, transparency and colour of highlighted paths, previewed on the canvas until saved. */
    private void showPathStyle() {
        DrawingHighlightPreferences.Style saved = DrawingHighlightPreferences.load(preferences);
        float[] width = {saved.widthDp};
        int[] transparency = {saved.transparencyPercent};
        int[] colour = {saved.colorRgb};
        boolean[] kept = new boolean[1];
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView value = text("", 14, TEXT);
        body.addView(value);
        LinearLayout[] rows = {new LinearLayout(this), new LinearLayout(this)};
        TextView[] swatches = new TextView[PALETTE.length];
        Runnable preview = () -> {
            value.setText(String.format(Locale.ROOT, "路径宽度 %.0f dp · 透明度 %d%% · %s", width[0],
                    transparency[0], PALETTE_NAMES[indexOf(colour[0])]));
            for (int index = 0; index < swatches.length; index++) {
                boolean chosen = PALETTE[index] == colour[0];
                ((GradientDrawable) swatches[index].getBackground()).setStroke(dp(chosen ? 3 : 1), chosen ? TEXT : MUTED);
            }
            canvas.setHighlightStyle(width[0], transparency[0], colour[0]);
        };
        body.addView(slider("路径宽度，1 到 12 dp", 11, Math.round(width[0]) - 1, progress -> {
            width[0] = progress + 1;
            preview.run();
        }));
        body.addView(slider("路径透明度，0 到 100 百分比", 100, transparency[0], progress -> {
            transparency[0] = progress;
            preview.run();
        }));
        for (int index = 0; index < PALETTE.length; index++) {
            int choice = PALETTE[index];
            TextView swatch = text(choice == DrawingHighlightPreferences.USE_SOURCE_COLOR ? "源" : "", 12, TEXT);
            swatch.setGravity(Gravity.CENTER);
            swatch.setContentDescription("路径颜色 " + PALETTE_NAMES[index]);
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(choice == DrawingHighlightPreferences.USE_SOURCE_COLOR ? PANEL : choice);
            fill.setCornerRadius(dp(8));
            swatch.setBackground(fill);
            swatch.setOnClickListener(view -> {
                colour[0] = choice;
                preview.run();
            });
            swatches[index] = swatch;
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(40), 1);
            layout.setMargins(dp(3), dp(3), dp(3), dp(3));
            rows[index / 5].addView(swatch, layout);
        }
        for (LinearLayout row : rows) body.addView(row);
        AlertDialog dialog = new AppIconDialog.Builder(this)
                .setTitle("路径样式")
                .setView(body)
                .setPositiveButton("保存", (d, which) -> {
                    kept[0] = true;
                    DrawingHighlightPreferences.save(preferences,
                            DrawingHighlightPreferences.clamp(width[0], transparency[0], colour[0]));
                })
                .setNeutralButton("恢复默认", (d, which) -> {
                    kept[0] = true;
                    DrawingHighlightPreferences.Style standard = DrawingHighlightPreferences.clamp(
                            DrawingHighlightPreferences.DEFAULT_WIDTH_DP, DrawingHighlightPreferences.DEFAULT_TRANSPARENCY,
                            DrawingHighlightPreferences.USE_SOURCE_COLOR);
                    DrawingHighlightPreferences.save(preferences, standard);
                    canvas.setHighlightStyle(standard.widthDp, standard.transparencyPercent, standard.colorRgb);
                })
                .setNegativeButton("取消", null)
                .create();
        // Closing without saving takes the preview back to the stored style.
        dialog.setOnDismissListener(d -> {
            if (!kept[0]) canvas.setHighlightStyle(saved.widthDp, saved.transparencyPercent, saved.colorRgb);
        });
        preview.run();
        dialog.show();
    }

    private static int indexOf(int colour) {
        for (int index = 0; index < PALETTE.length; index++) if (PALETTE[index] == colour) return index;
        return 0;
    }

    private interface Progress { void changed(int progress); }

    private SeekBar slider(String description, int maximum, int progress, Progress changed) {
        SeekBar slider = new SeekBar(this);
        slider.setMax(maximum);
        slider.setProgress(progress);
        slider.setContentDescription(description);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) { changed.changed(value); }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        slider.setMinimumHeight(dp(48));
        return slider;
    }

    private void showBrowser() {
        if (browser != null) return;
        browser = new DrawingFileBrowser(this, preferences, io, this, "recent");
        root.addView(browser, new FrameLayout.LayoutParams(-1, -1));
    }

    private void closeBrowser() {
        if (browser == null) return;
        browser.close();
        root.removeView(browser);
        browser = null;
    }

    // DrawingFileBrowser.Host

    @Override
    public void back() {
        if (browser != null && browser.backIfInFolder()) return;
        if (workspace != null) closeBrowser();
        else finish();
    }

    @Override
    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, DRAWING_TYPES);
        try { startActivityForResult(intent, PICK_FILE); } catch (Exception error) { failure("系统没有可用的文件选择器。"); }
    }

    @Override
    public void pickLocation() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try { startActivityForResult(intent, PICK_LOCATION); } catch (Exception error) { failure("系统没有可用的文件夹选择器。"); }
    }

    @Override
    public void clearHistory() {
        new AppIconDialog.Builder(this)
                .setTitle("清空打开历史")
                .setMessage("清空最近图纸列表？")
                .setPositiveButton("确认", (dialog, which) -> {
                    DwgOpenHistory.clear(preferences);
                    if (browser != null) browser.refresh();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void openRecent(JSONObject entry) {
        openCopy(entry.optString("path"), entry.optString("title"));
    }

    @Override
    public void openLocal(Uri uri) {
        open(uri, null);
    }

    @Override
    public void failure(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ProductAuthorizationController.Host

    @Override
    public boolean available() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void busy(boolean busy, String message) {
        status.setText(busy ? message : authorization.brief());
    }

    @Override
    public void error(String message) {
        failure(message);
    }

    @Override
    public void authorizationChanged(JSONObject current) {
        if (opening == null) status.setText(authorization.brief());
    }

    @Override
    public void continueAfterAuthorization() {
        if (searchAfterAuthorization) openSearch();
        searchAfterAuthorization = false;
    }

    @Override
    public void authorizationDismissed(boolean authorized) {
        if (!authorized) searchAfterAuthorization = false;
    }

    private DrawingActionButton action(String icon, String description, Runnable run) {
        DrawingActionButton button = new DrawingActionButton(this, icon, description, PANEL, ACCENT);
        button.setOnClickListener(view -> run.run());
        return button;
    }

    private LinearLayout.LayoutParams cell() {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(48), dp(48));
        layout.rightMargin = dp(4);
        return layout;
    }

    private TextView text(String value, int size, int colour) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(colour);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    JSONObject debugSnapshot() {
        JSONObject state = new JSONObject();
        try {
            state.put("title", drawingTitle).put("opening", opening != null).put("browser", browser != null)
                    .put("search", search != null).put("continuity", hasTask()).put("full_screen", fullScreen)
                    .put("canvas", canvas.debugSnapshot(false));
        } catch (Exception ignored) {
        }
        return state;
    }
}
