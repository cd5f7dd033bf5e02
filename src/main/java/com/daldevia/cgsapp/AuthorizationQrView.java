/*
 * Draws a square QR module matrix, given as rows of '0' and '1', with a four-module white border,
 * either inside this view scaled to fit or into a standalone bitmap. setModules and pngBitmap both
 * validate first, and both paths use drawModules, so the screen and the bitmap place modules
 * identically.
 */
package com.daldevia.cgsapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** 按固定四模块白边绘制授权二维码的模块矩阵。 */
final class AuthorizationQrView extends View {
    private static final int QUIET_ZONE = 4;
    private final Paint ink = new Paint();
    /**
     * Empty until setModules, so onDraw paints only white.
     */
    private String[] rows = new String[0];

    AuthorizationQrView(Context context) {
        super(context);
        ink.setColor(Color.BLACK);
        ink.setAntiAlias(false);
        ink.setFilterBitmap(false);
        setBackgroundColor(Color.WHITE);
        setContentDescription("图纸查看器 扫码授权二维码");
        setTag("cgs_authorization_qr");
    }

    void setModules(String[] modules, int quietZone) {
        validate(modules, quietZone);
        // The array is copied, so later changes by the caller do not alter the drawing.
        rows = modules.clone();
        invalidate();
    }

    private static void validate(String[] modules, int quietZone) {
        // Sizes from 21 to 177 in steps of 4 match QR versions 1 to 40, and the quiet zone must be
        // exactly 4.
        boolean valid = quietZone == QUIET_ZONE && modules != null && modules.length >= 21
                && modules.length <= 177 && (modules.length - 21) % 4 == 0;
        if (!valid) throw new IllegalArgumentException("授权二维码尺寸无效。");
        for (String row : modules) {
            // Every row must be as long as the row count, which makes the matrix square and limits
            // it to '0' and '1'.
            if (row == null || row.length() != modules.length || !row.matches("[01]+")) {
                throw new IllegalArgumentException("授权二维码模块无效。");
            }
        }
    }

    String[] moduleRows() { return rows.clone(); }
    int quietZoneModules() { return QUIET_ZONE; }

    static Bitmap pngBitmap(String[] modules) {
        validate(modules, QUIET_ZONE);
        int cells = modules.length + QUIET_ZONE * 2;
        // Scale rounds 1024px up per cell, at least 8px; 21 modules give 29 cells at 36px
        // (1044px), while 177 give 185 cells at 8px (1480px).
        int scale = Math.max(8, (1024 + cells - 1) / cells);
        Bitmap bitmap = Bitmap.createBitmap(cells * scale, cells * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        drawModules(canvas, paint, modules, scale, 0, 0);
        return bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Prefers 264dp, shrunk to any bounded width or height, and square.
        int size = Math.round(264 * density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            size = Math.min(size, MeasureSpec.getSize(widthMeasureSpec));
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        size = Math.max(1, size);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        if (rows.length == 0) return;
        int cells = rows.length + QUIET_ZONE * 2;
        // An integer scale keeps modules whole pixels and centres the remainder; for example,
        // 700px with 29 cells gives scale 24, size 696 and left offset 2.
        int scale = Math.min(getWidth(), getHeight()) / cells;
        if (scale == 0) return;
        int size = cells * scale;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        drawModules(canvas, ink, rows, scale, left, top);
    }

    private static void drawModules(
            Canvas canvas, Paint paint, String[] rows, int scale, int left, int top) {
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows.length; x++) {
                if (rows[y].charAt(x) != '1') continue;
                // Module coordinates are shifted by the quiet zone, and only '1' cells are painted
                // black on the white background.
                int px = left + (x + QUIET_ZONE) * scale;
                int py = top + (y + QUIET_ZONE) * scale;
                canvas.drawRect(px, py, px + scale, py + scale, paint);
            }
        }
    }
}
