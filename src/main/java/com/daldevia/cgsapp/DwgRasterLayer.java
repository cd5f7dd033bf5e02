/*
 * Renders a prepared drawing scene into an offscreen bitmap tile and records what ended up visible
 * for later lookup. render sizes a bitmap for the pane clip plus overscan, then draws line
 * geometry, texts and stroke overlays in that order, all through the world-to-screen mapping in
 * Target. Each line projection writes screen coordinates and native indices into the shared
 * Scratch buffers, and recordWire or StrokeRun must read them before the next projection
 * overwrites them. Cancellation is checked through the thread's interrupt flag and reported as
 * CancellationException.
 */
package com.daldevia.cgsapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.daldevia.cgsapp.ThreeViewportCanvas.Bounds;
import com.daldevia.cgsapp.ThreeViewportCanvas.DrawnHighlight;
import com.daldevia.cgsapp.ThreeViewportCanvas.DrawnText;
import com.daldevia.cgsapp.ThreeViewportCanvas.DwgText;
import com.daldevia.cgsapp.ThreeViewportCanvas.LineBatch;
import com.daldevia.cgsapp.ThreeViewportCanvas.OverlayWire;
import com.daldevia.cgsapp.ThreeViewportCanvas.PreparedScene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

final class DwgRasterLayer {
    /**
     * 4,194,304 pixels is 2048 by 2048, or 16 MiB at four bytes per ARGB_8888 pixel.
     */
    static final int MAX_PIXELS = 4_194_304;
    /**
     * Four floats per segment times 16,384 segments gives 65,536 floats in one batched drawLines
     * group; being a multiple of four, a full group always ends on a segment boundary.
     */
    static final int STROKE_GROUP_COORDINATES = 4 * 16_384;

    /**
     * Returns the number of float coordinates written, four per visible segment, not the segment
     * count. With a null canvas the segments are still projected and the paint is still
     * configured, and the paint keeps these settings afterwards.
     */
    static int lines(Canvas canvas, Target target, RectF viewport, LineBatch batch, Paint paint,
            Scratch scratch, float width, Paint.Cap cap) {
        int count = projectLines(target, viewport, batch, scratch, width);
        if (count > 0) {
            linePaint(paint, batch.color, width, cap);
            if (canvas != null) {
                canvas.drawLines(scratch.points, 0, count, paint);
            }
        }
        return count;
    }

