/*
 * Runs the product authorization dialog and keeps a cached authorization status in step with the
 * native bridge, reached through JSON requests in call(). A main-thread ticker reschedules itself
 * and hands each check to one background executor: it renews or acquires an enterprise seat over
 * the LAN, then refreshes a personal QR-based license. User actions go through run(), which allows
 * one manual operation at a time and delivers its result on the main thread. Dialog epochs, manual
 * generations and the LAN epoch are counters that let results from an old dialog, operation or LAN
 * probe be dropped. The QR activation window is kept in SharedPreferences so that it outlives a
 * restart.
 */
package com.daldevia.cgsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldevia.authorization.AndroidAuthorizationClient;
import com.daldevia.authorization.AndroidLanDiscovery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns the product authorization dialog and keeps its status in sync with the native bridge. */
final class ProductAuthorizationController {
    /**
     * Callbacks to the owning screen, always invoked on the main thread. available() gates showing
     * the dialog and starting manual work, and authorizationChanged() receives each newly accepted
     * status.
     */
    interface Host {
        boolean available();
        void busy(boolean busy, String message);
        void error(String message);
        void authorizationChanged(JSONObject status);
        void continueAfterAuthorization();
        /**
         * Called only for non-silent dismissals, with true when the dialog closed because
         * authorization succeeded.
         */
        default void authorizationDismissed(boolean authorized) {}
    }

    /**
     * Request code for the create-document picker used below API 29; handles() and
     * importDocument() match results against it.
     */
    private static final int SAVE_QR = 18;
    private static final String ACTIVATION_START =
        "authorization_personal_activation_started";
    private static final String ACTIVATION_UNTIL =
        "authorization_personal_activation_until";
    private static final String ACTIVATION_SOURCE =
        "authorization_personal_activation_source";
    private static final String LAST_PERSONAL_REFRESH =
        "authorization_personal_last_refresh_elapsed";
    private static final String LAN_ORIGIN = "authorization_lan_server_origin";
    /**
     * The QR activation window lasts 10 minutes, that is 600000 ms. activationPending() requires
     * the stored deadline minus the stored start to equal exactly this value.
     */
    private static final long ACTIVATION_WINDOW_MS = 10L * 60L * 1000L;
    /**
     * Personal refresh interval while a QR scan is awaited. The ticker also reschedules at this
     * pace during the window.
     */
    private static final long ACTIVATION_REFRESH_MS = 5000L;
    /**
     * Personal refresh interval outside the window. One eighth of it, 15000 ms, is the ticker
     * period outside the window.
     */
    private static final long PERSONAL_REFRESH_MS = 120000L;
    /**
     * Minimum spacing between automatic LAN acquisition attempts made by the ticker.
     */
    private static final long LAN_RETRY_MS = 30_000;
    /**
     * Allows a stored activation start to lie up to 30 s in the future relative to the wall clock
     * before the window is treated as invalid.
     */
    private static final long ACTIVATION_GRACE_MS = 30000L;

