/*
 * Shows a floating three-row panel of the previous, active and next steps. The user can drag it
 * within its parent and tune its background transparency in a dialog. setWorkspace parses a
 * workspace JSON object into entries, passes them to ContinuityQueueRows.build and paints the
 * returned rows; applyTransparency recolours only the row backgrounds. The position is kept in
 * preferences as normalized fractions from ContinuityQueuePosition, so restorePosition can map it
 * back to pixels whenever the parent or the panel changes size. Touch handling takes every event
 * for the panel, follows one gesture at a time through trackingTouch, dragging and
 * gestureCancelled, and writes the position only when a drag ends with a lift.
 */
package com.daldevia.cgsapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Floating, draggable three-row queue panel whose position and background transparency are saved in preferences. */
final class CompactContinuityQueue extends LinearLayout {
    /**
     * Preference keys: transparency is stored as an int percent, and the position as two float
     * fractions in 0..1 rather than pixels.
     */
    private static final String TRANSPARENCY_KEY = "queue_background_transparency";
    private static final String POSITION_X_KEY = "queue_position_x";
    private static final String POSITION_Y_KEY = "queue_position_y";
    private static final int TEXT = Color.rgb(232, 244, 249);
    private static final int MUTED = Color.rgb(153, 180, 200);

    private final SharedPreferences preferences;
    private final int touchSlop;
    /**
     * Parallel arrays indexed 0..2 in the row order returned by build: previous, active, next.
     */
    private final LinearLayout[] rowViews = new LinearLayout[3];
    private final TextView[] titles = new TextView[3];
    private final ContinuityStatusIcon[] icons = new ContinuityStatusIcon[3];
    private final GradientDrawable[] backgrounds = new GradientDrawable[3];
    /**
     * Starts as three empty rows so that applyRows has data before any workspace arrives.
     */
    private ContinuityQueueRows.Row[] rows = ContinuityQueueRows.build(null, -1, false);
    private String taskId = "";
    private boolean completed;
    private boolean reviewing;
    private int transparency;
    private ViewGroup positionParent;
    /**
     * trackingTouch is true from an accepted ACTION_DOWN until finishTouch runs; while it is set,
     * restorePosition does nothing, so a layout pass cannot move the panel in the middle of a
     * gesture.
     */
    private boolean trackingTouch;
    private boolean dragging;
    private boolean gestureCancelled;
    private float downRawX;
    private float downRawY;
    /**
     * Panel coordinates at ACTION_DOWN; a drag adds the raw-screen deltas to these, and a cancel
     * snaps the panel back to them.
     */
    private float downX;
    private float downY;
    /**
     * Counts the drag positions written to preferences; it is read only by debugSnapshot.
     */
    private int dragCommitCount;
    private final View.OnLayoutChangeListener parentLayoutListener =
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Reacts only to changes in the parent's size, not to moves: any drag in progress is
            // reverted, and the saved fractions are applied again to the new size.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                cancelDrag();
                restorePosition();
            }
        };

    CompactContinuityQueue(Context context, SharedPreferences preferences) {
        super(context);
        this.preferences = preferences;
        // Minimum finger movement in pixels before a press counts as a drag rather than a click.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A stored value outside the range is clamped to 0..95 percent.
        transparency = ContinuityQueueRows.clampTransparency(
            preferences.getInt(TRANSPARENCY_KEY, ContinuityQueueRows.DEFAULT_TRANSPARENCY));
        setOrientation(VERTICAL);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("导通列表，可拖动，松手自动保存位置");
        setClickable(true);
        setFocusable(false);
        // Builds three rows of equal height (height 0, weight 1). Each row is a fixed-width icon
        // followed by a title that fills the remaining width and ends with an ellipsis when it is
        // too long.
        for (int index = 0; index < 3; index++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(6), 0, dp(8), 0);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(5));
            backgrounds[index] = background;
            row.setBackground(background);
            rowViews[index] = row;

            ContinuityStatusIcon icon = new ContinuityStatusIcon(context);
            icons[index] = icon;
            row.addView(icon, new LayoutParams(dp(28), LayoutParams.MATCH_PARENT));

            TextView title = label(14);
            title.setTypeface(null, Typeface.BOLD);
            titles[index] = title;
            // The title is hidden from accessibility because the row's content description, set in
            // applyRows, already carries the row text.
            title.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        applyRows();
        applyTransparency();
    }

    /**
     * Reads steps, the active index, completed, reviewing and task_id; a null workspace resets the
     * panel to three empty rows. A step without an index falls back to its array position, so the
     * step at position 3 becomes index 3. Missing line and circuit ids become a dash, and a
     * missing state becomes pending.
     */
    void setWorkspace(JSONObject workspace) {
        ArrayList<ContinuityQueueRows.Entry> entries = new ArrayList<>();
        JSONArray array = workspace == null ? null : workspace.optJSONArray("steps");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject step = array.optJSONObject(index);
                // Array items that are not objects are skipped.
                if (step != null) entries.add(new ContinuityQueueRows.Entry(step.optInt("index", index), step.optString("line_id", "—"),
                    step.optString("circuit_id", "—"), step.optString("state", "pending")));
            }
        }
        JSONObject active = workspace == null ? null : workspace.optJSONObject("active");
        completed = workspace != null && workspace.optBoolean("completed");
        reviewing = workspace != null && workspace.optBoolean("reviewing");
        taskId = workspace == null ? "" : workspace.optString("task_id", "");
        // A missing active object gives -1, which lets build treat every tested step as a
        // candidate for the previous row and every untested one as a candidate for the next row.
        rows = ContinuityQueueRows.build(entries, active == null ? -1 : active.optInt("index", -1), completed, reviewing);
        applyRows();
    }

    /**
     * Copies the current rows into the views. Rows without an entry use the muted text color; the
     * others take the icon's color, so the title matches the icon.
     */
    private void applyRows() {
        for (int index = 0; index < 3; index++) {
            ContinuityQueueRows.Row row = rows[index];
            int color = ContinuityStatusIcon.colorFor(row.icon);
            icons[index].setStatus(row.icon);
            titles[index].setText(row.title);
            titles[index].setTextColor(row.entry == null ? MUTED : color);
            rowViews[index].setContentDescription(row.accessibleDescription);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent is the coordinate space for setX and setY. The restore is posted because the
        // parent and the panel may still have zero size at attach time, and in that case canPlace
        // turns the call into a no-op.
        if (getParent() instanceof ViewGroup) {
            positionParent = (ViewGroup) getParent();
            positionParent.addOnLayoutChangeListener(parentLayoutListener);
            post(this::restorePosition);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reverts any drag and removes the listener, so a former parent no longer calls into this
        // panel.
        cancelDrag();
        if (positionParent != null) positionParent.removeOnLayoutChangeListener(parentLayoutListener);
        positionParent = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Applies the saved fractions again after the panel itself resizes, because the usable
        // travel range depends on the panel's own size.
        post(this::restorePosition);
    }

    private boolean hasSavedPosition() {
        return preferences.contains(POSITION_X_KEY) && preferences.contains(POSITION_Y_KEY);
    }

    /**
     * Placement needs an attached parent, and both the parent and the panel must have a nonzero
     * width and height.
     */
    private boolean canPlace() {
        return positionParent != null && positionParent.getWidth() > 0
            && positionParent.getHeight() > 0 && getWidth() > 0 && getHeight() > 0;
    }

    /**
     * Clamps pixel coordinates so the panel stays inside the parent with a dp(8) margin, and also
     * returns the matching normalized fractions.
     */
    private ContinuityQueuePosition boundedPosition(float x, float y) {
        return ContinuityQueuePosition.fromPixels(x, y, positionParent.getWidth(),
            positionParent.getHeight(), getWidth(), getHeight(), dp(8));
    }

    private void restorePosition() {
        if (!canPlace() || trackingTouch) return;
        // With saved fractions, the panel goes to the same relative spot in the current parent.
        // Without them it defaults to the top-right corner, dp(8) from the right edge and dp(28)
        // from the top, clamped the same way as a drag.
        ContinuityQueuePosition position = hasSavedPosition()
            ? ContinuityQueuePosition.restore(preferences.getFloat(POSITION_X_KEY, 1f),
                preferences.getFloat(POSITION_Y_KEY, 0f), positionParent.getWidth(),
                positionParent.getHeight(), getWidth(), getHeight(), dp(8))
            : boundedPosition(positionParent.getWidth() - getWidth() - dp(8), dp(28));
        setX(position.x);
        setY(position.y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Because the panel takes every event, the icon and title children never receive touches,
        // and the whole panel acts as one drag or click target.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Returning false when the panel cannot be placed lets the press fall through, so the
            // rest of that gesture does not reach this view.
            if (!canPlace()) return false;
            trackingTouch = true;
            dragging = false;
            gestureCancelled = false;
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            downX = getX();
            downY = getY();
            // Stops ancestors from taking over the gesture while it is being tracked; finishTouch
            // releases this hold.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Events that do not follow an accepted down are ignored.
        if (!trackingTouch) return false;
        // A second finger or a system cancel returns the panel to its starting position and marks
        // the gesture cancelled. After a second finger the gesture stays tracked until the final
        // lift, so it can neither resume dragging nor produce a click.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
            setX(downX);
            setY(downY);
            dragging = false;
            gestureCancelled = true;
            if (action == MotionEvent.ACTION_CANCEL) finishTouch();
            return true;
        }
        // Other actions, such as a secondary pointer lifting, are consumed without any effect.
        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) return true;
        // Cancelled or multi-pointer events never move the panel; they only end tracking when the
        // finger lifts.
        if (gestureCancelled || event.getPointerCount() != 1) {
            if (action == MotionEvent.ACTION_UP) {
                if (!dragging && !gestureCancelled) performClick();
                finishTouch();
            }
            return true;
        }
        // Deltas use raw screen coordinates, which do not shift as the panel moves, unlike
        // event-local coordinates.
        float deltaX = event.getRawX() - downRawX;
        float deltaY = event.getRawY() - downRawY;
        // Comparing squared distances avoids a square root. With a slop of 8 px, a move of (5, 6)
        // gives 61, which is not above 64, so it is still a press; a move of (6, 6) gives 72 and
        // starts a drag.
        if (!dragging && deltaX * deltaX + deltaY * deltaY > touchSlop * touchSlop) {
            dragging = true;
        }
        if (dragging) {
            // Once dragging, each move places the panel at its start position plus the finger
            // delta, clamped to the parent's bounds.
            ContinuityQueuePosition position = boundedPosition(downX + deltaX, downY + deltaY);
            setX(position.x);
            setY(position.y);
            if (action == MotionEvent.ACTION_UP) {
                // Only the final lift of a drag is saved, and it is saved as fractions so the spot
                // scales with later parent sizes; apply writes in the background.
                preferences.edit()
                    .putFloat(POSITION_X_KEY, position.normalizedX)
                    .putFloat(POSITION_Y_KEY, position.normalizedY)
                    .apply();
                dragCommitCount++;
            }
        }
        // A lift with no drag and no cancel counts as a tap and goes through performClick, so
        // click listeners and accessibility services see it.
        if (action == MotionEvent.ACTION_UP) {
            if (!dragging && !gestureCancelled) performClick();
            finishTouch();
        }
        return true;
    }

    private void cancelDrag() {
        // Does nothing outside a gesture; otherwise it snaps the panel back to the down position
        // and clears the gesture state.
        if (!trackingTouch) return;
        setX(downX);
        setY(downY);
        finishTouch();
    }

    private void finishTouch() {
        trackingTouch = false;
        dragging = false;
        gestureCancelled = false;
        // The null check covers a panel that no longer has a parent.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public boolean performClick() {
        // Reports the click as handled whatever the superclass returns.
        super.performClick();
        return true;
    }

    void showTransparencyDialog() {
        // The value when the dialog opens, put back if the dialog closes without saving.
        int saved = transparency;
        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(Color.rgb(10, 21, 36));
        body.setPadding(dp(18), dp(8), dp(18), dp(8));
        TextView value = label(16);
        value.setTextColor(TEXT);
        value.setText(transparencyLabel(transparency));
        body.addView(value);
        TextView explanation = label(12);
        explanation.setTextColor(MUTED);
        explanation.setSingleLine(false);
        explanation.setText("仅调整列表背景；线号、状态与图纸结果圆点保持清晰。");
        body.addView(explanation);
        SeekBar slider = new SeekBar(getContext());
        slider.setMax(ContinuityQueueRows.MAX_TRANSPARENCY);
        slider.setProgress(transparency);
        slider.setContentDescription("列表背景透明度，0 到 95 百分比");
        body.addView(slider, new LayoutParams(-1, dp(48)));
        // Each slider move is previewed live on the panel and updates the label; nothing is stored
        // until Save is pressed.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                transparency = ContinuityQueueRows.clampTransparency(progress);
                applyTransparency();
                value.setText(transparencyLabel(transparency));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // A one-element array is used because a lambda can only capture effectively final locals,
        // yet the Save handler must record acceptance for the dismiss listener.
        boolean[] accepted = new boolean[1];
        AlertDialog dialog = new AppIconDialog.Builder(getContext())
            .setTitle("列表透明度")
            .setView(body)
            .setPositiveButton("保存", (d, which) -> {
                accepted[0] = true;
                preferences.edit().putInt(TRANSPARENCY_KEY, transparency).apply();
            })
            .setNegativeButton("取消", null)
            .create();
        // Runs on every dismissal, including Cancel. Unless Save set the flag, the panel returns
        // to the value it had when the dialog opened.
        dialog.setOnDismissListener(d -> {
            if (!accepted[0]) {
                transparency = saved;
                applyTransparency();
            }
        });
        dialog.show();
    }

    private static String transparencyLabel(int value) {
        return "列表背景透明度 " + value + "%";
    }

    /**
     * Only the backgrounds change, and the fill and stroke share one alpha; for example, the
     * default 22 percent gives an alpha of 199. The middle row, index 1, gets a different and
     * lighter stroke color than the other two rows.
     */
    private void applyTransparency() {
        int alpha = ContinuityQueueRows.backgroundAlpha(transparency);
        for (int index = 0; index < 3; index++) {
            backgrounds[index].setColor(Color.argb(alpha, 12, 27, 43));
            backgrounds[index].setStroke(dp(1), Color.argb(alpha,
                index == 1 ? 54 : 39, index == 1 ? 149 : 61, index == 1 ? 172 : 78));
        }
    }

    /**
     * Gathers the rows, colors, position, preferences and gesture state into JSON without changing
     * any state.
     */
    JSONObject debugSnapshot() throws JSONException {
        JSONArray exposedRows = new JSONArray();
        int[] location = new int[2];
        getLocationOnScreen(location);
        for (int index = 0; index < 3; index++) {
            ContinuityQueueRows.Entry entry = rows[index].entry;
            // visible_caption, visible_detail and visible_text_count are fixed literals; each row
            // holds only one TextView, the title.
            exposedRows.put(new JSONObject()
                .put("role", rows[index].role.name().toLowerCase(Locale.ROOT))
                .put("caption", rows[index].caption)
                .put("title", titles[index].getText().toString())
                .put("detail", rows[index].detail)
                .put("index", entry == null ? -1 : entry.index)
                .put("icon", rows[index].icon.name().toLowerCase(Locale.ROOT))
                .put("icon_color", icons[index].iconColor())
                .put("visible_caption", "")
                .put("visible_detail", "")
                .put("visible_text_count", 1)
                .put("accessible_description", rowViews[index].getContentDescription())
                .put("line_id", entry == null ? JSONObject.NULL : entry.lineId)
                .put("circuit_id", entry == null ? JSONObject.NULL : entry.circuitId)
                .put("state", entry == null ? JSONObject.NULL : entry.state)
                .put("text_color", titles[index].getCurrentTextColor())
                .put("text_alpha", titles[index].getAlpha())
                .put("background_color", backgrounds[index].getColor() == null
                    ? 0 : backgrounds[index].getColor().getDefaultColor()));
        }
        // Fractions are recomputed from the current pixels. When the panel cannot be placed, they
        // fall back to 1.0 and 0.0, the same defaults restorePosition reads from preferences.
        ContinuityQueuePosition position = canPlace() ? boundedPosition(getX(), getY()) : null;
        return new JSONObject()
            .put("task_id", taskId)
            .put("completed", completed)
            .put("reviewing", reviewing)
            .put("row_count", getChildCount())
            .put("transparency_percent", transparency)
            .put("background_alpha", ContinuityQueueRows.backgroundAlpha(transparency))
            .put("saved_transparency_percent", ContinuityQueueRows.clampTransparency(
                preferences.getInt(TRANSPARENCY_KEY, ContinuityQueueRows.DEFAULT_TRANSPARENCY)))
            .put("rows", exposedRows)
            .put("width", getWidth())
            .put("height", getHeight())
            .put("screen_x", location[0])
            .put("screen_y", location[1])
            .put("x", getX())
            .put("y", getY())
            .put("position_saved", hasSavedPosition())
            .put("normalized_x", position == null ? 1.0 : position.normalizedX)
            .put("normalized_y", position == null ? 0.0 : position.normalizedY)
            .put("saved_normalized_x", preferences.getFloat(POSITION_X_KEY, 1f))
            .put("saved_normalized_y", preferences.getFloat(POSITION_Y_KEY, 0f))
            .put("parent_width", positionParent == null ? 0 : positionParent.getWidth())
            .put("parent_height", positionParent == null ? 0 : positionParent.getHeight())
            .put("position_margin", dp(8))
            .put("touch_slop", touchSlop)
            .put("drag_active", dragging)
            .put("tracking_touch", trackingTouch)
            .put("gesture_cancelled", gestureCancelled)
            .put("drag_commit_count", dragCommitCount)
            .put("is_shown", isShown())
            .put("clickable", isClickable());
    }

    /**
     * Creates single-line text that ends in an ellipsis and is neither clickable nor focusable.
     */
    private TextView label(float size) {
        TextView value = new TextView(getContext());
        value.setTextSize(size);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        value.setTextColor(TEXT);
        value.setClickable(false);
        value.setFocusable(false);
        return value;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; at a density of 2.75, dp(8) is 22.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
