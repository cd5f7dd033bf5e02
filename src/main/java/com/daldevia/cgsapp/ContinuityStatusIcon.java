/*
 * Draws a circular status badge whose ring colour and inner glyph come from one
 * ContinuityQueueRows.Icon value. setIcon parses a name into that value, setStatus stores it and
 * schedules a redraw, and onDraw reads it to pick a colour through colorFor and a glyph. A single
 * Paint and Path are reused on every draw, so onDraw sets the paint's colour, width and style
 * again each time before drawing.
 */
package com.daldevia.cgsapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Locale;

final class ContinuityStatusIcon extends View {
    /**
     * Shared across draws; the ACTIVE branch switches it to FILL, so onDraw resets it to STROKE
     * each time.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private ContinuityQueueRows.Icon status = ContinuityQueueRows.Icon.NONE;

    ContinuityStatusIcon(Context context) {
        super(context);
        // Screen readers skip this view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Round caps and joins soften the ends of the check, cross, clock and dash strokes.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Matching ignores case through Locale.ROOT uppercasing, so "passed" gives PASSED; an unknown
     * name throws IllegalArgumentException and null throws NullPointerException, and both fall
     * back to NONE.
     */
    void setIcon(String value) {
        try {
            setStatus(ContinuityQueueRows.Icon.valueOf(
                    value.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            setStatus(ContinuityQueueRows.Icon.NONE);
        }
    }

    void setStatus(ContinuityQueueRows.Icon value) {
        // Null becomes NONE, so status is never null when onDraw passes it to colorFor's switch.
        status = value == null ? ContinuityQueueRows.Icon.NONE : value;
        invalidate();
    }

    int iconColor() {
        return colorFor(status);
    }

    /**
     * PASSED and COMPLETE share one colour, matching their shared check glyph in onDraw.
     */
    static int colorFor(ContinuityQueueRows.Icon value) {
        switch (value) {
            case ACTIVE:
                return Color.rgb(81, 224, 238);
            case PENDING:
                return Color.rgb(255, 211, 82);
            case PASSED:
            case COMPLETE:
                return Color.rgb(74, 224, 143);
            case FAILED:
                return Color.rgb(255, 111, 123);
            case NONE:
            default:
                return Color.rgb(153, 180, 200);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is 34% of the smaller side and the stroke is 18% of that radius; a 100x60
        // view gives centre (50, 30), radius 20.4 and stroke 3.672.
        float radius = Math.min(getWidth(), getHeight()) * .34f;
        paint.setColor(iconColor());
        paint.setStrokeWidth(radius * .18f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, radius, paint);
        if (status == ContinuityQueueRows.Icon.PASSED
                || status == ContinuityQueueRows.Icon.COMPLETE) {
            // Cleared first so points from the previous draw don't build up in the reused path.
            shape.reset();
            // An open three-point polyline forms the check mark.
            shape.moveTo(cx - radius * .48f, cy);
            shape.lineTo(cx - radius * .08f, cy + radius * .37f);
            shape.lineTo(cx + radius * .52f, cy - radius * .35f);
            canvas.drawPath(shape, paint);
        } else if (status == ContinuityQueueRows.Icon.FAILED) {
            // Two diagonals through the centre form the cross.
            canvas.drawLine(cx - radius * .35f, cy - radius * .35f,
                    cx + radius * .35f, cy + radius * .35f, paint);
            canvas.drawLine(cx - radius * .35f, cy + radius * .35f,
                    cx + radius * .35f, cy - radius * .35f, paint);
        } else if (status == ContinuityQueueRows.Icon.ACTIVE) {
            // A filled triangle pointing right. FILL stays set only until the next onDraw resets
            // it to STROKE.
            paint.setStyle(Paint.Style.FILL);
            shape.reset();
            shape.moveTo(cx - radius * .23f, cy - radius * .45f);
            shape.lineTo(cx + radius * .42f, cy);
            shape.lineTo(cx - radius * .23f, cy + radius * .45f);
            shape.close();
            canvas.drawPath(shape, paint);
        } else if (status == ContinuityQueueRows.Icon.PENDING) {
            // Clock hands: one goes up half the radius and the other goes right and slightly down.
            canvas.drawLine(cx, cy - radius * .5f, cx, cy, paint);
            canvas.drawLine(cx, cy, cx + radius * .4f, cy + radius * .2f, paint);
        } else {
            // NONE, and any value not handled above, draws a horizontal dash.
            canvas.drawLine(cx - radius * .35f, cy, cx + radius * .35f, cy, paint);
        }
    }
}
