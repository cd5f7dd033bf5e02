/*
 * Builds an Android button whose visible content is a line-art glyph drawn on the canvas instead
 * of button text, with an optional small caption under the glyph. The constructor fixes padding,
 * minimum size, a rounded background with a selected-state fill and a ripple, and sets up the
 * glyph paint. setIcon picks which drawing drawGlyph renders, and iconForAction maps a fixed set
 * of action labels to those keys. onDraw places a 24-unit grid scaled by density, and the small
 * helpers draw into it while sharing one paint, one path and one rectangle as scratch. Ordinary
 * setText is blanked, so only setCaption can put text on the button.
 */
package com.daldevia.cgsapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * Compact rounded action button that draws a vector glyph, with an optional caption below it.
 */
public final class DrawingActionButton extends Button {

    /**
     * Shared by every glyph helper; onDraw sets its color on each draw from iconTint and the
     * enabled state, and dot briefly switches it to FILL.
     */
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path reused by bend, speaker and the multi-segment glyphs; each user resets it
     * before building, so no segments carry over between shapes.
     */
    private final Path glyphPath = new Path();
    /**
     * Scratch rectangle for rounded boxes and arcs, overwritten by each call that uses it.
     */
    private final RectF glyphBounds = new RectF();
    /**
     * Pixels per dp, read once and used both by dp and by the canvas scale in onDraw.
     */
    private final float density;
    /**
     * Only setIcon assigns this field after construction, and it stores only keys from its own
     * list; the initial value is also one of those keys.
     */
    private String icon = "more";
    /**
     * Never null, because setCaption maps null to empty; emptiness decides between the glyph-only
     * layout and the captioned one, both here and in onDraw.
     */
    private String caption = "";
    /**
     * ARGB color for the glyph, and also the base of the caption color computed inside setCaption.
     */
    private int iconTint;