    private final Activity activity;
    private final Handler main;
    /**
     * One thread runs all bridge and network work, so ticker jobs and manual operations never
     * overlap.
     */
    private final ExecutorService authorizationIo = Executors.newSingleThreadExecutor();
    private final SharedPreferences preferences;
    private final Host host;
    /**
     * Last accepted status, replaced only through accept(), which refuses snapshots with a lower
     * generation.
     */
    private JSONObject status = new JSONObject();
    private AlertDialog authorizationDialog;
    private DialogSession authorizationSession;
    private TextView statusText;
    private TextView hintText;
    private AuthorizationQrView qrView;
    private DrawingActionButton saveButton;
    private DrawingActionButton refreshButton;
    private DrawingActionButton enterButton;
    private DrawingActionButton lanButton;
    private TextView lanText;
    /**
     * Volatile because the executor reads these to abort work. The ticker runs only while all
     * three allow it.
     */
    private volatile boolean active, started, closed;
    /**
     * dialogEpoch changes whenever a dialog is created or torn down. manualGeneration changes per
     * manual operation and on teardown, so a stale completion fails both checks.
     */
    private long dialogEpoch, manualGeneration;
    /**
     * Captured at the start of each LAN exchange. Any increment, from pause, teardown or a manual
     * refresh, makes requireLanSession() abort that exchange.
     */
    private volatile long lanEpoch;
    /**
     * A completion that arrived while paused. resume() delivers it, and only the latest one is
     * kept.
     */
    private DeferredCompletion deferredCompletion;
    private volatile boolean manualOperation;
    /**
     * Keeps at most one ticker job queued or running. The main-thread post clears it.
     */
    private final AtomicBoolean renewalInFlight = new AtomicBoolean();
    private volatile long lastLanHeartbeat;
    /**
     * Starts at minus the retry interval, so the first check of elapsed minus lastLanAttempt is at
     * least 30000 and the first attempt is not delayed.
     */
    private volatile long lastLanAttempt = -LAN_RETRY_MS;
    /**
     * elapsedRealtime of the last personal refresh, mirrored in preferences so that the interval
     * survives a restart.
     */
    private volatile long lastPersonalRefresh;
    private volatile String lanMessage = "连接企业 Wi-Fi 后自动获取授权";
    private String qrUrl = "";
    private String savedQrUri = "";
    /**
     * Each tick queues at most one status job and then always reschedules itself, unless it has
     * stopped because the controller is inactive, not started or closed.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!active || !started || closed) return;
            // Skipped during a manual operation so that the ticker does not race a user-started
            // bridge exchange.
            if (!manualOperation && renewalInFlight.compareAndSet(false, true)) {
                authorizationIo.execute(() -> {
                    JSONObject latest;
                    boolean signedIn = false;
                    try {
                        latest = call("auth_status");
                        long elapsed = SystemClock.elapsedRealtime();
                        // The enterprise heartbeat is due after max(15, renew_after_seconds)
                        // seconds. For example, renew_after_seconds of 10 gives 15000 ms, and a
                        // missing value gives 30000 ms.
                        if (!manualOperation && active && signedEnterprise(latest)
                                && elapsed - lastLanHeartbeat >= Math.max(
                                    15, latest.optLong("renew_after_seconds", 30)) * 1000L) {
                            lastLanHeartbeat = elapsed;
                            try {
                                latest = renewEnterprise();
                            } catch (Exception ignored) {
                                latest = call("auth_status");
                                lanMessage = "等待企业 Wi-Fi，席位按签名期限有效";
                            }
                        } else if (!manualOperation && active && !signedPersonal(latest)
                                && !signedEnterprise(latest)
                                && (authorizationDialog != null
                                    || "enterprise".equals(latest.optString("source")))
                                && elapsed - lastLanAttempt >= LAN_RETRY_MS) {
                            lastLanAttempt = elapsed;
                            try {
                                latest = connectLan();
                                if (signedEnterprise(latest)) signedIn = true;
                            } catch (Exception ignored) {
                                latest = call("auth_status");
                            }
                        }
                        // Read before the personal sync, so signedIn is set only when a scan that
                        // was awaited actually produced a signed personal license.
                        boolean activationWindow = activationPending();
                        long refreshInterval = activationWindow
                            ? ACTIVATION_REFRESH_MS : PERSONAL_REFRESH_MS;
                        // Enterprise seats take precedence, so no personal refresh runs while one
                        // is valid. The interval is 5000 ms inside the activation window and
                        // 120000 ms otherwise.
                        if (active && !signedEnterprise(latest) &&
                            (activationWindow || signedPersonal(latest))
                                && elapsed - lastPersonalRefresh >= refreshInterval) {
                            // Recorded before the network call, so a failing request still waits a
                            // full interval before the next try.
                            rememberPersonalRefresh(elapsed);
                            try {
                                latest = synchronizePersonal();
                                if (activationWindow && signedPersonal(latest)) {
                                    signedIn = true;
                                }
                            } catch (Exception ignored) {
                                latest = call("auth_status");
                            }
                        }
                    } catch (Exception e) {
                        latest = object("permitted", false, "message",
                            "本地授权记录无法验证。");
                    }
                    // Copied into effectively final locals for use by the main-thread lambda.
                    JSONObject resolved = latest; boolean shouldEnter = signedIn;
                    main.post(() -> {
                        // Cleared before the activity check, so a later resume can queue new work.
                        renewalInFlight.set(false);
                        if (!active || !started || closed) return;
                        // The host hears about the status only when it is accepted and no manual
                        // operation owns the flow. run() reports its own result.
                        if (accept(resolved) && !manualOperation)
                            host.authorizationChanged(resolved);
                        updateVisibleStatus();
                        // Automatic entry happens only after a fresh signed result from this tick.
                        // Merely being permitted already does not trigger it.
                        if (shouldEnter && !manualOperation && permitted()
                            && host.available()) finishAuthorization();
                    });
                });
            }
            // Reschedules every 5000 ms during the activation window and every 15000 ms otherwise.
            scheduleTicker(activationPending()
                ? ACTIVATION_REFRESH_MS : PERSONAL_REFRESH_MS / 8);
        }
    };

    ProductAuthorizationController(Activity activity, ExecutorService ignored,
            Handler main, SharedPreferences preferences, Host host) {
        this.activity = activity;
        this.main = main;
        this.preferences = preferences;
        this.host = host;
        long now = SystemClock.elapsedRealtime();
        long stored = preferences.getLong(LAST_PERSONAL_REFRESH, 0L);
        // elapsedRealtime restarts at boot, so a stored value larger than now comes from an
        // earlier boot and is reset to 0. That makes the first refresh due at once.
        lastPersonalRefresh = stored >= 0L && stored <= now ? stored : 0L;
    }

    /**
     * A snapshot without "generation" is always accepted. One with a generation is rejected only
     * when it is lower than the current one, where a missing current generation counts as 0.
     */
    boolean accept(JSONObject next) {
        if (next == null) return false;
        if (next.has("generation")
                && next.optLong("generation") < status.optLong("generation")) return false;
        status = next; return true;
    }
    /**
     * Marks the bridge as ready. If the screen is already active, resume() starts the ticker now
     * rather than waiting for the next resume.
     */
    void initialized(JSONObject next) {
        accept(next); started = true; if (active) resume();
    }

    /**
     * Valid personal or enterprise signatures authorize, and so does a permitted status whose
     * source is "development".
     */
    boolean permitted() {
        return signedPersonal(status) || signedEnterprise(status)
            || (status.optBoolean("permitted")
                && "development".equals(status.optString("source")));
    }

