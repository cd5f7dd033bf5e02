/*
 * Builds a dark, rounded dialog whose actions appear as square icon buttons rather than the
 * platform's text buttons. The Builder only collects a title, a message, a view, list items with
 * optional captions and up to three footer actions. The private constructor turns these into one
 * view tree, stacked as title, body and a horizontally scrollable footer, and onCreate installs
 * that tree as the content. Every button goes through complete, so only the first click in each
 * showing runs a listener before the dialog dismisses. DialogPanel caps the height to the visible
 * screen, and IconGrid lays list items out in one to four columns.
 */
package com.daldevia.cgsapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 以图标按钮呈现操作的深色 AlertDialog。 */
public final class AppIconDialog extends AlertDialog {
    /**
     * Fixed palette used by the panel, the button fills and the text; PANEL fills every icon
     * button, while the foreground colour differs per action.
     */
    private static final int BG = Color.rgb(10, 21, 36);         // 深色背景
    private static final int PANEL = Color.rgb(19, 38, 58);      // 按钮深色面板
    private static final int TEXT = Color.rgb(232, 244, 249);    // 主文字
    private static final int MUTED = Color.rgb(153, 180, 200);   // 次文字
    private static final int GREEN = Color.rgb(40, 160, 111);    // 确认按钮绿色

    /**
     * Stores settings only, and nothing is built until create, so setters may come in any order
     * except setItemCaptions, which checks against items that are already set.
     */
    public static final class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence[] items;
        private CharSequence[] itemCaptions;
        private OnClickListener itemsListener;
        private Action positive;
        private Action negative;
        private Action neutral;