    private static void linePaint(Paint paint, int color, float width, Paint.Cap cap) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(cap);
    }

    private static int projectLines(Target target, RectF viewport, LineBatch batch,
            Scratch scratch, float width) {
        scratch.reserve(batch.world.length);
        // Half the stroke width in world units widens the query, so a segment just outside the
        // viewport whose thick stroke reaches into it is still drawn; width 2 px at scale 4 gives
        // a margin of 0.25.
        double worldMargin = width * 0.5 / target.scale;
        double minX = target.minX(viewport) - worldMargin;
        double minY = target.minY(viewport) - worldMargin;
        double maxX = target.maxX(viewport) + worldMargin;
        double maxY = target.maxY(viewport) + worldMargin;
        int count = 0;
        // Without a spatial index every segment is tested. world must hold exactly four
        // coordinates per entry of nativeIndices.
        if (batch.spatial == null) {
            // A NaN or infinite bound would make every overlap comparison false or meaningless, so
            // it is rejected rather than silently drawing nothing.
            if (!Double.isFinite(minX) || !Double.isFinite(minY)
                    || !Double.isFinite(maxX) || !Double.isFinite(maxY)) {
                throw new IllegalArgumentException("Drawing query bounds must be finite.");
            }
            // Ordering the bounds keeps the overlap test correct even if the mapping yields minX
            // greater than maxX.
            double queryMinX = Math.min(minX, maxX);
            double queryMinY = Math.min(minY, maxY);
            double queryMaxX = Math.max(minX, maxX);
            double queryMaxY = Math.max(minY, maxY);
            for (int i = 0; i < batch.nativeIndices.length; i++) {
                int source = i * 4;
                // Bounding-box overlap with inclusive comparisons: a segment from (0,0) to (5,0)
                // against a query starting at x = 5 is kept.
                if (Math.max(batch.world[source], batch.world[source + 2]) >= queryMinX
                        && Math.min(batch.world[source], batch.world[source + 2]) <= queryMaxX
                        && Math.max(batch.world[source + 1], batch.world[source + 3]) >= queryMinY
                        && Math.min(batch.world[source + 1], batch.world[source + 3]) <= queryMaxY) {
                    count = projectSegment(target, batch, scratch, i, count);
                }
            }
            return count;
        }
        for (int i : batch.spatial.query(minX, minY, maxX, maxY)) {
            count = projectSegment(target, batch, scratch, i, count);
        }
        return count;
    }

    /**
     * count must be a multiple of four, so count / 4 is the output segment slot. reserve sized the
     * buffers for every segment of the batch, which holds as long as no segment is projected
     * twice.
     */
    private static int projectSegment(Target target, LineBatch batch, Scratch scratch,
            int segment, int count) {
        int source = segment * 4;
        scratch.indices[count / 4] = batch.nativeIndices[segment];
        scratch.points[count++] = target.sx(batch.world[source++]);
        scratch.points[count++] = target.sy(batch.world[source++]);
        scratch.points[count++] = target.sx(batch.world[source++]);
        scratch.points[count++] = target.sy(batch.world[source++]);
        return count;
    }

    /**
     * Only candidates from the text spatial index are considered. Each drawn text adds a DrawnText
     * carrying its screen box clipped to the viewport.
     */
    static void texts(Canvas canvas, Target target, RectF viewport, PreparedScene scene,
            Paint paint, float fontUnit, ArrayList<DrawnText> records) {
        Matrix matrix = new Matrix();
        float[] values = new float[9];
        // Only the first six entries are rewritten per text; entries 6 and 7 stay zero and entry 8
        // stays one, so the matrix is always affine.
        values[8] = 1f;
        int[] candidates = scene.textSpatial.query(target.minX(viewport), target.minY(viewport),
                target.maxX(viewport), target.maxY(viewport));
        int checks = 0;
        for (int i : candidates) {
            // The post-increment makes the interrupt check run on candidates 0, 64, 128 and so on,
            // limiting its cost.
            if ((checks++ & 63) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            DwgText text = scene.texts.get(i);
            // Texts whose cap height would be under one pixel are skipped; capWorld 0.2 at scale 4
            // gives 0.8 px.
            if (text.capWorld * target.scale < 1.0 || text.glyphBounds.isEmpty()) continue;
            Bounds b = text.worldBounds;
            // The world maxY maps to the screen top because screen Y grows downward.
            RectF clip = new RectF(target.sx(b.minX), target.sy(b.maxY),
                    target.sx(b.maxX), target.sy(b.minY));
            // intersect both tests the overlap and trims clip to the viewport in place.
            if (!clip.intersect(viewport)) continue;
            // The bx and by basis vectors are scaled to pixels by scale times fontUnit. Local text
            // Y runs downward, so it maps along negative by and is then flipped again for screen
            // Y.
            values[0] = (float) (target.scale * text.bxX * fontUnit);
            values[1] = (float) (-target.scale * text.byX * fontUnit);
            values[2] = target.sx(text.x);
            values[3] = (float) (-target.scale * text.bxY * fontUnit);
            values[4] = (float) (target.scale * text.byY * fontUnit);
            values[5] = target.sy(text.y);
            matrix.setValues(values);
            paint.setColor(text.color);
            // save and restore keep the text matrix from leaking into later drawing on the shared
            // canvas.
            canvas.save();
            canvas.concat(matrix);
            for (int line = 0; line < text.lines.length; line++) {
                if (!text.lines[line].isEmpty()) {
                    canvas.drawText(text.lines[line], text.lineX[line], text.baseline[line], paint);
                }
            }
            canvas.restore();
            records.add(new DrawnText(target.pane, text, clip));
        }
    }

    static void wire(Canvas canvas, Target target, RectF viewport, OverlayWire overlay,
            Paint paint, Scratch scratch, ArrayList<DrawnHighlight> out, int activeIndex) {
        // A world width is never drawn thinner than screenWidth: screenWidth 3 with worldWidth 0.5
        // gives 5 px at scale 10 but 3 px at scale 2.
        float width = (float) (overlay.worldWidth > 0
                ? Math.max(overlay.screenWidth, overlay.worldWidth * target.scale)
                : overlay.screenWidth);
        if (!Float.isFinite(width) || width <= 0f) return;
        int count = lines(canvas, target, viewport, overlay.lines, paint, scratch, width,
                Paint.Cap.ROUND);
        if (count == 0) return;
        // recordWire reads scratch.points, so it must run before anything projects again.
        recordWire(target, viewport, overlay, scratch, out, activeIndex, width, count);
    }

    /**
     * Maps each route key to the screen width of its core layer: wires whose id ends in -core,
     * or whose id is already a bare route key. Pointer wires are skipped.
     */
    static Map<String, Float> routeCoreWidths(ArrayList<OverlayWire> overlays) {
        // Insertion order keeps the first occurrence of each key, and a later core wire with the
        // same key replaces the earlier width.
        LinkedHashMap<String, Float> cores = new LinkedHashMap<>();
        for (OverlayWire overlay : overlays) {
            if ("pointer".equals(overlay.kind)) continue;
            String key = routeKey(overlay.id);
            if (!overlay.id.endsWith("-core") && !key.equals(overlay.id)) continue;
            cores.put(key, overlay.screenWidth);
        }
        return Collections.unmodifiableMap(cores);
    }

    /**
     * "r1-core" and "r1-secondary" both become "r1", "r1-glow-2" is cut at its last "-glow-" to
     * "r1", and any other id is returned unchanged.
     */
    private static String routeKey(String id) {
        if (id.endsWith("-core")) {
            return id.substring(0, id.length() - "-core".length());
        }
        if (id.endsWith("-secondary")) {
            return id.substring(0, id.length() - "-secondary".length());
        }
        int glow = id.lastIndexOf("-glow-");
        return glow >= 0 ? id.substring(0, glow) : id;
    }

    static void route(Canvas canvas, Target target, RectF viewport, OverlayWire overlay,
            Paint paint, Scratch scratch, ArrayList<DrawnHighlight> out, int activeIndex,
            DrawingHighlightPreferences.Style style, float density,
            Map<String, Float> coreWidths) {
        // Fully transparent route layers are skipped.
        int color = style.applyAlpha(overlay.lines.color);
        // The top byte of an ARGB colour is its alpha.
        if ((color >>> 24) == 0) return;
        Float core = coreWidths.get(routeKey(overlay.id));
        // A route with no recorded core width is sized from its own screen width.
        float coreWidth = core == null ? overlay.screenWidth : core;
        float width = style.layerWidthPx(overlay.screenWidth, coreWidth, density);
        if (!Float.isFinite(width) || width <= 0f) return;
        int count = projectLines(target, viewport, overlay.lines, scratch, width);
        if (count == 0) return;
        // The paint is shared with other drawing, so its state is restored in finally even if
        // drawLines throws.
        int previousColor = paint.getColor();
        float previousWidth = paint.getStrokeWidth();
        Paint.Style previousStyle = paint.getStyle();
        Paint.Cap previousCap = paint.getStrokeCap();
        try {
            linePaint(paint, color, width, Paint.Cap.ROUND);
            if (canvas != null) canvas.drawLines(scratch.points, 0, count, paint);
        } finally {
            paint.setColor(previousColor);
            paint.setStrokeWidth(previousWidth);
            paint.setStyle(previousStyle);
            paint.setStrokeCap(previousCap);
        }
        // recordWire adds nothing when the padded segments miss the viewport, so only a newly
        // added record is marked as route styled.
        int before = out.size();
        recordWire(target, viewport, overlay, scratch, out, activeIndex, width, count);
        if (out.size() > before) {
            DrawnHighlight record = out.get(out.size() - 1);
            record.routeStyle = true;
            record.effectiveColor = color;
            record.styleWidth = style.widthPx(density);
            // The ratio compares the layer width with the base style width; a 6 px layer on a 4 px
            // style gives 1.5.
            record.layerWidthRatio = width / record.styleWidth;
        }
    }

    /**
     * Returns the number of drawLines calls issued, which stays zero when canvas is null.
     */
    static int strokes(Canvas canvas, Target target, RectF viewport,
            ArrayList<OverlayWire> source, Paint paint, Scratch scratch,
            ArrayList<DrawnHighlight> out, int activeIndex) {
        StrokeRun run = new StrokeRun(canvas, paint, scratch);
        for (OverlayWire overlay : source) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            float width = (float) (overlay.worldWidth > 0
                    ? Math.max(overlay.screenWidth, overlay.worldWidth * target.scale)
                    : overlay.screenWidth);
            if (!Float.isFinite(width) || width <= 0f) continue;
            int count = projectLines(target, viewport, overlay.lines, scratch, width);
            if (count == 0) continue;
            // The projected points are copied into the stroke group here, but scratch.points still
            // holds them for recordWire on the next line.
            run.append(overlay.lines.color, width, count);
            recordWire(target, viewport, overlay, scratch, out, activeIndex, width, count);
        }
        // The last partial group is drawn only by this flush.
        run.flush();
        return run.drawCalls;
    }

    private static void recordWire(Target target, RectF viewport, OverlayWire overlay,
            Scratch scratch, ArrayList<DrawnHighlight> out, int activeIndex, float width,
            int count) {
        // The clip is the union of every segment's box padded by half the stroke width.
        RectF clip = new RectF();
        // The three slots hold the longest segments in descending order; starting at -1 lets
        // zero-length segments still fill empty slots.
        int[] representatives = {-1, -1, -1}; double[] lengths = {-1, -1, -1};
        for (int i = 0; i < count; i += 4) {
            float ax = scratch.points[i], ay = scratch.points[i + 1];
            float bx = scratch.points[i + 2], by = scratch.points[i + 3];
            float left = Math.min(ax, bx) - width / 2f; float top = Math.min(ay, by) - width / 2f;
            float right = Math.max(ax, bx) + width / 2f; float bottom = Math.max(ay, by) + width / 2f;
            if (i == 0) clip.set(left, top, right, bottom); else clip.union(left, top, right, bottom);
            double length = Math.hypot(bx - ax, by - ay);
            for (int slot = 0; slot < 3; slot++) {
                // The strict comparison keeps the earlier segment ahead when two lengths tie.
                if (length > lengths[slot]) {
                    for (int move = 2; move > slot; move--) {
                        lengths[move] = lengths[move - 1]; representatives[move] = representatives[move - 1];
                    }
                    lengths[slot] = length; representatives[slot] = i / 4; break;
                }
            }
        }
        // A wire whose padded extent misses the viewport produces no record; otherwise clip is
        // trimmed to the viewport.
        if (!clip.intersect(viewport)) return;
        DrawnHighlight record = new DrawnHighlight();
        record.wire = overlay; record.pane = target.pane; record.activeIndex = activeIndex;
        record.width = width; record.clip = clip; record.segmentCount = count / 4;
        // With fewer than three segments, only the first slots were filled, and only those are
        // copied.
        int representativeCount = Math.min(3, count / 4);
        record.screenSegments = new float[representativeCount * 4];
        record.nativeIndices = new int[representativeCount];
        for (int i = 0; i < representativeCount; i++) {
            System.arraycopy(scratch.points, representatives[i] * 4, record.screenSegments, i * 4, 4);
            // scratch.indices holds one native index per projected segment, written by
            // projectSegment.
            record.nativeIndices[i] = scratch.indices[representatives[i]];
        }
        out.add(record);
    }

    static Tile render(PreparedScene scene, Target target, float density, float fontUnit,
            int maxPixels) {
        RectF paneBounds = new RectF(target.clip);
        // Overscan grows each side by 15% of the size: a 1000 by 600 clip becomes 1300 by 780.
        float overscan = 0.15f;
        paneBounds.inset(-paneBounds.width() * overscan, -paneBounds.height() * overscan);
        double requestedPixels = Math.ceil(paneBounds.width()) * Math.ceil(paneBounds.height());
        // fit shrinks both sides by the same factor so that the area meets the budget. A 3000 by
        // 2000 request with a 4,194,304 budget gives a fit of about 0.836, producing 2508 by 1672,
        // or 4,193,376 pixels.
        double fit = Math.min(1, Math.sqrt(Math.max(1, maxPixels)
                / Math.max(1, requestedPixels)));
        int width = Math.max(1, Math.min(Math.max(1, maxPixels), (int) Math.floor(paneBounds.width() * fit)));
        // Height is also capped at the budget divided by width, so the product cannot exceed the
        // budget after rounding.
        int height = Math.max(1, Math.min(Math.max(1, maxPixels) / width, (int) Math.floor(paneBounds.height() * fit)));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        boolean publishable = false;
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF101F30);
            // Map the overscanned coverage rectangle onto the whole bitmap.
            canvas.scale(width / paneBounds.width(), height / paneBounds.height());
            canvas.translate(-paneBounds.left, -paneBounds.top);
            Paint lines = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            text.setTypeface(Typeface.DEFAULT);
            text.setTextSize(128f);
            text.setTextAlign(Paint.Align.LEFT);
            Scratch scratch = new Scratch();
            ArrayList<DrawnText> drawnTexts = new ArrayList<>();
            ArrayList<DrawnHighlight> drawnStrokes = new ArrayList<>();
            for (LineBatch batch : scene.geometry) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                // Geometry strokes are density pixels wide in pane space; the canvas scale thins
                // them further when fit is below one.
                lines(canvas, target, paneBounds, batch, lines, scratch, density, Paint.Cap.BUTT);
            }
            texts(canvas, target, paneBounds, scene, text, fontUnit, drawnTexts);
            // -1 is passed as the active index for the tile's stroke records.
            int drawCalls = strokes(canvas, target, paneBounds,
                    scene.strokes, lines, scratch, drawnStrokes, -1);
            // Mipmaps help when the tile is later drawn scaled down.
            bitmap.setHasMipMap(true);
            bitmap.prepareToDraw();
            Tile tile = new Tile(bitmap, target, paneBounds, drawnTexts, drawnStrokes, drawCalls);
            publishable = true;
            return tile;
        } finally {
            // On any exception, including cancellation, the bitmap is recycled; only a returned
            // tile owns it.
            if (!publishable) bitmap.recycle();
        }
    }

    static final class Tile {
        /**
         * coverage is the overscanned pane-space rectangle that the bitmap spans.
         */
        final Bitmap bitmap; final Target target; final RectF coverage;
        final ArrayList<DrawnText> texts; final ArrayList<DrawnHighlight> strokes;
        final int strokeDrawCalls;
        Tile(Bitmap bitmap, Target target, RectF coverage, ArrayList<DrawnText> texts,
                ArrayList<DrawnHighlight> strokes, int strokeDrawCalls) {
            this.bitmap = bitmap; this.target = target; this.coverage = coverage;
            this.texts = texts; this.strokes = strokes; this.strokeDrawCalls = strokeDrawCalls;
        }
    }

    static final class Target {
        /**
         * scale is pixels per world unit: the pane height divided by the visible world height. The
         * clamp to 1e-8 avoids dividing by zero. clip excludes titleClip pixels at the pane top.
         */
        final int pane; final double x, y, height; final RectF paneRect, clip; final double scale;
        Target(int pane, RectF paneRect, double x, double y, double height, float titleClip) {
            this.pane = pane; this.x = x; this.y = y; this.height = height; this.paneRect = new RectF(paneRect);
            clip = new RectF(paneRect); clip.top += titleClip;
            scale = paneRect.height() / Math.max(1e-8, height);
        }
        /**
         * World (x, y) lands at the pane centre. For a 600 px tall pane with height 60, scale is
         * 10, so world y + 3 maps 30 px above the centre.
         */
        float sx(double wx) { return (float) (paneRect.centerX() + (wx - x) * scale); }
        float sy(double wy) { return (float) (paneRect.centerY() - (wy - y) * scale); }
        double minX(RectF r) { return x + (r.left - paneRect.centerX()) / scale; }
        double maxX(RectF r) { return x + (r.right - paneRect.centerX()) / scale; }
        /**
         * Because Y is flipped, the lowest world Y comes from the rectangle's bottom and the
         * highest from its top.
         */
        double minY(RectF r) { return y - (r.bottom - paneRect.centerY()) / scale; }
        double maxY(RectF r) { return y - (r.top - paneRect.centerY()) / scale; }
    }
    static final class Scratch {
        /**
         * The buffers only grow and are reused across batches, so their contents are valid only up
         * to the last returned count.
         */
        float[] points = new float[0]; int[] indices = new int[0];
        float[] strokeGroup = new float[0];
        void reserve(int coordinates) {
            if (points.length < coordinates) points = new float[coordinates];
            // indices needs one slot per segment, that is, one per four coordinates.
            if (indices.length < coordinates / 4) indices = new int[coordinates / 4];
        }
    }

    /**
     * Batches consecutive strokes into shared drawLines calls in painter order. A group is
     * flushed when it holds STROKE_GROUP_COORDINATES coordinates or when the colour or the
     * exact stroke width changes.
     */
    private static final class StrokeRun {
        /**
         * color and width describe the group currently held in scratch.strokeGroup, and
         * coordinates is how many of its floats are filled.
         */
        final Canvas canvas;
        final Paint paint;
        final Scratch scratch;
        int color;
        float width;
        int coordinates;
        int drawCalls;

        StrokeRun(Canvas canvas, Paint paint, Scratch scratch) {
            this.canvas = canvas; this.paint = paint; this.scratch = scratch;
        }

        void append(int color, float width, int coordinates) {
            // floatToIntBits compares exact bit patterns, so 0.0 and -0.0 count as different
            // widths while identical NaN bits count as equal.
            if (this.coordinates > 0
                    && (this.color != color
                        || Float.floatToIntBits(this.width) != Float.floatToIntBits(width))) {
                flush();
            }
            this.color = color;
            this.width = width;
            if (scratch.strokeGroup.length == 0) {
                scratch.strokeGroup = new float[STROKE_GROUP_COORDINATES];
            }
            // One long wire can span several groups: 70,000 coordinates fill 65,536, flush, then
            // carry the remaining 4,464 into a new group.
            for (int copied = 0; copied < coordinates; ) {
                if (this.coordinates == STROKE_GROUP_COORDINATES) flush();
                int n = Math.min(coordinates - copied, STROKE_GROUP_COORDINATES - this.coordinates);
                System.arraycopy(scratch.points, copied, scratch.strokeGroup, this.coordinates, n);
                this.coordinates += n;
                copied += n;
            }
        }

        void flush() {
            // drawCalls counts only real canvas draws, yet the group is emptied even without a
            // canvas.
            if (coordinates == 0) return;
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            linePaint(paint, color, width, Paint.Cap.ROUND);
            if (canvas != null) {
                canvas.drawLines(scratch.strokeGroup, 0, coordinates, paint);
                drawCalls++;
            }
            coordinates = 0;
        }
    }
}