    /**
     * Checked in order: development source, then enterprise, then personal, then the unauthorized
     * text.
     */
    String brief() {
        if ("development".equals(status.optString("source"))) return "本地测试候选";
        if (signedEnterprise(status)) return "局域网产品授权有效";
        return signedPersonal(status) ? "产品授权有效" : "查找与导通需授权";
    }

    /**
     * Delivers a completion parked while paused before restarting the ticker, which first fires
     * after 1 s.
     */
    void resume() {
        if (closed) return;
        active = true;
        DeferredCompletion completion = deferredCompletion;
        deferredCompletion = null;
        if (completion != null) deliverCompletion(completion);
        scheduleTicker(1000L);
    }

    void pause() {
        active = false;
        // Increments the LAN epoch so that an in-flight LAN probe aborts at its next checkpoint.
        lanEpoch++;
        main.removeCallbacks(ticker);
    }

    void close() {
        pause();
        closed = true;
        started = false;
        // Silent dismissal, so the host gets no authorizationDismissed callback on shutdown.
        dismissAuthorizationDialog(false, true);
        // Interrupts any running bridge or network job and refuses further submissions.
        authorizationIo.shutdownNow();
    }

    private void scheduleTicker(long delayMs) {
        main.removeCallbacks(ticker);
        // A development status stops the ticker entirely, since it needs no renewal.
        if (!active || !started || closed
                || "development".equals(status.optString("source"))) return;
        main.postDelayed(ticker, delayMs);
    }