        /**
         * A null context is rejected here because create passes it to AlertDialog and to every
         * view it builds.
         */
        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("Dialog context is required");
            this.context = context;
        }
        public Builder setTitle(CharSequence value) { title = value; return this; }
        public Builder setMessage(CharSequence value) { message = value; return this; }
        public Builder setView(View value) { view = value; return this; }
        /**
         * The array is copied, so later edits by the caller do not change the grid; a null array
         * means the body has no grid.
         */
        public Builder setItems(CharSequence[] value, OnClickListener listener) {
            items = AppIconDialog.clone(value);
            itemsListener = listener;
            return this;
        }
        public Builder setItemCaptions(CharSequence[] value) {
            // 每个列表项都需要一条非空说明文字，须在 setItems 之后调用。
            if (items == null || value == null || value.length != items.length) {
                throw new IllegalArgumentException("Each task action needs one caption");
            }
            // Null and zero-length entries are both rejected, so {"A", ""} throws even though its
            // length matches.
            for (CharSequence caption : value) {
                if (!hasText(caption)) throw new IllegalArgumentException("Task action captions cannot be empty");
            }
            itemCaptions = AppIconDialog.clone(value);
            return this;
        }
        /**
         * Calling this again replaces the earlier action; a null or empty label makes action()
         * drop the button, so its listener never runs.
         */
        public Builder setPositiveButton(CharSequence label, OnClickListener listener) {
            positive = new Action(label, listener);
            return this;
        }
        public Builder setNegativeButton(CharSequence label, OnClickListener listener) {
            negative = new Action(label, listener);
            return this;
        }
        public Builder setNeutralButton(CharSequence label, OnClickListener listener) {
            neutral = new Action(label, listener);
            return this;
        }
        /**
         * Each call builds a new dialog and view tree from the builder's current values.
         */
        public AlertDialog create() { return new AppIconDialog(this); }
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * The label is kept as a String or null; action() later skips any action whose label is empty.
     */
    private static final class Action {
        final String label;
        final OnClickListener listener;
        Action(CharSequence label, OnClickListener listener) {
            this.label = label == null ? null : label.toString();
            this.listener = listener;
        }
    }

    /**
     * Each button field is null when the builder gave no labelled action for it, and getButton
     * then returns that null.
     */
    private final DialogPanel panel;
    private final DrawingActionButton positive;
    private final DrawingActionButton negative;
    private final DrawingActionButton neutral;
    /**
     * Set by the first handled click so that one showing runs at most one listener; onStart clears
     * it for the next show.
     */
    private boolean clickHandled;

    private AppIconDialog(Builder builder) {
        super(builder.context);
        // An outside tap cancels the dialog without going through complete, so no action listener
        // runs.
        setCanceledOnTouchOutside(true);

        panel = new DialogPanel(builder.context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(BG);
        background.setCornerRadius(dp(16));
        background.setStroke(dp(1), Color.argb(64, 129, 168, 184));
        panel.setBackground(background);

        // The title is added only when non-empty and is limited to two lines.
        if (hasText(builder.title)) {
            TextView title = text(builder.title, 20, TEXT);
            title.setTypeface(null, Typeface.BOLD);
            title.setMaxLines(2);
            // setAccessibilityHeading exists only from API 28, so older versions skip it.
            if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(12);
            panel.addView(title, params);
        }

        // The body gets weight 1 inside a height-capped panel, so when content is too tall the
        // body shrinks and scrolls while the title and footer stay visible.
        FrameLayout body = new FrameLayout(builder.context);
        body.addView(bodyFor(builder), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // The platform's button1/2/3 ids are reused, so code that looks up dialog buttons by those
        // ids finds these.
        positive = action(builder.positive, BUTTON_POSITIVE, android.R.id.button1, GREEN);
        negative = action(builder.negative, BUTTON_NEGATIVE, android.R.id.button2, MUTED);
        neutral = action(builder.neutral, BUTTON_NEUTRAL, android.R.id.button3, TEXT);
        if (positive != null || negative != null || neutral != null) {
            LinearLayout buttonRow = new LinearLayout(builder.context);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setBaselineAligned(false);
            buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            buttonRow.setContentDescription("对话框操作");
            // Added left to right as negative, neutral, positive, so positive ends up rightmost;
            // with only negative and positive, negative gets no margin and positive gets an 8dp
            // gap.
            addFooterButton(buttonRow, negative);
            addFooterButton(buttonRow, neutral);
            addFooterButton(buttonRow, positive);
            // fillViewport stretches the row to the full width so END gravity pushes the buttons
            // right, and the scroll view still lets a row wider than the dialog scroll.
            HorizontalScrollView buttonScroll = new HorizontalScrollView(builder.context);
            buttonScroll.setFillViewport(true);
            buttonScroll.setHorizontalScrollBarEnabled(false);
            buttonScroll.addView(buttonRow, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            footerParams.topMargin = dp(12);
            panel.addView(buttonScroll, footerParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set here, not in the constructor, because the window only exists once the
        // dialog is created.
        setContentView(panel);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the panel's rounded drawable visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clearing ALT_FOCUSABLE_IM lets text fields in a custom view raise the soft keyboard,
            // and ADJUST_RESIZE shrinks the window for it, which DialogPanel then measures
            // against.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        clickHandled = false;
        Window window = getWindow();
        if (window != null) {
            // Width is the screen minus 32dp, at most 480dp and at least 48dp; for example, 1080px
            // at density 2.75 gives min(1320, 992) = 992px.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int margins = dp(32);
            int width = Math.max(dp(48), Math.min(dp(480), screenWidth - margins));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns this dialog's icon buttons instead of the platform's, or null for an unknown or
     * unset kind.
     */
    @Override public Button getButton(int which) {
        if (which == BUTTON_POSITIVE) return positive;
        if (which == BUTTON_NEGATIVE) return negative;
        if (which == BUTTON_NEUTRAL) return neutral;
        return null;
    }

    private DrawingActionButton action(Action action, int which, int id, int foreground) {
        // Returns null when no action was set or its label is empty, so the footer leaves it out.
        if (action == null || !hasText(action.label)) return null;
        DrawingActionButton button = new DrawingActionButton(
                getContext(), DrawingActionButton.iconForAction(action.label),
                action.label, PANEL, foreground);
        button.setId(id);
        button.setOnClickListener(view -> complete(action.listener, which));
        return button;
    }

    /**
     * The isShowing check drops clicks that arrive after dismissal, and dismiss runs in finally,
     * so the dialog closes even if the listener throws while the exception still propagates.
     */
    private void complete(OnClickListener listener, int which) {
        if (!isShowing() || clickHandled) return;
        clickHandled = true;
        try {
            if (listener != null) listener.onClick(this, which);
        } finally {
            dismiss();
        }
    }

    private void addFooterButton(LinearLayout row, DrawingActionButton button) {
        if (button == null) return;
        // Each footer button is a 48dp square, and every button except the first in the row gets
        // an 8dp left gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(button, params);
    }

    /**
     * Items take precedence, and any custom view is ignored when items are set.
     */
    private View bodyFor(Builder builder) {
        if (builder.items != null) {
            LinearLayout root = column();
            addMessage(root, builder.message);
            root.addView(new IconGrid(builder.items, builder.itemCaptions, builder.itemsListener),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            return scroll(root);
        }
        // A view that already scrolls is not nested in another ScrollView; with a message present,
        // the message and the view each get weight 1 to share the space.
        if (builder.view instanceof AbsListView || builder.view instanceof ScrollView) {
            if (!hasText(builder.message)) return builder.view;
            LinearLayout root = column();
            TextView message = text(builder.message, 16, MUTED);
            root.addView(scroll(message), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            root.addView(builder.view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            return root;
        }
        // In the remaining case the message and any view are stacked together in one ScrollView.
        LinearLayout root = column();
        addMessage(root, builder.message);
        if (builder.view != null) root.addView(builder.view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll(root);
    }

    private void addMessage(LinearLayout root, CharSequence message) {
        if (!hasText(message)) return;
        TextView body = text(message, 16, MUTED);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        root.addView(body, params);
    }

    private LinearLayout column() {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    private ScrollView scroll(View child) {
        ScrollView scroll = new ScrollView(getContext());
        scroll.setClipToPadding(false);
        scroll.addView(child, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /**
     * setTextSize treats the number as sp, so the sizes scale with the user's font setting.
     */
    private TextView text(CharSequence value, int size, int color) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    /**
     * Columns and cellHeight are computed in onMeasure and reused by onLayout, so layout relies on
     * a preceding measure.
     */
    private final class IconGrid extends ViewGroup {
        private final boolean captioned;
        private int columns = 1;
        private int cellHeight;

        IconGrid(CharSequence[] labels, CharSequence[] captions,
                 DialogInterface.OnClickListener listener) {
            super(AppIconDialog.this.getContext());
            captioned = captions != null;
            for (int index = 0; index < labels.length; index++) {
                // A null label throws here, and caption indices follow label indices.
                String label = labels[index].toString();
                DrawingActionButton button = new DrawingActionButton(
                        getContext(), DrawingActionButton.iconForAction(label), label, PANEL, TEXT);
                if (captioned) button.setCaption(captions[index].toString());
                final int which = index;
                // The tag carries the item index so each button can be found by position.
                button.setTag("cgs_icon_menu_" + index);
                button.setOnClickListener(view -> complete(listener, which));
                addView(button);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // With an unbounded width, 224dp is assumed so the column count stays finite.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = dp(224);
            float fontScale = getResources().getConfiguration().fontScale;
            // A captioned cell needs at least 88dp, or 58dp times the font scale if larger; for
            // example, 320dp gives 3 columns, and uncaptioned 56dp cells give 5, capped at 4.
            int minimumCell = dp(captioned ? Math.max(88, 58 * fontScale) : 56);
            columns = Math.max(1, Math.min(4, width / minimumCell));
            // A captioned width is the column share minus a 12dp gap, never below 48dp;
            // uncaptioned buttons stay 48dp squares.
            int cellWidth = captioned
                    ? Math.max(dp(48), width / columns - dp(12))
                    : dp(48);
            int childWidth = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
            cellHeight = dp(captioned ? 64 : 48);
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // Captioned buttons get an unspecified height so the caption decides it, while
                // plain ones are forced to 48dp.
                int requestedHeight = captioned ? 0 : dp(48);
                int heightMode = captioned ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
                child.measure(childWidth, MeasureSpec.makeMeasureSpec(requestedHeight, heightMode));
                // Every row takes the tallest child's height, at least 64dp with captions or 48dp
                // without.
                cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            }
            // Rows round up, so 5 items in 4 columns make 2 rows; gaps come only between rows, and
            // zero items give max(0, -12dp) = 0.
            int rows = (getChildCount() + columns - 1) / columns;
            int measuredHeight = Math.max(0, rows * (cellHeight + dp(12)) - dp(12));
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(measuredHeight, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Children are centred within equal column slices of the actual width.
            int cellWidth = getWidth() / columns;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                int width = child.getMeasuredWidth();
                int x = (index % columns) * cellWidth + (cellWidth - width) / 2;
                int y = (index / columns) * (cellHeight + dp(12));
                // Each child is stretched to the shared cellHeight so the rows line up.
                child.layout(x, y, x + width, y + cellHeight);
            }
        }
    }

    /**
     * Rounds to whole pixels; for example, 16 at density 2.75 gives 44px.
     */
    private int dp(float value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Null and empty count as no text, but whitespace counts as text.
     */
    private static boolean hasText(CharSequence value) { return value != null && value.length() > 0; }
    private static CharSequence[] clone(CharSequence[] value) { return value == null ? null : value.clone(); }

    private final class DialogPanel extends LinearLayout {
        private final Rect visible = new Rect();

        DialogPanel(Context context) { super(context); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The cap is the smaller of the display height and the visible window frame, which
            // excludes system bars and a shown keyboard; a zero-height frame falls back to the
            // display.
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            Window window = AppIconDialog.this.getWindow();
            if (window != null) {
                window.getDecorView().getWindowVisibleDisplayFrame(visible);
                if (visible.height() > 0) screenHeight = Math.min(screenHeight, visible.height());
            }
            // A 32dp margin is kept, never below 48dp; for example, a 1600px frame at density 2.75
            // allows 1512px.
            int available = Math.max(dp(48), screenHeight - dp(32));
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                available = Math.min(available, MeasureSpec.getSize(heightMeasureSpec));
            }
            // AT_MOST lets short content stay short while tall content is capped.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST));
        }
    }
}
