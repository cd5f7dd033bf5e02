/*
 * Computes a panel position clamped inside its parent with a margin, together with the matching
 * 0..1 fractions of the travel range, as plain numbers. fromPixels turns pixel coordinates into a
 * clamped position and its fractions, and restore maps saved fractions back to pixels for the
 * current sizes.
 */
package com.daldevia.cgsapp;

/** Exact edge-bound position for the queue without mutating Android views. */
final class ContinuityQueuePosition {
    final float x;
    final float y;
    final float normalizedX;
    final float normalizedY;

    private ContinuityQueuePosition(float x, float y, float normalizedX, float normalizedY) {
        this.x = x;
        this.y = y;
        this.normalizedX = normalizedX;
        this.normalizedY = normalizedY;
    }

    /**
     * Example: a parent of 1000 and a view of 200 with margin 8 give minX 8 and a range of 784; x
     * 500 stays at 500, with fraction 492/784, about 0.63. Non-finite input falls back to the
     * minimum.
     */
    static ContinuityQueuePosition fromPixels(float x, float y, int parentWidth,
                                              int parentHeight, int viewWidth,
                                              int viewHeight, float margin) {
        float minX = minimum(parentWidth, viewWidth, margin);
        float minY = minimum(parentHeight, viewHeight, margin);
        float rangeX = travel(parentWidth, viewWidth, minX);
        float rangeY = travel(parentHeight, viewHeight, minY);
        float clampedX = clamp(finiteOr(x, minX), minX, minX + rangeX);
        float clampedY = clamp(finiteOr(y, minY), minY, minY + rangeY);
        return new ContinuityQueuePosition(clampedX, clampedY,
            rangeX == 0f ? 0f : (clampedX - minX) / rangeX,
            rangeY == 0f ? 0f : (clampedY - minY) / rangeY);
    }

    static ContinuityQueuePosition restore(float normalizedX, float normalizedY,
                                           int parentWidth, int parentHeight,
                                           int viewWidth, int viewHeight, float margin) {
        float minX = minimum(parentWidth, viewWidth, margin);
        float minY = minimum(parentHeight, viewHeight, margin);
        // Non-finite fractions fall back to the right and top edges; all other fractions are
        // clamped to 0..1.
        float x = clamp(finiteOr(normalizedX, 1f), 0f, 1f);
        float y = clamp(finiteOr(normalizedY, 0f), 0f, 1f);
        return new ContinuityQueuePosition(
            minX + travel(parentWidth, viewWidth, minX) * x,
            minY + travel(parentHeight, viewHeight, minY) * y,
            x,
            y);
    }

    private static float minimum(int parent, int child, float margin) {
        float safeMargin = Math.max(0f, finiteOr(margin, 0f));
        // The margin shrinks to half the free space when space is tight: a parent of 100 and a
        // view of 90 give a minimum of 5 rather than 8.
        return Math.max(0f, Math.min(safeMargin, Math.max(0, parent - child) / 2f));
    }

    private static float travel(int parent, int child, float minimum) {
        return Math.max(0f, parent - child - minimum * 2f);
    }

    private static float finiteOr(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