    void show() {
        if (!host.available()) return;
        // An unauthorized user opening the dialog makes the next tick eligible for a LAN attempt
        // immediately.
        if (!permitted()) lastLanAttempt = -LAN_RETRY_MS;
        // Any previous dialog is torn down silently first, so only one session is ever current.
        dismissAuthorizationDialog(false, true);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Rect usable = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(usable);
        // Uses the visible frame when it is known, which excludes system bars. Otherwise the full
        // display height is used.
        int usableHeight = usable.height() > 0
            ? Math.min(metrics.heightPixels, usable.height()) : metrics.heightPixels;
        int dialogWidth = Math.min(dp(480), metrics.widthPixels - dp(32));
        int contentWidth = dialogWidth - dp(32);
        // Height reserved for the title, close button and padding, with part of it scaling with
        // the font size.
        int chromeHeight = dp(140) + Math.round(28f * metrics.scaledDensity);
        // For example, at density 3 with a 1080 px width, dialogWidth is min(1440, 984) = 984 and
        // contentWidth is 888. chromeHeight is 420 + 84 = 504, so a usable height of 2200 gives a
        // bodyHeight of 1696.
        int bodyHeight = Math.max(dp(96), usableHeight - chromeHeight);
        // The side-by-side layout is used only in landscape and only when at least 328 dp of
        // content width exists, which leaves 192 dp beside the QR code for text.
        boolean wideLayout = metrics.widthPixels > metrics.heightPixels
            && contentWidth >= dp(328);
        int qrSize;
        if (wideLayout) {
            qrSize = Math.min(dp(192), Math.min(bodyHeight,
                contentWidth - dp(192)));
        } else {
            // In portrait the QR code takes what is left after the text blocks. Continuing the
            // example, textHeight is 432 + 300 = 732, so qrSize is min(792, min(888, max(288,
            // 964))) = 792.
            int textHeight = dp(144)
                + Math.round(100f * metrics.scaledDensity);
            qrSize = Math.min(dp(264), Math.min(contentWidth,
                Math.max(dp(96), bodyHeight - textHeight)));
        }
        LinearLayout content = column();
        if (wideLayout) {
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
        }
        statusText = text("", wideLayout ? 13 : 15, TEXT);
        statusText.setGravity(wideLayout ? Gravity.START : Gravity.CENTER);
        qrView = new AuthorizationQrView(activity);
        LinearLayout.LayoutParams qrLayout =
            new LinearLayout.LayoutParams(qrSize, qrSize);
        qrLayout.gravity = wideLayout ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
        hintText = text("二维码生成中…", wideLayout ? 12 : 14, MUTED);
        hintText.setGravity(wideLayout ? Gravity.START : Gravity.CENTER);
        LinearLayout lanRow = new LinearLayout(activity);
        lanRow.setGravity(Gravity.CENTER_VERTICAL);
        // The tag lets the status label be found by tag elsewhere.
        lanText = text(lanMessage, 12, MUTED); lanText.setTag("cgs_authorization_lan_status");
        // -2 is WRAP_CONTENT, and the label takes the width left beside the 48 dp LAN button.
        lanRow.addView(lanText, new LinearLayout.LayoutParams(0, -2, 1f));
        lanButton = action("pair", "重新查找局域网授权",
            this::retryLanAutomatically);
        lanButton.setTag("cgs_authorization_lan_button");
        lanRow.addView(lanButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        saveButton = action("save", "保存授权二维码", this::saveQr);
        // Enabled only after a valid QR matrix has been shown.
        saveButton.setEnabled(false);
        refreshButton = action("personal_check", "刷新扫码状态", this::refreshPersonal);
        enterButton = action("enter", "进入图纸查看器", () -> {
            // Re-checks permission at click time, since the button state may lag the status.
            if (permitted()) finishAuthorization();
        });
        for (DrawingActionButton button : new DrawingActionButton[] {
                saveButton, refreshButton, enterButton }) {
            // The three buttons share the row width equally.
            LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(0, dp(48), 1f);
            layout.leftMargin = dp(4); layout.rightMargin = dp(4);
            buttons.addView(button, layout);
        }
        // -1 is MATCH_PARENT for width.
        LinearLayout.LayoutParams buttonLayout =
            new LinearLayout.LayoutParams(-1, dp(48));
        buttonLayout.topMargin = dp(wideLayout ? 12 : 14);
        if (wideLayout) {
            content.addView(qrView, qrLayout);
            LinearLayout side = column();
            side.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams hintLayout =
                new LinearLayout.LayoutParams(-1, -2);
            hintLayout.topMargin = dp(8);
            side.addView(hintText, hintLayout);
            side.addView(lanRow, new LinearLayout.LayoutParams(-1, dp(52)));
            side.addView(buttons, buttonLayout);
            LinearLayout.LayoutParams sideLayout =
                new LinearLayout.LayoutParams(0, -2, 1f);
            sideLayout.leftMargin = dp(16);
            content.addView(side, sideLayout);
        } else {
            content.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
            qrLayout.topMargin = dp(14); qrLayout.bottomMargin = dp(12);
            content.addView(qrView, qrLayout);
            content.addView(hintText, new LinearLayout.LayoutParams(-1, -2));
            content.addView(lanRow, new LinearLayout.LayoutParams(-1, dp(52)));
            content.addView(buttons, buttonLayout);
        }
        // The session object carries the authorized and silent flags from
        // dismissAuthorizationDialog() to this dialog's dismiss listener.
        DialogSession session = new DialogSession();
        session.dialog = new AppIconDialog.Builder(activity)
            .setTitle("功能授权")
            .setView(content)
            .setNegativeButton("关闭", (dialog, which) ->
                dismissAuthorizationDialog(false, false))
            .create();
        authorizationSession = session;
        authorizationDialog = session.dialog;
        // Changes the epoch so that completions started before this dialog existed are ignored.
        dialogEpoch++;
        authorizationDialog.setOnDismissListener(dialog -> {
            // dismissAuthorizationDialog() clears the references before dismissing, so this check
            // is false there. It is true only when the dialog was closed some other way, for
            // example from the close button or by cancelling.
            boolean current = authorizationSession == session;
            if (current) { clearDialogReferences(); dialogEpoch++; }
            if (!session.silent) {
                // Closing without success ends the activation window and returns the ticker to the
                // 15 s cadence.
                if (!session.authorized) {
                    clearActivation(); scheduleTicker(PERSONAL_REFRESH_MS / 8);
                }
                host.authorizationDismissed(session.authorized);
            }
        });
        updateVisibleStatus();
        authorizationDialog.show();
        // Fetches the QR payload from the bridge in the background. The dialog may have been
        // closed by the time the result arrives, hence the null checks.
        run("正在生成授权二维码…", () -> call("auth_qr"), value -> {
            if (qrView == null || authorizationDialog == null) return;
            try {
                String source = value.getString("url");
                Uri qrEntry = Uri.parse(source);
                // The fragment carries the payment path and query that the QR code points to.
                Uri target = Uri.parse("https://auth-portal.example" + qrEntry.getFragment());
                // Accepts only an https URL on the expected host, with no explicit port or user
                // info and a path of /auth or /auth/. Its fragment must lead to /pay with the
                // expected product and this device's machine id from the current status.
                if (!"https".equals(qrEntry.getScheme())
                        || !"auth-portal.example".equals(qrEntry.getHost())
                        || qrEntry.getPort() != -1
                        || qrEntry.getUserInfo() != null
                        || !("/auth".equals(qrEntry.getPath())
                            || "/auth/".equals(qrEntry.getPath()))
                        || !"/pay".equals(target.getPath())
                        || !"DWG_Viewer".equals(target.getQueryParameter("product"))
                        || !status.optString("machine")
                            .equals(target.getQueryParameter("machine"))) {
                    throw new IllegalArgumentException("官方授权二维码身份无效。");
                }
                // Each string in "rows" is one row of QR modules, handed to the view together with
                // the quiet-zone width.
                JSONArray array = value.getJSONArray("rows");
                String[] rows = new String[array.length()];
                for (int index = 0; index < rows.length; index++) {
                    rows[index] = array.getString(index);
                }
                qrView.setModules(rows, value.getInt("quiet_zone"));
                qrUrl = source; saveButton.setEnabled(true);
                hintText.setText("微信扫一扫\n同一手机请保存二维码，再从相册识别");
                // Opens the activation window only when no signed personal license exists yet. A
                // failed commit there throws and is reported through host.error.
                if (!signedPersonal(status)) rememberActivation();
                // Starts polling within a second, at the 5 s activation cadence.
                updateVisibleStatus(); scheduleTicker(1000L);
            } catch (Exception e) {
                host.error(e.getMessage() == null
                    ? "无法显示官方授权二维码。" : e.getMessage());
            }
        });
    }

    /**
     * Rebuilds all visible text and button states from the current status and flags. It does
     * nothing once the dialog references have been cleared.
     */
    private void updateVisibleStatus() {
        if (statusText == null) return;
        String text = brief();
        if (status.optLong("expires_at") > 0L) {
            // expires_at is in epoch seconds, hence the factor of 1000.
            text += "\n有效期：" + DateFormat.getDateTimeInstance().format(
                new Date(status.optLong("expires_at") * 1000L));
        }
        if (activationPending()) text += "\n等待扫码，完成后返回 APP";
        if ("development".equals(status.optString("source"))) {
            text += "\n内部 QA，不代表商业授权";
        }
        statusText.setText(text);
        if (lanText != null) {
            lanText.setText(signedEnterprise(status) ? "已自动连接企业 Wi-Fi 授权" : lanMessage);
        }
        // The LAN button is also disabled while a ticker job runs, because both may use the LAN
        // and the bridge.
        if (lanButton != null) lanButton.setEnabled(!manualOperation && !renewalInFlight.get());
        if (saveButton != null) saveButton.setEnabled(
            !manualOperation && qrView != null && qrView.moduleRows().length > 0);
        if (refreshButton != null) refreshButton.setEnabled(!manualOperation);
        if (enterButton != null) enterButton.setEnabled(!manualOperation && permitted());
    }


    /**
     * Keeps an existing window rather than extending it. The window is written with a synchronous
     * commit, so activationPending() sees it at once from any thread.
     */
    private void rememberActivation() {
        if (activationPending()) return;
        long now = System.currentTimeMillis();
        boolean stored = preferences.edit()
            .putLong(ACTIVATION_START, now)
            .putLong(ACTIVATION_UNTIL, now + ACTIVATION_WINDOW_MS)
            .putString(ACTIVATION_SOURCE, "qr")
            .commit();
        if (!stored) throw new IllegalStateException("无法保存扫码等待状态。");
        // A negative last-refresh time makes the first personal refresh due on the next tick.
        // Removing the stored copy makes a restart fall back to 0 as well.
        lastPersonalRefresh = -PERSONAL_REFRESH_MS;
        preferences.edit().remove(LAST_PERSONAL_REFRESH).apply();
    }

    /** True while a QR scan started in the last activation window is still awaited. */
    private boolean activationPending() {
        // With a start time T, the window is pending for wall-clock times from T − 30000 up to T +
        // 600000, and only while the source is "qr" and the stored span is exactly 10 minutes.
        long now = System.currentTimeMillis();
        long started = preferences.getLong(ACTIVATION_START, 0L);
        long deadline = preferences.getLong(ACTIVATION_UNTIL, 0L);
        return "qr".equals(preferences.getString(ACTIVATION_SOURCE, ""))
            && started > 0L && now >= started - ACTIVATION_GRACE_MS
            && now < deadline
            && deadline - started == ACTIVATION_WINDOW_MS;
    }

    /**
     * Applied asynchronously, but the in-memory preferences change immediately, so
     * activationPending() turns false at once.
     */
    private void clearActivation() {
        preferences.edit().remove(ACTIVATION_START).remove(ACTIVATION_UNTIL)
            .remove(ACTIVATION_SOURCE).apply();
    }

    private void rememberPersonalRefresh(long elapsedRealtime) {
        lastPersonalRefresh = elapsedRealtime;
        preferences.edit().putLong(LAST_PERSONAL_REFRESH, elapsedRealtime).apply();
    }

    /**
     * The bridge opens a refresh with a generation and license id, the license is fetched over the
     * network, and the response goes back wrapped as code 0 with the same generation. An HTTP
     * status failure is reported to the bridge, while other errors propagate to the caller.
     */
    private JSONObject synchronizePersonal() throws Exception {
        JSONObject cloudStart = call("auth_begin_refresh");
        long generation = cloudStart.getLong("generation");
        try {
            JSONObject response = AndroidAuthorizationClient.fetchPersonal(
                call("auth_status").getString("machine"),
                cloudStart.optString("license_id"));
            return call("auth_cloud_response", "generation", generation,
                "response", object("code", 0, "data", response));
        } catch (AndroidAuthorizationClient.HttpStatusException failure) {
            return call("auth_cloud_failure", "http_status", failure.statusCode,
                "generation", generation);
        }
    }

    private void refreshPersonal() {
        // Aborts any LAN probe in progress so that it does not compete with the manual check.
        lanEpoch++;
        try {
            // The window is opened on the main thread before the background work, and a storage
            // failure stops the action.
            if (!signedPersonal(status)) rememberActivation();
        } catch (Exception e) { host.error(e.getMessage()); return; }
        run("正在检查扫码授权…", () -> {
            rememberPersonalRefresh(SystemClock.elapsedRealtime());
            return synchronizePersonal();
        }, value -> {
            // Enters only if the status accepted after the sync permits access. Otherwise a short
            // notice is shown and the dialog stays open.
            if (permitted()) finishAuthorization();
            else {
                updateVisibleStatus();
                Toast.makeText(activity, "尚未取得签名授权，请在微信完成扫码", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void finishAuthorization() {
        // Requires a showing dialog, so that repeated triggers from the ticker and the buttons
        // continue only once.
        if (!permitted() || authorizationDialog == null || !authorizationDialog.isShowing()) return;
        clearActivation();
        dismissAuthorizationDialog(true, false);
        host.continueAfterAuthorization();
    }

    /**
     * Both branches run off the main thread and copy the rows first, because the view may go away
     * before the work runs.
     */
    private void saveQr() {
        if (qrView == null || qrView.moduleRows().length == 0) return;
        final String[] rows = qrView.moduleRows();
        // Below API 29 the PNG is staged in the cache, and the user picks a destination.
        // importDocument() completes the save when the picker returns.
        if (Build.VERSION.SDK_INT < 29) {
            run("正在准备授权二维码…", () -> {
                try (OutputStream output =
                        new FileOutputStream(pendingQrPng())) { writePng(output, rows); }
                return object();
            }, value -> {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_TITLE, "图纸查看器授权二维码.png");
                try { activity.startActivityForResult(intent, SAVE_QR); }
                catch (Exception e) { host.error("系统没有可用的图片保存器。"); }
            });
            return;
        }
        run("正在保存授权二维码…", () -> {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME,
                "图纸查看器授权二维码-" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/DWG_Viewer");
            // The image stays pending, so it is hidden from other apps until it has been written
            // and published.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri item = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if(item==null)throw new IllegalStateException("无法创建相册图片。");
            try {
                writePng(item, rows);
                ContentValues publish=new ContentValues();
                publish.put(MediaStore.Images.Media.IS_PENDING,0);
                // Publishing must update exactly one row. Any failure, including this one, deletes
                // the half-created item before rethrowing.
                if(activity.getContentResolver().update(item,publish,null,null)!=1)
                    throw new IllegalStateException("二维码相册图片未能发布。");
                return object("saved_uri", item.toString());
            } catch(Exception error) {
                activity.getContentResolver().delete(item,null,null);
                throw error;
            }
        }, this::savedQr);
    }

    boolean handles(int request) { return request == SAVE_QR; }

    /**
     * Copies the staged PNG to the chosen document in 8 KB chunks, then deletes the staged file. A
     * missing staged file means the user must save again.
     */
    void importDocument(int request, Uri destination) {
        if (request != SAVE_QR || destination==null) return;
        run("正在保存授权二维码…", () -> {
            File pending=pendingQrPng();
            if(!pending.isFile())
                throw new IllegalStateException("待保存二维码已失效，请重新保存。");
            try (FileInputStream input=new FileInputStream(pending);
                    OutputStream output=activity.getContentResolver()
                        .openOutputStream(destination,"w")) {
                if(output==null)
                    throw new IllegalStateException("无法保存二维码图片。");
                byte[] buffer=new byte[8192];
                int count;
                while((count=input.read(buffer))!=-1)
                    output.write(buffer,0,count);
                output.flush();
            }
            pending.delete();
            return object("saved_uri", destination.toString());
        }, this::savedQr);
    }

    private File pendingQrPng() {
        return new File(activity.getCacheDir(),"authorization-qr-pending.png");
    }

    private void writePng(Uri item, String[] rows) throws Exception {
        try (OutputStream output = activity.getContentResolver()
                .openOutputStream(item, "w")) {
            // openOutputStream can return null, and that is treated as a save failure.
            if (output == null) throw new IllegalStateException("无法保存二维码图片。");
            writePng(output, rows);
        }
    }

    private void writePng(OutputStream output, String[] rows) throws Exception {
        Bitmap bitmap = AuthorizationQrView.pngBitmap(rows);
        try {
            // PNG compression is lossless, so the quality value has no effect. A false return is
            // turned into an error.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                throw new IllegalStateException("无法保存二维码图片。");
            output.flush();
        } finally {
            // Recycled even on failure, because the bitmap exists only for this write.
            bitmap.recycle();
        }
    }

    private void savedQr(JSONObject value) {
        savedQrUri = value.optString("saved_uri");
        if (hintText != null) {
            hintText.setText("二维码已保存\n微信扫一扫 → 相册识别，完成后返回 APP");
        }
        Toast.makeText(activity, "二维码已保存，请在微信从相册识别",
            Toast.LENGTH_SHORT).show();
    }

    String qrUrlForTesting() { return qrUrl; }
    String lastSavedQrUriForTesting() { return savedQrUri; }

    /**
     * Requires permitted and valid flags, the expected product and the source "personal".
     * signedEnterprise below differs only in the source.
     */
    private static boolean signedPersonal(JSONObject value) {
        return value != null && value.optBoolean("permitted") && value.optBoolean("valid")
            && "DWG_Viewer".equals(value.optString("product"))
            && "personal".equals(value.optString("source"));
    }

    private static boolean signedEnterprise(JSONObject value) {
        return value != null && value.optBoolean("permitted") && value.optBoolean("valid")
            && "DWG_Viewer".equals(value.optString("product"))
            && "enterprise".equals(value.optString("source"));
    }

    /**
     * Refused while a ticker job is in flight, because that job may be using the LAN.
     */
    private void retryLanAutomatically() {
        if (manualOperation || renewalInFlight.get() || !host.available()) return;
        run("正在自动查找局域网授权…", () -> {
            // Recorded as an attempt, so the ticker waits a full retry interval after this manual
            // try.
            lastLanAttempt = SystemClock.elapsedRealtime();
            return connectLan();
        }, value -> {
            if (signedEnterprise(status)) finishAuthorization();
            else updateVisibleStatus();
        });
    }

    /**
     * Tries at most four probed origins. For each, it bootstraps with a fresh nonce, lets the
     * bridge verify the configuration, connects, registers a random instance id and requests a
     * seat. The first signed enterprise result is returned, and its origin is remembered for later
     * discovery.
     */
    private JSONObject connectLan() throws Exception {
        long session = lanEpoch;
        AndroidLanDiscovery.Snapshot snapshot = AndroidLanDiscovery.snapshot(
            activity, preferences.getString(LAN_ORIGIN, ""));
        if (!snapshot.available) {
            lanMessage = "未连接企业 Wi-Fi，可使用扫码授权";
            return call("auth_status");
        }
        lanMessage = "正在查找 Wi-Fi 授权服务器…";
        // Posted because this runs on the executor, while views may only change on the main
        // thread.
        main.post(this::updateVisibleStatus);
        int tried = 0;
        for (String origin : snapshot.probe()) {
            // Outside the try block, so a cancelled session aborts the whole probe. Cancellations
            // inside the try instead reach this check on the next iteration.
            requireLanSession(session);
            // The counter increments before the check, so a fifth origin breaks out with tried at
            // 5. Only tried == 0 picks the "no server found" message.
            if (++tried > 4) break; String nonce = nonce(), clientNonce = nonce();
            try {
                JSONObject bootstrap = AndroidAuthorizationClient.publicEnterpriseBootstrap(
                    origin, nonce, snapshot);
                requireLanSession(session);
                AndroidAuthorizationClient.EnterpriseTransport transport =
                    AndroidAuthorizationClient.enterprise(origin, bootstrap, (bootOrigin, config) -> {
                        requireLanSession(session);
                        return call("auth_enterprise_bootstrap", "response", config,
                            "nonce", nonce, "server_url", bootOrigin);
                    }, snapshot);
                requireLanSession(session);
                JSONObject baseline = transport.connect(nonce,
                    bootstrap.getString("descriptor_token"),
                    call("auth_status").getString("machine"),
                    clientNonce, "");
                requireLanSession(session);
                call("auth_enterprise_config", "response", baseline,
                    "instance_id", UUID.randomUUID().toString().replace("-", ""),
                    "nonce", nonce);
                requireLanSession(session);
                JSONObject granted = enterpriseExchange(snapshot, "acquire", session);
                if (signedEnterprise(granted)) {
                    preferences.edit().putString(LAN_ORIGIN, origin).apply();
                    lastLanHeartbeat = SystemClock.elapsedRealtime();
                    lanMessage = "已自动连接企业 Wi-Fi 授权";
                    return granted;
                }
                // A response that is not a signed seat moves on to the next origin without
                // cancelling the nonce. Only exceptions reach the cancel below.
                continue;
            } catch (Exception ignored) { }
            // Tells the bridge to drop the pending bootstrap for this nonce. A failure here is
            // ignored so that probing continues.
            try { call("auth_enterprise_cancel", "nonce", nonce); }
            catch (Exception ignored) { }
        }
        lanMessage = tried == 0
            ? "未发现企业授权服务，连接企业 Wi-Fi 后将自动重试"
            : "未取得有效席位，请联系企业管理员或使用扫码授权";
        return call("auth_status");
    }

    /**
     * Sends a heartbeat to the remembered origin. When the Wi-Fi snapshot is unavailable it only
     * reads the status, leaving the seat to its signed expiry.
     */
    private JSONObject renewEnterprise() throws Exception {
        long session = lanEpoch;
        AndroidLanDiscovery.Snapshot snapshot = AndroidLanDiscovery.snapshot(
            activity, preferences.getString(LAN_ORIGIN, ""));
        if (!snapshot.available) return call("auth_status");
        return enterpriseExchange(snapshot, "heartbeat", session);
    }

    /**
     * The bridge builds a signed request plan for the route. The transport callback asks the
     * bridge for a fresh plan whenever one is needed again. The answer, or an HTTP failure, goes
     * back to the bridge under the first plan's generation.
     */
    private JSONObject enterpriseExchange(
            AndroidLanDiscovery.Snapshot snapshot, String path, long session) throws Exception {
        requireLanSession(session);
        JSONObject plan = call("auth_enterprise_request", "route", path, "borrow_hours", 0);
        try {
            requireLanSession(session);
            JSONObject response = AndroidAuthorizationClient.sendEnterprise(plan,
                (origin, envelope) -> {
                requireLanSession(session);
                return call("auth_enterprise_request", "route", path, "borrow_hours", 0);
            }, snapshot);
            requireLanSession(session);
            return call("auth_enterprise_response", "response", response,
                "generation", plan.getLong("generation"));
        } catch (AndroidAuthorizationClient.HttpStatusException failure) {
            requireLanSession(session);
            return call("auth_enterprise_failure", "http_status", failure.statusCode,
                "generation", plan.getLong("generation"));
        }
    }

    /**
     * Called between every blocking step, so a pause, teardown or manual refresh stops a LAN
     * exchange before the next bridge call.
     */
    private void requireLanSession(long session) {
        if (closed || !active || session != lanEpoch) {
            throw new IllegalStateException("局域网连接已取消。");
        }
    }

    private static String nonce() {
        // 32 random bytes give 64 lowercase hex characters.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder(64);
        for (byte value : random) hex.append(String.format(
            Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    private DrawingActionButton action(String id, String contentDescription,
            Runnable run) {
        DrawingActionButton button =
            new DrawingActionButton(activity, id, contentDescription, PANEL, ACCENT);
        button.setOnClickListener(view -> run.run());
        return button;
    }
    private LinearLayout column()
    { LinearLayout r = new LinearLayout(activity); r.setOrientation(
        LinearLayout.VERTICAL); return r; }
    private TextView text(String value,int size,int colour) { TextView r=new TextView(activity); r.setText(value); r.setTextSize(size); r.setTextColor(colour); return r; }
    /**
     * Converts dp to pixels with rounding, for example dp(48) at density 2.75 gives 132.
     */
    private int dp(int value){ return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * The flags are stored on the session for its dismiss listener, and the references are cleared
     * before dismiss() so that the listener sees the session as no longer current.
     */
    private void dismissAuthorizationDialog(boolean authorized, boolean silent) {
        DialogSession session = authorizationSession;
        if (session == null) return;
        session.authorized = authorized;
        session.silent = silent;
        clearDialogReferences();
        dialogEpoch++;
        session.dialog.dismiss();
    }

    private void clearDialogReferences() {
        authorizationSession=null;
        authorizationDialog=null; statusText=null; hintText=null; lanText=null; qrView=null;
        saveButton=null; refreshButton=null; enterButton=null; lanButton=null;
        // Invalidating the LAN epoch and the manual generation makes any in-flight LAN probe or
        // run() result from this dialog be discarded.
        lanEpoch++;
        manualGeneration++; manualOperation=false; deferredCompletion=null;
    }

    /**
     * Results from an older dialog or operation are dropped. While paused the completion is parked
     * rather than touching the host, and the host is told about the status before the success or
     * error callback.
     */
    private void deliverCompletion(DeferredCompletion completion) {
        if (closed || completion.epoch != dialogEpoch
                || completion.generation != manualGeneration) return;
        if (!active) {
            deferredCompletion = completion; return;
        }
        host.authorizationChanged(status);
        updateVisibleStatus();
        if (completion.problem != null) host.error(completion.problem);
        else if (completion.done != null) completion.done.accept(completion.value);
    }
    private void run(String description, Work work, Done done) {
        // Only one manual operation runs at a time. A second request made while one is running is
        // ignored rather than queued.
        if (closed || !host.available() || manualOperation) return;
        long epoch = dialogEpoch; long generation = ++manualGeneration;
        manualOperation = true;
        updateVisibleStatus();
        authorizationIo.execute(() -> {
            JSONObject value = null; String error = null;
            try { value=work.run(); }
            catch(Exception e){ error = e.getMessage(); if(error==null) error="扫码授权操作未完成，请重试。"; }
            // The status is always re-read after the work, even when it failed, so the UI reflects
            // the bridge's state.
            JSONObject latest; try { latest = call("auth_status"); }
            catch (Exception e) {
                latest = object("permitted", false, "message",
                    "本地授权记录无法验证。");
            }
            JSONObject resolved=value; JSONObject snapshot=latest; String problem=error;
            main.post(() -> {
                // Only the operation still current for this dialog clears the busy flag and
                // applies its result.
                boolean current = !closed && epoch == dialogEpoch
                    && generation == manualGeneration;
                if (!current) return;
                manualOperation = false;
                accept(snapshot);
                deliverCompletion(new DeferredCompletion(
                    epoch, generation, resolved, problem, done));
            });
        });
    }

    /**
     * Adds "op" to the key/value pairs, sends the JSON text to the native bridge and returns its
     * "data" object. A reply without a true "ok" throws with the bridge's error text, and a
     * missing data object also throws.
     */
    private static JSONObject call(String op, Object... values) throws Exception {
        JSONObject request = object(values); request.put("op", op);
        JSONObject envelope = new JSONObject(NativeBridge.call(request.toString()));
        if (!envelope.optBoolean("ok")) {
            throw new IllegalStateException(envelope.optString(
                "error", "授权框架未接受请求。"));
        }
        JSONObject data = envelope.optJSONObject("data");
        if (data == null) throw new IllegalStateException("授权框架回复缺失。");
        return data;
    }

    /**
     * Takes alternating keys and values. An odd count or a non-String key throws
     * IllegalArgumentException.
     */
    private static JSONObject object(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2)
                object.put((String) values[i], values[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return object;
    }

    private interface Work { JSONObject run() throws Exception; }
    /**
     * Snapshot of a finished run(): the epoch and generation it belongs to, plus either a value or
     * an error message and the callback to run.
     */
    private static final class DeferredCompletion {
        final long epoch, generation;
        final JSONObject value;
        final String problem;
        final Done done;
        DeferredCompletion(long epoch, long generation, JSONObject value,
                String problem, Done done) {
            this.epoch = epoch; this.generation = generation;
            this.value = value; this.problem = problem; this.done = done;
        }
    }
    /**
     * Per-dialog record whose flags, set before dismissal, tell the dismiss listener whether to
     * clear the activation and notify the host.
     */
    private static final class DialogSession {
        AlertDialog dialog;
        boolean authorized;
        boolean silent;
    }
    private interface Done { void accept(JSONObject value); }

    /**
     * Dark panel background, light text, muted secondary text and the accent used by the action
     * buttons.
     */
    private static final int PANEL = Color.rgb(19, 38, 58),
        TEXT = Color.rgb(232, 244, 249),
        MUTED = Color.rgb(153, 180, 200),
        ACCENT = Color.rgb(54, 204, 218);
}