    /**
     * iconKey must be one setIcon accepts, or construction throws IllegalArgumentException;
     * accessibilityText becomes both the content description and the tooltip.
     */
    public DrawingActionButton(Context context,
            String iconKey,
            String accessibilityText,
            int fillColor,
            int iconColor) {
        super(context);
        // Must be read before any dp call below, since dp multiplies by this field and would
        // return 0 while it is still unset.
        density = getResources().getDisplayMetrics().density;

        setIcon(iconKey);
        setIconTint(iconColor);
        // Routed through the override further down, so this always ends up as empty text.
        setText("");
        setContentDescription(accessibilityText);
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        // 12dp padding on each side of a 24dp glyph adds up to exactly the 48dp minimum set next.
        setPadding(dp(12), dp(12), dp(12), dp(12));
        // TextView's min width and height and View's minimum width and height are separate
        // measurement constraints, so both pairs are set.
        setMinWidth(dp(48));
        setMinHeight(dp(48));
        setMinimumWidth(dp(48));
        setMinimumHeight(dp(48));
        setClickable(true);
        setFocusable(true);
        // Removing the state list animator and elevation drops the raised press shadow, and
        // clearing the background tint keeps a theme tint from recoloring the drawable built
        // below.
        setStateListAnimator(null);
        setElevation(0f);
        setBackgroundTintList(null);

        GradientDrawable surface = new GradientDrawable();
        surface.setShape(GradientDrawable.RECTANGLE);
        // The first matching state set wins: selected gets the fixed dark fill, and every other
        // state falls through to the empty set and uses fillColor.
        surface.setColor(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_selected}, new int[] {}},
                new int[] {Color.rgb(0x15, 0x3f, 0x4e), fillColor}));
        surface.setCornerRadius(density * 12f);
        // 1dp border that, like the fill, switches to a stronger color while selected.
        surface.setStroke(dp(1), new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_selected}, new int[] {}},
                new int[] {Color.argb(110, 0x36, 0xcc, 0xda), Color.argb(40, 0x81, 0xa8, 0xb8)}));

        // Used as the ripple mask, so the ripple is clipped to the same 12dp rounded corners as
        // the surface; only its shape matters here.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(density * 12f);
        setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(48, 0x49, 0xd6, 0xe8)), surface, shape));

        // Width 2 is in glyph grid units; the density scale in onDraw turns it into 2dp on screen.
        glyphPaint.setStyle(Paint.Style.STROKE);
        glyphPaint.setStrokeWidth(2f);
        glyphPaint.setStrokeCap(Paint.Cap.ROUND);
        glyphPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Trims and lowercases with Locale.ROOT, so " Back " and "BACK" both become "back" whatever
     * the device locale. Null, or any key outside the list, throws IllegalArgumentException and
     * leaves the current icon unchanged.
     */
    public void setIcon(String iconKey) {
        if (iconKey == null) throw new IllegalArgumentException("Icon key is required");
        String normalized = iconKey.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "back", "open", "fit", "continuity", "search", "clear", "library", "queue", "previous",
                    "current", "details", "pass", "fail", "retest", "export", "more", "share", "copy",
                    "expand", "collapse", "load_more", "wire", "baseline", "circuit", "sheath", "clip",
                    "path_style", "login", "register", "settings", "key", "qr", "personal_check", "import",
                    "pair", "pair_continue", "seat", "borrow", "return_seat", "personal", "enter",
                    "continue", "confirm", "close", "cancel", "save", "speak", "mute", "history",
                    "opacity", "logout", "configuration", "info", "fullscreen", "exit_fullscreen",
                    "open_history", "text", "mtext", "attribute", "annotation",
                    "folder", "folder_add", "dwg_file" -> {
                // The normalized form is stored because drawGlyph matches exact lowercase keys;
                // invalidate schedules a redraw with the new glyph.
                icon = normalized;
                invalidate();
            }
            default -> throw new IllegalArgumentException("Unknown icon key: " + iconKey);
        }
    }

    /**
     * Only surrounding whitespace is trimmed, with no case folding, so a label must otherwise
     * match exactly; null or any unlisted label throws. Several labels can share one key, and
     * every key returned here is in setIcon's accepted list.
     */
    public static String iconForAction(String actionText) {
        if (actionText == null) throw new IllegalArgumentException("Action label is required");
        return switch (actionText.trim()) {
            case "返回", "返回看图" -> "back";
            case "打开 DWG", "打开图纸", "打开历史图纸" -> "open";
            case "全屏", "进入全屏" -> "fullscreen";
            case "退出全屏" -> "exit_fullscreen";
            case "打开历史" -> "open_history";
            case "适应", "适应全图", "适应当前视口" -> "fit";
            case "导通" -> "continuity";
            case "查找线号" -> "search";
            case "查找单行文字" -> "text";
            case "查找多行文字" -> "mtext";
            case "查找块属性" -> "attribute";
            case "查找文字与属性" -> "annotation";
            case "删标记", "清空打开历史" -> "clear";
            case "图纸库" -> "library";
            case "队列", "全部项目" -> "queue";
            case "上一条", "上一条回路" -> "previous";
            case "返回当前测点", "重新定位测点" -> "current";
            case "查看所选详情", "测点详情" -> "details";
            case "人工确认通过" -> "pass";
            case "人工确认失败", "仅失败项目" -> "fail";
            case "仅复测失败项", "开始复测", "重新导通" -> "retest";
            case "导出 Excel" -> "export";
            case "更多" -> "more";
            case "登录" -> "login";
            case "创建管理员并进入" -> "register";
            case "设置 / 设备", "设置" -> "settings";
            case "产品授权", "授权管理", "扫码授权" -> "qr";
            case "授权操作" -> "qr";
            case "保存授权二维码" -> "save";
            case "刷新扫码状态", "检查个人授权" -> "personal_check";
            case "导入 DWG", "导入个人授权文件" -> "import";
            case "企业服务器配对", "连接" -> "pair";
            case "继续企业配对" -> "pair_continue";
            case "领取企业席位" -> "seat";
            case "企业离线借出", "借出" -> "borrow";
            case "归还企业席位", "归还" -> "return_seat";
            case "切换到个人授权" -> "personal";
            case "进入图纸查看器", "开始此配置" -> "enter";
            // These labels also resolve to "continuity", the same key as the single label further
            // up.
            case "打开 / 续测", "继续此配置" -> "continuity";
            case "确认", "知道了" -> "confirm";
            case "关闭" -> "close";
            case "取消" -> "cancel";
            case "保存" -> "save";
            case "开启回路播报", "回路播报：已开启" -> "speak";
            case "关闭回路播报", "回路播报：已关闭" -> "mute";
            case "检查历史" -> "history";
            case "列表透明度" -> "opacity";
            case "路径样式" -> "path_style";
            // Shares the "retest" key with the three retest labels above.
            case "恢复默认" -> "retest";
            case "退出本地账户" -> "logout";
            case "切换配置" -> "configuration";
            case "设备与测试说明" -> "info";
            default -> throw new IllegalArgumentException("Unmapped action label: " + actionText);
        };
    }

    public String getIcon() {
        return icon;
    }

    /**
     * The glyph uses the new color on its next draw. The caption color is derived from this value
     * only inside setCaption, so a caption set earlier keeps its old color until setCaption runs
     * again.
     */
    public void setIconTint(int color) {
        iconTint = color;
        invalidate();
    }

    public int getIconTint() {
        return iconTint;
    }

    /**
     * Null becomes empty and the text is trimmed. Empty text restores the 48dp glyph-only layout;
     * non-empty text switches to a 64dp-tall layout with the text anchored at the bottom.
     */
    public void setCaption(String text) {
        caption = text == null ? "" : text.trim();
        // Calls the superclass directly, which bypasses the blanking override in this class.
        super.setText(caption, TextView.BufferType.NORMAL);
        setTextSize(11f);
        // The negated attribute matches when the view is not enabled. In that state the text uses
        // the tint at 40% of its alpha: alpha 255 gives round(102.0) = 102, while the other
        // channels are kept.
        setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                new int[] {Color.argb(Math.round(Color.alpha(iconTint) * 0.4f), Color.red(iconTint),
                        Color.green(iconTint), Color.blue(iconTint)), iconTint}));
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
        setIncludeFontPadding(false);
        setGravity(caption.isEmpty() ? Gravity.CENTER : (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // With a caption, the top padding is 36dp because onDraw puts the glyph between 6dp and
        // 30dp from the top; that leaves a 6dp gap above the text, and 6dp of bottom padding keeps
        // the text off the edge.
        setPadding(dp(caption.isEmpty() ? 12 : 2), dp(caption.isEmpty() ? 12 : 36),
                dp(caption.isEmpty() ? 12 : 2), dp(caption.isEmpty() ? 12 : 6));
        int height = dp(caption.isEmpty() ? 48 : 64);
        setMinHeight(height);
        setMinimumHeight(height);
        // Padding and minimum height changed, so the view has to be measured again, not just
        // redrawn.
        requestLayout();
        invalidate();
    }

    public String getCaption() {
        return caption;
    }

    /**
     * The buffer type passed in is kept, so only the characters are dropped.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Plain text is suppressed; visible text only comes from setCaption.
        super.setText("", type);
    }

    /**
     * Null or zero-length input is replaced by a fixed non-empty label, so accessibility services
     * always have something to announce; the same value is also shown as the tooltip.
     */
    @Override
    public void setContentDescription(CharSequence contentDescription) {
        CharSequence safe = contentDescription == null || contentDescription.length() == 0
                ? "操作" : contentDescription;
        super.setContentDescription(safe);
        super.setTooltipText(safe);
    }

    /**
     * The glyph is drawn after the superclass, so it sits on top of the background and any
     * caption.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Restoring to this count after drawing undoes the translate and scale, so the canvas is
        // left as it was received.
        int save = canvas.save();
        // Places a 24dp square that is centered horizontally, and either centered vertically (no
        // caption) or 6dp from the top (with a caption). Example: a 96px-wide view at density 2
        // gives (96 - 48) / 2 = 24px left offset.
        canvas.translate((getWidth() - 24f * density) / 2f,
                caption.isEmpty() ? ((getHeight() - 24f * density) / 2f) : 6f * density);
        // After scaling, grid coordinates 0 to 24 cover that 24dp square, so every helper
        // coordinate below is in dp-sized units.
        canvas.scale(density, density);
        // Disabled glyphs get the same 40% alpha reduction as the disabled caption color.
        glyphPaint.setColor(isEnabled() ? iconTint : Color.argb(Math.round(Color.alpha(iconTint) * .4f),
                Color.red(iconTint), Color.green(iconTint), Color.blue(iconTint)));
        // Each draw starts in stroke style, which every helper except dot relies on.
        glyphPaint.setStyle(Paint.Style.STROKE);
        drawGlyph(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Chooses the drawing for the current key on a 24 by 24 grid. Shapes are outlines with the
     * paint's round-capped stroke, except those drawn with dot. Cases that build glyphPath
     * themselves reset it first, because helpers such as bend leave their own segments in it.
     */
    private void drawGlyph(Canvas canvas) {
        switch (icon) {
            case "copy" -> {
                canvas.drawRoundRect(8, 8, 21, 21, 2, 2, glyphPaint);
                bend(canvas, 16, 4, 4, 4, 4, 16);
            }
            case "share" -> {
                line(canvas, 7, 11, 16, 6);
                line(canvas, 7, 13, 16, 18);
                circle(canvas, 5, 12, 2.5f);
                circle(canvas, 18, 5, 2.5f);
                circle(canvas, 18, 19, 2.5f);
            }
            case "back" -> {
                line(canvas, 5, 12, 20, 12);
                bend(canvas, 10, 6, 4, 12, 10, 18);
            }
            // Two separate paths are drawn; the reset between them keeps the first outline from
            // being drawn again or joined to the second.
            case "open" -> {
                glyphPath.reset();
                glyphPath.moveTo(3, 11);
                glyphPath.lineTo(3, 6);
                glyphPath.lineTo(9, 6);
                glyphPath.lineTo(12, 9);
                glyphPath.lineTo(20, 9);
                glyphPath.lineTo(20, 11);
                canvas.drawPath(glyphPath, glyphPaint);
                glyphPath.reset();
                glyphPath.moveTo(3, 11);
                glyphPath.lineTo(22, 11);
                glyphPath.lineTo(19, 20);
                glyphPath.lineTo(3, 20);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
            }
            case "fit" -> {
                bend(canvas, 3, 8, 3, 3, 8, 3);
                bend(canvas, 16, 3, 21, 3, 21, 8);
                bend(canvas, 21, 16, 21, 21, 16, 21);
                bend(canvas, 8, 21, 3, 21, 3, 16);
                roundedBox(canvas, 8, 8, 16, 16, 1);
            }
            case "continuity" -> {
                roundedBox(canvas, 8, 7, 16, 21, 1.5f);
                line(canvas, 10.5f, 10, 13.5f, 10);
                circle(canvas, 12, 15.5f, 1.5f);
                roundedBox(canvas, 2.5f, 5, 5.5f, 12, 1);
                roundedBox(canvas, 18.5f, 5, 21.5f, 12, 1);
                line(canvas, 4, 5, 4, 2);
                line(canvas, 20, 5, 20, 2);
                bend(canvas, 4, 12, 4, 19, 8, 19);
                bend(canvas, 20, 12, 20, 19, 16, 19);
            }
            case "search" -> {
                circle(canvas, 10, 10, 6);
                line(canvas, 14.5f, 14.5f, 21, 21);
            }
            case "clear" -> {
                glyphPath.reset();
                glyphPath.moveTo(3, 14);
                glyphPath.lineTo(12, 5);
                glyphPath.lineTo(20, 13);
                glyphPath.lineTo(13, 20);
                glyphPath.lineTo(9, 20);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
                line(canvas, 7, 10, 15, 18);
                line(canvas, 13, 20, 21, 20);
            }
            case "library" -> {
                roundedBox(canvas, 7, 3, 20, 19, 2);
                bend(canvas, 4, 6, 4, 22, 17, 22);
                line(canvas, 10, 8, 17, 8);
                line(canvas, 10, 12, 17, 12);
            }
            case "queue" -> {
                circle(canvas, 4, 5, 1.5f);
                circle(canvas, 4, 12, 1.5f);
                circle(canvas, 4, 19, 1.5f);
                line(canvas, 9, 5, 21, 5);
                line(canvas, 9, 12, 21, 12);
                line(canvas, 9, 19, 21, 19);
            }
            case "previous" -> {
                line(canvas, 4, 5, 4, 19);
                glyphPath.reset();
                glyphPath.moveTo(19, 5);
                glyphPath.lineTo(8, 12);
                glyphPath.lineTo(19, 19);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
            }
            case "current" -> {
                circle(canvas, 12, 12, 5);
                dot(canvas, 12, 12, 1.5f);
                line(canvas, 12, 2, 12, 5);
                line(canvas, 12, 19, 12, 22);
                line(canvas, 2, 12, 5, 12);
                line(canvas, 19, 12, 22, 12);
            }
            case "details" -> {
                roundedBox(canvas, 5, 3, 19, 21, 2);
                line(canvas, 9, 8, 15, 8);
                line(canvas, 9, 12, 15, 12);
                line(canvas, 9, 16, 13, 16);
            }
            case "pass" -> {
                circle(canvas, 12, 12, 9);
                bend(canvas, 7, 12, 10, 15, 17, 8);
            }
            case "fail" -> {
                circle(canvas, 12, 12, 9);
                line(canvas, 8, 8, 16, 16);
                line(canvas, 16, 8, 8, 16);
            }
            case "retest" -> {
                glyphBounds.set(4, 4, 20, 20);
                // Arc angles are degrees, measured clockwise from the positive x axis. Starting at
                // 45 and sweeping 270 ends at 315, which leaves a 90-degree gap on the right side,
                // next to the bend drawn after it.
                canvas.drawArc(glyphBounds, 45, 270, false, glyphPaint);
                bend(canvas, 14, 6, 19, 6, 19, 11);
            }
            case "export" -> {
                glyphPath.reset();
                glyphPath.moveTo(19, 18);
                glyphPath.lineTo(19, 21);
                glyphPath.lineTo(5, 21);
                glyphPath.lineTo(5, 3);
                glyphPath.lineTo(14, 3);
                glyphPath.lineTo(19, 8);
                glyphPath.lineTo(19, 9);
                canvas.drawPath(glyphPath, glyphPaint);
                bend(canvas, 14, 3, 14, 8, 19, 8);
                line(canvas, 11, 14, 22, 14);
                bend(canvas, 18, 10, 22, 14, 18, 18);
            }
            case "expand" -> bend(canvas, 5, 15, 12, 8, 19, 15);
            case "collapse" -> bend(canvas, 5, 9, 12, 16, 19, 9);
            case "load_more" -> {
                circle(canvas, 12, 12, 9);
                line(canvas, 12, 6, 12, 17);
                bend(canvas, 7, 12, 12, 17, 17, 12);
            }
            case "wire" -> {
                circle(canvas, 4, 6, 2);
                circle(canvas, 20, 18, 2);
                glyphPath.reset();
                glyphPath.moveTo(6, 6);
                // Swapping the two control points across the diagonal produces an S-shaped curve
                // that runs from the edge of the left circle toward the right circle.
                glyphPath.cubicTo(18, 6, 6, 18, 18, 18);
                canvas.drawPath(glyphPath, glyphPaint);
            }
            case "baseline" -> {
                line(canvas, 5, 12, 19, 12);
                bend(canvas, 11, 12, 16, 5, 20, 5);
                bend(canvas, 11, 12, 16, 19, 20, 19);
                circle(canvas, 3, 12, 2);
                dot(canvas, 11, 12, 1.5f);
            }
            case "circuit" -> {
                roundedBox(canvas, 4, 5, 20, 19, 5);
                circle(canvas, 4, 12, 2);
                circle(canvas, 20, 12, 2);
            }
            case "sheath" -> {
                roundedBox(canvas, 4, 7, 20, 20, 3);
                roundedBox(canvas, 9, 3, 15, 7, 1);
                roundedBox(canvas, 7, 11, 10, 16, 1);
                roundedBox(canvas, 14, 11, 17, 16, 1);
            }
            case "clip" -> {
                roundedBox(canvas, 8, 8, 16, 16, 2);
                line(canvas, 11, 8, 11, 16);
                line(canvas, 13, 8, 13, 16);
                bend(canvas, 3, 5, 5, 5, 8, 10);
                bend(canvas, 3, 19, 5, 19, 8, 14);
                line(canvas, 16, 12, 21, 12);
            }
            case "path_style" -> {
                bend(canvas, 3, 8, 8, 8, 12, 3);
                line(canvas, 12, 3, 21, 3);
                line(canvas, 3, 13, 21, 13);
                circle(canvas, 9, 13, 2);
                line(canvas, 3, 20, 21, 20);
                circle(canvas, 16, 20, 2);
            }
            case "login" -> {
                roundedBox(canvas, 12, 3, 21, 21, 2);
                line(canvas, 3, 12, 16, 12);
                bend(canvas, 11, 7, 16, 12, 11, 17);
            }
            case "register" -> {
                person(canvas, 8, 8, 3);
                line(canvas, 18, 10, 18, 18);
                line(canvas, 14, 14, 22, 14);
            }
            case "settings" -> {
                circle(canvas, 12, 12, 6);
                circle(canvas, 12, 12, 2);
                line(canvas, 12, 2, 12, 5);
                line(canvas, 12, 19, 12, 22);
                line(canvas, 2, 12, 5, 12);
                line(canvas, 19, 12, 22, 12);
                line(canvas, 5, 5, 7, 7);
                line(canvas, 17, 17, 19, 19);
                line(canvas, 5, 19, 7, 17);
                line(canvas, 17, 7, 19, 5);
            }
            case "key" -> {
                circle(canvas, 8, 8, 5);
                line(canvas, 11.5f, 11.5f, 21, 21);
                bend(canvas, 16, 16, 19, 13, 21, 15);
                line(canvas, 18, 18, 21, 15);
                dot(canvas, 6.5f, 6.5f, .7f);
            }
            case "qr" -> {
                roundedBox(canvas, 3, 3, 9, 9, .6f);
                roundedBox(canvas, 15, 3, 21, 9, .6f);
                roundedBox(canvas, 3, 15, 9, 21, .6f);
                dot(canvas, 6, 6, 1);
                dot(canvas, 18, 6, 1);
                dot(canvas, 6, 18, 1);
                bend(canvas, 14, 14, 18, 14, 18, 18);
                line(canvas, 18, 18, 21, 18);
                line(canvas, 14, 18, 14, 21);
                line(canvas, 18, 21, 21, 21);
            }
            case "personal_check" -> {
                person(canvas, 8, 7, 3);
                bend(canvas, 14, 17, 17, 20, 22, 13);
            }
            case "import" -> {
                roundedBox(canvas, 3, 3, 14, 21, 2);
                line(canvas, 11, 12, 22, 12);
                bend(canvas, 16, 7, 11, 12, 16, 17);
            }
            case "pair" -> {
                roundedBox(canvas, 3, 3, 12, 17, 2);
                roundedBox(canvas, 16, 7, 21, 21, 1.5f);
                line(canvas, 6, 20, 10, 20);
                line(canvas, 12, 10, 16, 10);
                dot(canvas, 7.5f, 13.5f, .8f);
                dot(canvas, 18.5f, 17.5f, .6f);
            }
            case "pair_continue" -> {
                roundedBox(canvas, 3, 4, 10, 20, 2);
                roundedBox(canvas, 17, 4, 22, 20, 1.5f);
                line(canvas, 10, 12, 17, 12);
                bend(canvas, 13, 8, 17, 12, 13, 16);
            }
            case "seat" -> {
                roundedBox(canvas, 6, 3, 18, 13, 2);
                bend(canvas, 3, 11, 3, 16, 21, 16);
                line(canvas, 21, 16, 21, 11);
                line(canvas, 6, 16, 6, 21);
                line(canvas, 18, 16, 18, 21);
            }
            case "borrow" -> {
                roundedBox(canvas, 3, 4, 13, 20, 2);
                line(canvas, 8, 12, 22, 12);
                bend(canvas, 17, 7, 22, 12, 17, 17);
            }
            case "return_seat" -> {
                roundedBox(canvas, 11, 4, 21, 20, 2);
                line(canvas, 2, 12, 16, 12);
                bend(canvas, 7, 7, 2, 12, 7, 17);
            }
            case "dwg_file" -> {
                glyphPath.reset();
                glyphPath.moveTo(5, 3);
                glyphPath.lineTo(15, 3);
                glyphPath.lineTo(20, 8);
                glyphPath.lineTo(20, 21);
                glyphPath.lineTo(5, 21);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
                bend(canvas, 15, 3, 15, 8, 20, 8);
                circle(canvas, 9, 13, 1.3f);
                circle(canvas, 16, 17, 1.3f);
                bend(canvas, 10.5f, 13, 13, 13, 14.5f, 17);
            }
            // Both keys share the outline; only "folder_add" adds the two crossing lines centered
            // at (12, 14).
            case "folder", "folder_add" -> {
                glyphPath.reset();
                glyphPath.moveTo(3, 7);
                glyphPath.lineTo(3, 5);
                glyphPath.lineTo(10, 5);
                glyphPath.lineTo(12, 8);
                glyphPath.lineTo(21, 8);
                glyphPath.lineTo(21, 20);
                glyphPath.lineTo(3, 20);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
                if ("folder_add".equals(icon)) {
                    line(canvas, 12, 11, 12, 17);
                    line(canvas, 9, 14, 15, 14);
                }
            }
            case "personal" -> {
                person(canvas, 9, 7, 3);
                bend(canvas, 16, 8, 21, 8, 21, 13);
                bend(canvas, 18, 10, 21, 13, 23, 10);
            }
            case "enter" -> {
                roundedBox(canvas, 3, 3, 21, 21, 3);
                glyphPath.reset();
                glyphPath.moveTo(9, 7);
                glyphPath.lineTo(16, 12);
                glyphPath.lineTo(9, 17);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
            }
            case "continue" -> {
                line(canvas, 4, 4, 4, 20);
                bend(canvas, 10, 5, 18, 12, 10, 19);
                line(canvas, 20, 4, 20, 20);
            }
            case "confirm" -> bend(canvas, 4, 12, 9, 17, 20, 6);
            case "close" -> {
                line(canvas, 6, 6, 18, 18);
                line(canvas, 18, 6, 6, 18);
            }
            case "cancel" -> {
                circle(canvas, 12, 12, 9);
                line(canvas, 6, 18, 18, 6);
            }
            case "save" -> {
                glyphPath.reset();
                glyphPath.moveTo(4, 3);
                glyphPath.lineTo(17, 3);
                glyphPath.lineTo(21, 7);
                glyphPath.lineTo(21, 21);
                glyphPath.lineTo(3, 21);
                glyphPath.lineTo(3, 4);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
                roundedBox(canvas, 7, 3, 15, 9, .5f);
                roundedBox(canvas, 7, 14, 17, 21, .5f);
            }
            case "speak" -> {
                speaker(canvas);
                glyphBounds.set(10, 5, 22, 19);
                // Both arcs cover -60 to 60 degrees, which is the right-hand side of each oval, so
                // they sit to the right of the speaker body that ends at x = 12.
                canvas.drawArc(glyphBounds, -60, 120, false, glyphPaint);
                glyphBounds.set(12, 8, 18, 16);
                canvas.drawArc(glyphBounds, -60, 120, false, glyphPaint);
            }
            case "mute" -> {
                speaker(canvas);
                line(canvas, 17, 9, 22, 15);
                line(canvas, 22, 9, 17, 15);
            }
            case "history" -> {
                glyphBounds.set(4, 4, 21, 21);
                // Starting at -135 and sweeping 315 leaves a 45-degree gap at the upper left,
                // where the corner bend at (3, 3) to (9, 9) is drawn.
                canvas.drawArc(glyphBounds, -135, 315, false, glyphPaint);
                bend(canvas, 3, 3, 3, 9, 9, 9);
                bend(canvas, 12, 7, 12, 12, 16, 14);
            }
            case "opacity" -> {
                roundedBox(canvas, 3, 3, 15, 15, 2);
                roundedBox(canvas, 9, 9, 21, 21, 2);
                line(canvas, 10, 14, 14, 10);
                line(canvas, 10, 18, 18, 10);
                line(canvas, 14, 20, 20, 14);
            }
            case "logout" -> {
                roundedBox(canvas, 3, 3, 12, 21, 2);
                line(canvas, 8, 12, 22, 12);
                bend(canvas, 17, 7, 22, 12, 17, 17);
            }
            case "configuration" -> {
                line(canvas, 3, 6, 21, 6);
                line(canvas, 3, 12, 21, 12);
                line(canvas, 3, 18, 21, 18);
                circle(canvas, 8, 6, 2);
                circle(canvas, 16, 12, 2);
                circle(canvas, 10, 18, 2);
            }
            case "info" -> {
                circle(canvas, 12, 12, 9);
                dot(canvas, 12, 7, 1);
                line(canvas, 12, 11, 12, 17);
            }
            case "fullscreen" -> {
                bend(canvas, 3, 8, 3, 3, 8, 3);
                line(canvas, 3, 3, 8, 8);
                bend(canvas, 16, 3, 21, 3, 21, 8);
                line(canvas, 16, 8, 21, 3);
                bend(canvas, 21, 16, 21, 21, 16, 21);
                line(canvas, 16, 16, 21, 21);
                bend(canvas, 8, 21, 3, 21, 3, 16);
                line(canvas, 3, 21, 8, 16);
            }
            case "exit_fullscreen" -> {
                bend(canvas, 3, 8, 8, 8, 8, 3);
                line(canvas, 3, 3, 8, 8);
                bend(canvas, 16, 3, 16, 8, 21, 8);
                line(canvas, 16, 8, 21, 3);
                bend(canvas, 21, 16, 16, 16, 16, 21);
                line(canvas, 16, 16, 21, 21);
                bend(canvas, 8, 21, 8, 16, 3, 16);
                line(canvas, 3, 21, 8, 16);
            }
            case "open_history" -> {
                roundedBox(canvas, 3, 3, 15, 21, 2);
                line(canvas, 6, 7, 11, 7);
                line(canvas, 6, 11, 9, 11);
                circle(canvas, 16, 16, 5);
                bend(canvas, 16, 13, 16, 16, 18, 17);
            }
            case "annotation" -> {
                line(canvas, 4, 3, 4, 22);
                glyphPath.reset();
                glyphPath.moveTo(4, 4);
                glyphPath.lineTo(21, 4);
                glyphPath.lineTo(17, 10);
                glyphPath.lineTo(21, 16);
                glyphPath.lineTo(4, 16);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
                line(canvas, 8, 8, 14, 8);
                line(canvas, 8, 12, 12, 12);
            }
            case "text" -> {
                line(canvas, 3, 5, 21, 5);
                line(canvas, 3, 5, 3, 8);
                line(canvas, 21, 5, 21, 8);
                line(canvas, 12, 5, 12, 20);
                line(canvas, 8, 20, 16, 20);
            }
            case "mtext" -> {
                line(canvas, 3, 5, 21, 5);
                line(canvas, 3, 10, 18, 10);
                line(canvas, 3, 15, 21, 15);
                line(canvas, 3, 20, 16, 20);
            }
            case "attribute" -> {
                glyphPath.reset();
                glyphPath.moveTo(3, 5);
                glyphPath.lineTo(13, 5);
                glyphPath.lineTo(22, 12);
                glyphPath.lineTo(13, 19);
                glyphPath.lineTo(3, 19);
                glyphPath.close();
                canvas.drawPath(glyphPath, glyphPaint);
                circle(canvas, 7, 9, 1);
                line(canvas, 7, 14, 13, 14);
            }
            case "more" -> {
                dot(canvas, 5, 12, 1.5f);
                dot(canvas, 12, 12, 1.5f);
                dot(canvas, 19, 12, 1.5f);
            }
            // Draws nothing; every key that setIcon can store has its own case above.
            default -> {
            }
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 12dp at density 2.625 is 31.5, which rounds to 32.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, glyphPaint);
    }

    /**
     * Draws an open two-segment polyline from the first point through the second to the third. It
     * resets glyphPath, so it must not be called while a caller is still building that path.
     */
    private void bend(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3) {
        glyphPath.reset();
        glyphPath.moveTo(x1, y1);
        glyphPath.lineTo(x2, y2);
        glyphPath.lineTo(x3, y3);
        canvas.drawPath(glyphPath, glyphPaint);
    }

    private void circle(Canvas canvas, float cx, float cy, float r) {
        canvas.drawCircle(cx, cy, r, glyphPaint);
    }

    /**
     * Draws a filled circle, then switches the style back to STROKE so the next helpers draw
     * outlines again.
     */
    private void dot(Canvas canvas, float cx, float cy, float r) {
        glyphPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, r, glyphPaint);
        glyphPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The radius is in grid units, so it is scaled by density like the box itself.
     */
    private void roundedBox(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        glyphBounds.set(left, top, right, bottom);
        canvas.drawRoundRect(glyphBounds, radius, radius, glyphPaint);
    }

    /**
     * Draws a head circle at (cx, cy), then the shoulders as the top half of an oval 10 wide and 8
     * tall that starts 5 units below the center, with short sides dropping from the arc ends at cx
     * ± 5 from cy + 9 to cy + 12. For person(8, 8, 3) the oval spans x 3 to 13 and y 13 to 21.
     */
    private void person(Canvas canvas, float cx, float cy, float radius) {
        circle(canvas, cx, cy, radius);
        glyphBounds.set(cx - 5, cy + 5, cx + 5, cy + 13);
        canvas.drawArc(glyphBounds, 180, 180, false, glyphPaint);
        line(canvas, cx - 5, cy + 9, cx - 5, cy + 12);
        line(canvas, cx + 5, cy + 9, cx + 5, cy + 12);
    }

    /**
     * Closed outline shared by "speak" and "mute", spanning x 3 to 12; each of those cases draws
     * its own marks to the right of it.
     */
    private void speaker(Canvas canvas) {
        glyphPath.reset();
        glyphPath.moveTo(3, 9);
        glyphPath.lineTo(7, 9);
        glyphPath.lineTo(12, 5);
        glyphPath.lineTo(12, 19);
        glyphPath.lineTo(7, 15);
        glyphPath.lineTo(3, 15);
        glyphPath.close();
        canvas.drawPath(glyphPath, glyphPaint);
    }
}
