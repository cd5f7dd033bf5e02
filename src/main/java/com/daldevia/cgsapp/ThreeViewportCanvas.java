/*
 * Draws a parsed CAD drawing in one to three viewports, each with its own camera for panning,
 * pinch zoom and double-tap fit. On top of the drawing it overlays blinking route guidance,
 * inspection result markers and search flags. Scene JSON is turned once into a shareable
 * PreparedScene, and setWorkspace installs it. onDraw paints each pane's base from a raster tile
 * rendered on one worker thread or, before a tile arrives or after a render failure, from a
 * recorded vector Picture; worker results are kept only while their generation and scene are still
 * current. Every frame records what it drew for the snapshot methods.
 */
package com.daldevia.cgsapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable fields here are used only on the main thread: the raster worker lambda reads just the
 * scene, targets and budget it captured and final fields, and hands its tiles back through
 * rasterDelivery.
 */
final class ThreeViewportCanvas extends View {
    /**
     * Axis-aligned world rectangle. The constructor sorts each axis, so new Bounds(10, 5, 2, 8)
     * stores minX 2, maxX 10, minY 5, maxY 8, and callers may pass corners in either order.
     */
    static final class Bounds {
        final double minX;
        final double minY;
        final double maxX;
        final double maxY;

        Bounds(double minX, double minY, double maxX, double maxY) {
            this.minX = Math.min(minX, maxX);
            this.minY = Math.min(minY, maxY);
            this.maxX = Math.max(minX, maxX);
            this.maxY = Math.max(minY, maxY);
        }
    }


    /**
     * Segments of one colour stored flat as x1, y1, x2, y2, so segment k sits at world[4k..4k+3];
     * nativeIndices maps each element back to its position in the list it was read from.
     */
    static final class LineBatch {
        /**
         * Batches with more segments than this get a spatial index for culling; smaller ones are
         * scanned directly, and only those have their coordinates checked for finiteness in the
         * constructor.
         */
        static final int DIRECT_SCAN_LIMIT = 64;
        final int color;
        final double[] world;
        final int[] nativeIndices;
        final DwgSpatialIndex spatial;
        LineBatch(int color, double[] world) {
            this(color, world, null);
        }
        LineBatch(int color, double[] world, int[] nativeIndices) {
            // A length that is not a multiple of four would leave a partial segment, so it is
            // rejected before anything is stored.
            if (world == null || world.length % 4 != 0) {
                throw new IllegalArgumentException("Drawing coordinates must contain four values per element.");
            }
            this.color = color;
            this.world = world;
            // Without explicit indices each element maps to its own position, 0, 1, 2 and so on;
            // with them, the first world.length / 4 entries are copied, so the array must have at
            // least that many.
            this.nativeIndices = new int[world.length / 4];
            for (int i = 0; i < this.nativeIndices.length; i++) {
                this.nativeIndices[i] = nativeIndices == null ? i : nativeIndices[i];
            }
            // The world array is kept by reference and serves both drawing and indexing, so
            // callers must not change it after constructing the batch.
            if (this.nativeIndices.length > DIRECT_SCAN_LIMIT) {
                spatial = DwgSpatialIndex.forSegments(world);
            } else {
                for (double value : world) {
                    if (!Double.isFinite(value)) {
                        throw new IllegalArgumentException("Drawing coordinates must be finite.");
                    }
                }
                spatial = null;
            }
        }
    }

    /**
     * Text ready to draw: (x, y) is the insertion point, and basis vectors bx and by give one
     * cap-height unit along and up the text in world units. lines, lineX, baseline and glyphBounds
     * hold the layout in font pixels measured at FONT_SIZE, with y pointing down.
     */
    static final class DwgText {
        double x;
        double y;
        double bxX;
        double bxY;
        double byX;
        double byY;
        String value;
        int color;
        String sourceHandle;
        String rootHandle;
        String kind;
        String[] lines;
        float[] lineX;
        float[] baseline;
        /**
         * World box of the projected glyph rectangle; it feeds the scene's text spatial index.
         */
        Bounds worldBounds;
        RectF glyphBounds;
        /**
         * Length of the up basis vector, which is the world height of one cap height.
         */
        double capWorld;
    }

    /**
     * One guidance wire, pointer or base drawing stroke parsed from JSON; pointerPoints (start x,
     * y, end x, y) and taperWidths (start, end) are set only when kind is "pointer".
     */
    static final class OverlayWire {
        String id;
        String kind;
        String side;
        String source;
        String[] sourceHandles;
        String pathId;
        String sourceHandle;
        String rootHandle;
        String circuitId;
        String lineId;
        int color;
        /**
         * Stroke width in screen pixels; parseWire rejects non-finite and non-positive values.
         */
        float screenWidth;
        /**
         * World width of the wire; a negative value makes drawTriangle treat taper widths as
         * screen pixels instead of world units.
         */
        double worldWidth;
        LineBatch lines;
        double[] pointerPoints;
        double[] taperWidths;
    }

    /**
     * Passed or failed inspection result drawn as a filled circle; nativeIndex is its position in
     * the incoming result_markers array, and hidden is recomputed by
     * refreshResultMarkerVisibility.
     */
    private static final class ResultMarker {
        double x;
        double y;
        double z;
        double diameter;
        String sourceHandle;
        int nativeIndex;
        String status;
        String taskId;
        String resultTaskId;
        int color;
        String lineId;
        String circuitId;
        String side;
        int stepIndex;
        int originalStepIndex;
        long eventId;
        long sequence;
        String visibilityKey;
        boolean hidden;
    }

    /**
     * Where one text landed in a frame: its pane and the screen rectangle it occupies there.
     */
    static final class DrawnText {
        final int pane;
        final DwgText text;
        final RectF clip;

        DrawnText(int pane, DwgText text, RectF clip) {
            this.pane = pane;
            this.text = text;
            this.clip = clip;
        }
    }

    /**
     * Screen-space record of one drawn route or stroke, with its segments in pixels and their
     * native segment indices, kept for the diagnostic JSON.
     */
    static final class DrawnHighlight {
        OverlayWire wire;
        int pane;
        int activeIndex;
        float width;
        RectF clip;
        int segmentCount;
        int[] nativeIndices;
        float[] screenSegments;
        boolean routeStyle;
        int effectiveColor;
        float styleWidth;
        float layerWidthRatio;
    }

    /**
     * Record of one drawn pointer: its four screen corners, tip and the endpoint identity it
     * points at.
     */
    private static final class DrawnTriangle {
        OverlayWire wire;
        int pane;
        int activeIndex;
        RectF clip;
        String endpointHandle;
        String lineId;
        float[] screenPoints;
        float tipX;
        float tipY;
    }

    /**
     * Snapshot of one drawn result marker together with the camera it was projected through, so
     * reports can show how its radius was derived.
     */
    private static final class DrawnResultMarker {
        ResultMarker marker;
        String scene;
        int pane;
        int activeIndex;
        float centerX;
        float centerY;
        float projectedRadius;
        float radius;
        float minimumRadius;
        RectF clip;
        RectF drawingArea;
        double cameraX;
        double cameraY;
        double cameraHeight;
        double scale;
    }

    /**
     * View of one pane: the world point shown at the pane centre and the world height spanning the
     * pane's full pixel height; initialized false means the pane still needs fit.
     */
    private static final class Camera {
        double centerX;
        double centerY;
        double worldHeight = 100;
        boolean initialized;
    }

    /**
     * Cached base layer of one pane: either a raster tile, or a vector Picture plus the camera,
     * scene key and pane rectangle it was recorded with and the text and stroke records produced
     * while recording.
     */
    private static final class BasePane {
        Picture picture;
        final ArrayList<DrawnText> texts = new ArrayList<>();
        final ArrayList<DrawnHighlight> strokes = new ArrayList<>();
        String scene = "";
        final RectF rect = new RectF();
        double x;
        double y;
        double height;
        int textCount;
        DwgRasterLayer.Tile tile;
        int strokeDrawCalls;
    }

    /**
     * Arrays indexed by pane: 0 is the overview, 1 the left (From) endpoint and 2 the right (To)
     * endpoint; viewer and search modes use pane 0 only.
     */
    private final Camera[] cameras = {new Camera(), new Camera(), new Camera()};
    private final RectF[] panes = {new RectF(), new RectF(), new RectF()};
    /**
     * Rectangle each pane fits to; null for panes 1 and 2 makes fit fall back to the overview
     * bounds.
     */
    private final Bounds[] focus = {new Bounds(0, 0, 100, 100), null, null};
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint searchGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<LineBatch> geometry = new ArrayList<>();
    private final ArrayList<DwgText> texts = new ArrayList<>();
    private final ArrayList<DrawnText> drawnTexts = new ArrayList<>();
    private final ArrayList<OverlayWire> overlays = new ArrayList<>();
    private final ArrayList<OverlayWire> drawingStrokes = new ArrayList<>();
    private final ArrayList<DrawnHighlight> drawnHighlights = new ArrayList<>();
    private final ArrayList<DrawnHighlight> drawnStrokes = new ArrayList<>();
    private final ArrayList<DrawnTriangle> drawnTriangles = new ArrayList<>();
    private final ArrayList<ResultMarker> resultMarkers = new ArrayList<>();
    private final ArrayList<DrawnResultMarker> drawnResultMarkers = new ArrayList<>();
    /**
     * Task the hidden-marker keys belong to; the keys hide markers only while it equals taskKey.
     */
    private String resultMarkerVisibilityTaskId = "";
    private Set<String> hiddenResultMarkerKeys = Collections.emptySet();
    /**
     * Number of result markers currently hidden, reported by debugSnapshot.
     */
    private int suppressedResultMarkerCount;
    /**
     * Source hash of the current workspace; a search result must carry the same value to be
     * accepted.
     */
    private String sourceSha256 = "";
    private String searchError = "";
    /**
     * Cameras, focus rectangles and active pane saved when a search result first appears, and
     * restored by clearSearchResult.
     */
    private final Camera[] searchBaseCameras = {new Camera(), new Camera(), new Camera()};
    private final Bounds[] searchBaseFocus = new Bounds[3];
    private final ArrayList<DrawnHighlight> drawnSearchHighlights = new ArrayList<>();
    private final ArrayList<DrawnTriangle> drawnSearchTriangles = new ArrayList<>();
    private final ArrayList<DrawnSearchMarker> drawnSearchMarkers = new ArrayList<>();
    private final Path searchFlagPath = new Path();
    /**
     * Texts drawn per pane in the current frame, including those projected from raster tiles.
     */
    private final int[] drawnTextCounts = new int[3];
    private final BasePane[] basePanes = {new BasePane(), new BasePane(), new BasePane()};
    private long baseRecordCount;
    private long baseReplayCount;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final DwgRasterLayer.Scratch renderScratch = new DwgRasterLayer.Scratch();
    /**
     * Per pane, the tile drawn in the last frame with the camera and pane rectangle it was drawn
     * at; collectRasterEvidence projects tile records through these values.
     */
    private final RasterFrame[] rasterFrames = {new RasterFrame(), new RasterFrame(), new RasterFrame()};
    private final Handler rasterDelivery = new Handler(Looper.getMainLooper());
    private ExecutorService rasterExecutor;
    private PreparedScene rasterScene;
    private DwgRasterLayer.Tile overviewTile;
    /**
     * Incremented whenever base content or its validity changes; a worker result carrying another
     * generation is discarded and its bitmaps recycled.
     */
    private long rasterGeneration;
    /**
     * Identifies the newest job so that only its completion clears rasterBusy.
     */
    private long rasterJobId;
    private long rasterRecordCount;
    private long rasterReplayCount;
    private long rasterFailureCount;
    private long rasterWorkerDurationNs;
    private long lastDrawDurationNs;
    private long frameSerial;
    /**
     * Frame whose raster evidence was last merged; -1 forces merging on the next request.
     */
    private long rasterEvidenceFrame = -1;
    /**
     * rasterBusy means a job is running, rasterPending that a start is queued or owed, and
     * rasterFallback that rendering failed for this scene so the Picture path is used instead.
     */
    private boolean rasterBusy;
    private boolean rasterPending;
    private boolean rasterFallback;
    /**
     * Posted with a delay so bursts of camera changes lead to one render start.
     */
    private final Runnable refineRaster = this::startRasterRender;
    /**
     * Per-route core widths for guidance and search routes, recomputed whenever their wires
     * change.
     */
    private Map<String, Float> overlayCoreWidths = Collections.emptyMap();
    private Map<String, Float> searchCoreWidths = Collections.emptyMap();
    private final float density;
    private DrawingHighlightPreferences.Style highlightStyle;
    /**
     * Text is measured at this pixel size; fontUnit is one over the pixel height of a capital H,
     * so multiplying font pixels by it gives cap-height units. For an H 92 px tall, fontUnit is
     * 1/92.
     */
    private static final float FONT_SIZE = 128f;
    private final float fontUnit;
    /**
     * Window background and pane fill colours as ARGB; BACKGROUND also outlines search flags.
     */
    private static final int BACKGROUND = 0xff0a1524;
    private static final int PANE = 0xff101f30;
    private static final int FROM = 0xffffd352;
    private static final int TO = 0xff51e0ee;
    private static final int SEARCH_FLAG = 0xffffd75a;
    private static final int FALLBACK_LINE = 0xff8eafc4;
    /**
     * Shared empty arrays given to renderScratch on dispose so its buffers can be reclaimed.
     */
    private static final float[] NO_POINTS = new float[0];
    private static final int[] NO_INDICES = new int[0];
    /**
     * Glow layers of a search flag, widest and faintest first: radius 6 dp at alpha 20, then 4 dp
     * at 40, then 2 dp at 72.
     */
    private static final float[] SEARCH_FLAG_GLOW_RADII_DP = {6f, 4f, 2f};
    private static final int[] SEARCH_FLAG_GLOW_ALPHAS = {20, 40, 72};
    private boolean viewerMode;
    private SearchResult searchResult;
    /**
     * Incremented on every new search result and on clearing; drawnSearchEpoch records the value
     * seen by the last frame.
     */
    private long searchEpoch;
    private int searchBaseActivePane;
    private String drawnSearchResultId = "";
    private long drawnSearchEpoch;
    /**
     * Ring of the last 32 touch events, filled only once traceGestures is on.
     */
    private final ArrayList<JSONObject> gestureTrace = new ArrayList<>();
    private boolean traceGestures;
    private final GestureDetector taps;
    private String sceneKey = "";
    private String taskKey = "";
    private String leftHandle = "";
    private String rightHandle = "";
    /**
     * Index of the active guidance step taken from the workspace; -1 when there is none.
     */
    private int activeIndex = -1;
    private int activePane;
    /**
     * Pane that owns the current touch sequence, or -1; while it is set no raster render starts.
     */
    private int gesturePane = -1;
    private JSONObject active;
    private boolean guidanceAvailable;
    /**
     * Pointer that drives one-finger panning, with the last position used to compute the next
     * delta.
     */
    private int panPointer = -1;
    private float oldX;
    private float oldY;
    private boolean allowPan;
    /**
     * Pinch state: spans in pixels, the camera height when the pinch began, and the world point
     * anchored under the fingers' midpoint.
     */
    private double initialPinchSpan;
    private double currentPinchSpan;
    private double initialPinchHeight;
    private double pinchWorldX;
    private double pinchWorldY;
    private int pinchPointerOne = -1;
    private int pinchPointerTwo = -1;
    private boolean pinching;
    private int scaleBeginCount;
    private int scaleCount;
    private boolean hostActive;
    /**
     * Platform minimum scaling span (API 29 and later, else 0), only reported; span slop is twice
     * the touch slop and decides when a pinch starts zooming.
     */
    private final int platformMinSpan;
    private final int platformSpanSlop;

    private boolean attached;
    private boolean windowFocused;
    private boolean blinkScheduled;
    private boolean disposed;
    /**
     * Current blink state; the drawn copies are taken at the start of each onDraw so reports
     * describe what is on screen rather than what is scheduled.
     */
    private boolean blinkPhase = true;
    private boolean drawnBlinkPhase = blinkPhase;
    /**
     * Blink half-period in milliseconds: the lit and unlit phases each last this long.
     */
    private long blinkPeriod = 450L;
    private long phaseId;
    private long drawnPhaseId;
    private long phaseStarted;
    private long drawnPhaseStarted;
    private long nextTransition;
    private long drawnNextTransition;
    private long drawnAt;
    /**
     * Flips the blink phase every period and reposts itself; as soon as shouldAnimate is false it
     * clears nextTransition and stops, so a stopped view keeps no queued tick.
     */
    private final Runnable blinkTick = new Runnable() {
        @Override public void run() {
            blinkScheduled = false;
            if (!shouldAnimate()) {
                nextTransition = 0L;
                return;
            }
            blinkPhase = !blinkPhase;
            phaseId++;
            phaseStarted = SystemClock.uptimeMillis();
            // The next flip is measured from this tick, so each period starts when the previous
            // one actually ended.
            nextTransition = phaseStarted + blinkPeriod;
            invalidate();
            scheduleBlink();
        }
    };

    /**
     * Reads display density and the saved highlight style, then measures a capital H at FONT_SIZE
     * with the same recipe SceneBuilder uses, so texts laid out there project with matching units
     * here.
     */
    ThreeViewportCanvas(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        highlightStyle = DrawingHighlightPreferences.load(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        platformMinSpan = Build.VERSION.SDK_INT >= 29 ? configuration.getScaledMinimumScalingSpan() : 0;
        platformSpanSlop = configuration.getScaledTouchSlop() * 2;
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(FONT_SIZE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        Rect glyph = new Rect();
        textPaint.getTextBounds("H", 0, 1, glyph);
        // The glyph height floors at one pixel so an empty measurement cannot divide by zero.
        fontUnit = 1f / Math.max(1, glyph.height());
        setBackgroundColor(BACKGROUND);
        setFocusable(true);
        setContentDescription("DWG 三视图：上方总图，下方 From 左测点与 To 右测点。各视口独立拖动、双指缩放、双击适应。");
        // A double tap inside a pane makes it active and refits it to its focus; double taps
        // outside every pane are not consumed.
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onDoubleTap(MotionEvent event) {
                int pane = hit(event.getX(), event.getY());
                if (pane >= 0) { activePane = pane; fit(pane); }
                return pane >= 0;
            }
        });
    }

    /**
     * Counts segments, texts and strokes of a prepared scene for reports, dividing coordinate
     * lengths by four for segment counts; a null scene reports zeros.
     */
    static JSONObject preparedCounts(PreparedScene scene) {
        long segments = 0;
        long strokeSegments = 0;
        if (scene != null) {
            for (LineBatch batch : scene.geometry) segments += batch.world.length / 4;
            for (OverlayWire stroke : scene.strokes) strokeSegments += stroke.lines.world.length / 4;
        }
        try {
            return new JSONObject()
                    .put("segments", segments)
                    .put("texts", scene == null ? 0 : scene.texts.size())
                    .put("source_texts", scene == null ? 0 : scene.sourceTextCount)
                    .put("drawing_strokes", scene == null ? 0 : scene.strokes.size())
                    .put("stroke_segments", strokeSegments);
        } catch (JSONException exception) {
            // The values put here are whole numbers and fixed names, so the checked exception is
            // only rethrown unchecked.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Example: {"task_id": "T7"} with no scene_id gives "legacy-task:T7", and with both fields
     * missing the id is "legacy-task:".
     */
    static String sceneId(JSONObject payload) {
        String scene = payload.optString("scene_id", "");
        // Without a scene_id, the task id identifies the scene.
        return scene.isEmpty() ? "legacy-task:" + payload.optString("task_id", "") : scene;
    }

    // Builds the immutable renderer data for a scene payload.
    static PreparedScene prepareScene(JSONObject payload) {
        // Segments, texts and strokes go through one SceneBuilder so colour grouping and text
        // indexing happen once per scene.
        SceneBuilder builder = new SceneBuilder();
        JSONArray segments = payload.optJSONArray("segments");
        JSONArray segmentColors = payload.optJSONArray("segment_colors");
        if (segments != null) {
            for (int i = 0; i < segments.length(); i++) {
                JSONArray segment = segments.optJSONArray(i);
                // Segments with fewer than four values or any non-finite value are skipped, and
                // their colours with them.
                if (!validSegment(segment)) continue;
                builder.segment(number(segment, 0, 0), number(segment, 1, 0),
                        number(segment, 2, 0), number(segment, 3, 0));
                // Colour i is read at the segment's own index, so skipping an earlier bad segment
                // does not shift later colours; a missing colour array or entry gives
                // FALLBACK_LINE.
                builder.color(segmentColors == null ? FALLBACK_LINE
                        : segmentColors.optInt(i, FALLBACK_LINE));
            }
        }
        JSONArray texts = payload.optJSONArray("texts");
        JSONArray drawingStrokes = payload.optJSONArray("drawing_strokes");
        if (texts != null) {
            for (int i = 0; i < texts.length(); i++) {
                // Every object counts toward sourceTextCount, even when parseText rejects it.
                if (texts.optJSONObject(i) != null) builder.text(texts.optJSONObject(i));
            }
        }
        if (drawingStrokes != null) {
            for (int i = 0; i < drawingStrokes.length(); i++) {
                if (drawingStrokes.optJSONObject(i) != null) {
                    // Null path segments make parseWire read the stroke's own segments array.
                    builder.stroke(drawingStrokes.optJSONObject(i), null);
                }
            }
        }
        return builder.finish(sceneId(payload));
    }

    /**
     * Accumulates one scene; finish drops the coordinate and colour buffers, so a builder cannot
     * take more segments after finishing.
     */
    static final class SceneBuilder {
        private DwgSceneData.Doubles coordinates = new DwgSceneData.Doubles();
        private DwgSceneData.Ints colors = new DwgSceneData.Ints();
        private final ArrayList<DwgText> texts = new ArrayList<>();
        private final ArrayList<OverlayWire> strokes = new ArrayList<>();
        private final Paint font = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private final float unit;
        private int sourceTextCount;
        SceneBuilder() {
            font.setTypeface(Typeface.DEFAULT);
            font.setTextSize(FONT_SIZE);
            font.setTextAlign(Paint.Align.LEFT);
            Rect glyph = new Rect();
            font.getTextBounds("H", 0, 1, glyph);
            // Cap-height unit of the builder's own paint, computed exactly as in the view
            // constructor.
            unit = 1f / Math.max(1, glyph.height());
        }
        void segment(double x1, double y1, double x2, double y2) {
            coordinates.add(x1); coordinates.add(y1); coordinates.add(x2); coordinates.add(y2);
        }
        void color(int color) { colors.add(color); }
        void text(JSONObject value) {
            // Counted before parsing so the total includes texts that parseText rejects.
            sourceTextCount++;
            DwgText text = parseText(value, font, unit);
            if (text != null) texts.add(text);
        }
        /**
         * When pathSegments is non-null it replaces the stroke's own segments; parseWire may still
         * reject the stroke, in which case nothing is added.
         */
        void stroke(JSONObject value, double[] pathSegments) {
            OverlayWire stroke = parseWire(value, "base", pathSegments);
            if (stroke != null) strokes.add(stroke);
        }
        PreparedScene finish(String scene) {
            // Each segment needs exactly one colour: 10 segments, that is 40 doubles, need 10
            // colours.
            if (coordinates.size % 4 != 0 || colors.size != coordinates.size / 4) {
                throw new IllegalArgumentException("图纸线框颜色与坐标数量不一致。");
            }
            PreparedScene prepared = new PreparedScene(scene);
            // Counting sort by colour: the first pass counts segments per colour in order of first
            // appearance, the second writes each segment at its colour's cursor. Colours [A, B, A]
            // give batch A with segments 0 and 2, then batch B with segment 1.
            LinkedHashMap<Integer, int[]> counts = new LinkedHashMap<>();
            for (int i = 0; i < colors.size; i++) {
                int color = colors.values[i];
                int[] count = counts.get(color);
                // count[0] is the total for the colour and count[1] the next write slot.
                if (count == null) { count = new int[2]; counts.put(color, count); }
                count[0]++;
            }
            LinkedHashMap<Integer, double[]> grouped = new LinkedHashMap<>();
            for (Map.Entry<Integer, int[]> entry : counts.entrySet()) {
                grouped.put(entry.getKey(), new double[entry.getValue()[0] * 4]);
            }
            for (int i = 0; i < colors.size; i++) {
                int color = colors.values[i];
                // The post-increment hands out slots 0, 1, 2 within the colour, and multiplying by
                // four gives the offset in doubles.
                int index = counts.get(color)[1]++ * 4;
                System.arraycopy(coordinates.values, i * 4, grouped.get(color), index, 4);
            }
            // The ungrouped buffers are released before batches are built, since building may
            // allocate spatial indexes.
            coordinates = null;
            colors = null;
            for (Map.Entry<Integer, double[]> entry : grouped.entrySet()) {
                // Batches made here use positions within the batch as native indices, not
                // positions in the payload.
                prepared.geometry.add(new LineBatch(entry.getKey(), entry.getValue()));
            }
            prepared.texts.addAll(texts);
            prepared.strokes.addAll(strokes);
            prepared.sourceTextCount = sourceTextCount;
            // Runs after texts are added, so index positions match scene.texts.
            finishTextIndex(prepared);
            return prepared;
        }
    }

    /**
     * Renderer data for one scene id, shared with raster jobs through rasterScene.
     */
    static final class PreparedScene {
        final String id;
        final ArrayList<LineBatch> geometry = new ArrayList<>();
        final ArrayList<DwgText> texts = new ArrayList<>();
        final ArrayList<OverlayWire> strokes = new ArrayList<>();
        DwgSpatialIndex textSpatial;
        int sourceTextCount;
        PreparedScene(String id) { this.id = id; }
    }

    private static final class RasterFrame {
        DwgRasterLayer.Tile tile;
        double x;
        double y;
        double height;
        final RectF area = new RectF();
    }

    /**
     * Builds the text spatial index from each text's world bounds in list order, four values per
     * text, so result k refers to scene.texts.get(k); every text has worldBounds because
     * layoutText sets them.
     */
    private static void finishTextIndex(PreparedScene scene) {
        double[] bounds = new double[scene.texts.size() * 4];
        for (int i = 0; i < scene.texts.size(); i++) {
            Bounds text = scene.texts.get(i).worldBounds;
            int offset = i * 4;
            bounds[offset] = text.minX;
            bounds[offset + 1] = text.minY;
            bounds[offset + 2] = text.maxX;
            bounds[offset + 3] = text.maxY;
        }
        scene.textSpatial = DwgSpatialIndex.forBounds(bounds);
    }


    /**
     * A null scene or a null or empty id throws. The copy gets fresh lists holding the same
     * LineBatch, DwgText and OverlayWire objects, so adding to one scene's lists leaves the other
     * alone while the elements themselves are common to both.
     */
    static PreparedScene sharePreparedScene(PreparedScene scene, String sceneId) {
        if (scene == null || sceneId == null || sceneId.isEmpty()) {
            throw new IllegalArgumentException("图纸缓存身份缺失。");
        }
        // Shares the prepared lists and text index without laying the texts out again.
        PreparedScene shared = new PreparedScene(sceneId);
        shared.geometry.addAll(scene.geometry);
        shared.texts.addAll(scene.texts);
        shared.strokes.addAll(scene.strokes);
        shared.textSpatial = scene.textSpatial;
        shared.sourceTextCount = scene.sourceTextCount;
        return shared;
    }

    /**
     * Keeps the current colour and changes only width and transparency.
     */
    void setHighlightStyle(float widthDp, int alphaPercent) {
        setHighlightStyle(widthDp, alphaPercent, highlightStyle.colorRgb);
    }

    /**
     * Values are clamped first; if the clamped style equals the current one nothing happens,
     * otherwise the blink restarts in its lit phase so the new style shows at once.
     */
    void setHighlightStyle(float widthDp, int alphaPercent, int colorRgb) {
        if (disposed) return;
        DrawingHighlightPreferences.Style next = DrawingHighlightPreferences.clamp(widthDp, alphaPercent, colorRgb);
        if (highlightStyle.widthDp == next.widthDp
                && highlightStyle.transparencyPercent == next.transparencyPercent
                && highlightStyle.colorRgb == next.colorRgb) return;
        highlightStyle = next;
        resetBlinkPhase();
        scheduleBlink();
        invalidate();
    }

    /**
     * Switching mode drops any search result, makes pane 0 active and refits every camera for the
     * new layout: one full-view pane in viewer mode, three panes otherwise.
     */
    void setViewerMode(boolean viewer) {
        if (viewerMode == viewer) return;
        clearSearchResult();
        viewerMode = viewer;
        activePane = 0;
        setContentDescription(viewer
                ? "DWG 全图：单指拖动、双指缩放、双击适应全图。"
                : "DWG 三视图：上方总图，下方 From 左测点与 To 右测点。各视口独立拖动、双指缩放、双击适应。");
        for (Camera camera : cameras) camera.initialized = false;
        // layoutPanes also fits every uninitialized camera, so this resizes and refits in one
        // step.
        layoutPanes(getWidth(), getHeight());
        updateAnimation();
        invalidate();
    }

    /**
     * Installs a workspace payload. Change flags are computed against the old keys before they are
     * overwritten. When the scene id differs from the current one, scene must be the PreparedScene
     * for that id, else IllegalArgumentException. Overlays, result markers and the blink period
     * are re-read on every call.
     */
    void setWorkspace(JSONObject payload, PreparedScene scene) {
        if (disposed) return;
        clearSearchResult();
        sourceSha256 = payload.optString("source_sha256", "");
        String next = sceneId(payload);
        String nextTask = payload.optString("task_id", "");
        boolean sceneChanged = !sceneKey.equals(next);
        boolean taskChanged = !taskKey.equals(nextTask);
        JSONObject nextActive = payload.optJSONObject("active");
        JSONObject left = endpoint(nextActive, "left");
        JSONObject right = endpoint(nextActive, "right");
        String nextLeft = handle(left);
        String nextRight = handle(right);
        int nextIndex = nextActive == null ? -1 : nextActive.optInt("index", -1);
        // The left camera refits when scene, task or left endpoint identity changes; the right one
        // also refits when only the step index changes. Example: the same endpoints with index 2
        // becoming 3 refit pane 2 only.
        boolean leftChanged = sceneChanged || taskChanged || !leftHandle.equals(nextLeft);
        boolean rightChanged = sceneChanged || taskChanged || !rightHandle.equals(nextRight) || activeIndex != nextIndex;
        sceneKey = next;
        taskKey = nextTask;
        active = nextActive;
        leftHandle = nextLeft;
        rightHandle = nextRight;
        activeIndex = nextIndex;
        Bounds overview = bounds(payload.optJSONArray("bounds"));
        // Missing or invalid bounds fall back to a 0..100 square.
        focus[0] = overview == null ? new Bounds(0, 0, 100, 100) : overview;
        focus[1] = endpointBounds(left);
        focus[2] = endpointBounds(right);
        // A new scene or task restarts every pane from a fit and returns focus to the overview.
        if (sceneChanged || taskChanged) {
            for (Camera camera : cameras) camera.initialized = false;
            activePane = 0;
        }
        if (leftChanged) cameras[1].initialized = false;
        if (rightChanged) cameras[2].initialized = false;
        if (sceneChanged) {
            if (scene == null || !scene.id.equals(next)) {
                throw new IllegalArgumentException("图纸显示缓存与场景不一致。");
            }
            // New scene: the drawing content is replaced, in-flight raster work is invalidated by
            // bumping the generation, and every cached picture, tile and recorded record is
            // dropped.
            geometry.clear();
            geometry.addAll(scene.geometry);
            texts.clear();
            texts.addAll(scene.texts);
            drawingStrokes.clear();
            drawingStrokes.addAll(scene.strokes);
            rasterGeneration++;
            overviewTile = null;
            rasterScene = scene;
            // A render failure on the previous scene no longer blocks raster rendering for this
            // one.
            rasterFallback = false;
            for (BasePane pane : basePanes) {
                pane.picture = null;
                pane.tile = null;
                pane.texts.clear();
                pane.strokes.clear();
                pane.textCount = 0;
            }
            for (RasterFrame frame : rasterFrames) frame.tile = null;
            rasterEvidenceFrame = -1;
        }
        readWires(payload.optJSONArray("highlight_wires"), overlays, "path");
        // Core widths derive from the freshly read overlays, so this must follow readWires.
        overlayCoreWidths = DwgRasterLayer.routeCoreWidths(overlays);
        readResultMarkers(payload.optJSONArray("result_markers"), resultMarkers, taskKey);
        // Uses taskKey as just assigned, so hidden keys of the previous task stop applying.
        refreshResultMarkerVisibility();
        // Clamped to 100..5000 ms: 30 becomes 100, 9000 becomes 5000, and a missing value gives
        // 450.
        blinkPeriod = Math.max(100L, Math.min(5000L, payload.optLong("highlight_blink_interval_ms", 450L)));
        // Guidance blinks only outside viewer mode, with an active step, while the task is
        // unfinished or under review, and with at least one overlay wire.
        guidanceAvailable = !viewerMode && nextActive != null && (!payload.optBoolean("completed") || payload.optBoolean("reviewing")) && !overlays.isEmpty();
        // A changed endpoint restarts the blink in its lit phase.
        if (leftChanged || rightChanged) resetBlinkPhase();
        for (int pane = 0; pane < 3; pane++) {
            // fit does nothing while a pane is too small, leaving its camera uninitialized for a
            // later layout.
            if (!cameras[pane].initialized) fit(pane);
        }
        updateAnimation();
        requestRasterRender(0);
        invalidate();
    }

    /**
     * The hidden keys are copied into an unmodifiable set and apply only to the named task; drawn
     * marker records are cleared until the next frame redraws them.
     */
    void setResultMarkerVisibility(String taskId, Set<String> hiddenKeys) {
        if (disposed) return;
        resultMarkerVisibilityTaskId = taskId == null ? "" : taskId;
        hiddenResultMarkerKeys = hiddenKeys == null || hiddenKeys.isEmpty()
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(hiddenKeys));
        refreshResultMarkerVisibility();
        drawnResultMarkers.clear();
        invalidate();
    }

    private void refreshResultMarkerVisibility() {
        // Keys saved for another task hide nothing, so a visibility set from an earlier task has
        // no effect after a task switch.
        boolean current = !taskKey.isEmpty() && taskKey.equals(resultMarkerVisibilityTaskId);
        suppressedResultMarkerCount = 0;
        for (ResultMarker marker : resultMarkers) {
            marker.hidden = current && marker.visibilityKey != null && hiddenResultMarkerKeys.contains(marker.visibilityKey);
            if (marker.hidden) suppressedResultMarkerCount++;
        }
    }

    /**
     * Validates and shows a search result. Null clears and returns true; a payload that fails
     * validation stores its message in searchError, keeps any current result and returns false.
     * The first result saves the cameras, focus and active pane that clearing later restores.
     */
    boolean setSearchResult(JSONObject payload) {
        if (disposed) return false;
        if (payload == null) { clearSearchResult(); return true; }
        SearchResult previous = searchResult;
        SearchResult parsed;
        try {
            parsed = parseSearchResult(payload, sceneKey, sourceSha256);
        } catch (JSONException | IllegalArgumentException error) {
            searchError = error.getMessage() == null ? "查找结果无效。" : error.getMessage();
            return false;
        }
        // Same id, focus id, scene and pane count count as a refresh: cameras, epoch and blink
        // timing are kept and only the data is swapped.
        boolean replacingSameResult = previous != null && previous.id.equals(parsed.id)
                && previous.focusId.equals(parsed.focusId) && previous.scene.equals(parsed.scene)
                && previous.paneCount == parsed.paneCount;
        if (previous == null) {
            searchBaseActivePane = activePane;
            for (int pane = 0; pane < 3; pane++) {
                copyCamera(cameras[pane], searchBaseCameras[pane]);
                searchBaseFocus[pane] = focus[pane];
            }
        }
        searchResult = parsed;
        searchError = "";
        searchCoreWidths = DwgRasterLayer.routeCoreWidths(parsed.wires);
        for (int pane = 0; pane < 3; pane++) {
            // Panes beyond the result's pane count lose their focus; with one pane only focus[0]
            // is set.
            focus[pane] = pane < parsed.paneCount ? parsed.focus[pane] : null;
        }
        if (!replacingSameResult) {
            // The epoch bump, ended gesture and unfitted cameras make a new result start in a
            // freshly fitted pane 0 with no half-finished pinch.
            searchEpoch++;
            endSearchGesture();
            activePane = 0;
            for (Camera camera : cameras) camera.initialized = false;
            invalidateSearchRaster();
            // 查找结果切换是新的参考目标，重置闪烁并从固定间隔开始。
            blinkPeriod = 450L;
            resetBlinkPhase();
        }
        setContentDescription("DWG 查找：" + parsed.label + "，单视口。可拖动、双指缩放、双击适应。");
        layoutPanes(getWidth(), getHeight());
        updateAnimation();
        requestRasterRender(0);
        invalidate();
        return true;
    }

    boolean hasSearchResult() { return searchResult != null; }

    /**
     * Restores the view from before the search: cameras, focus and active pane come back from the
     * saved copies. The search error is cleared even when no result is shown.
     */
    void clearSearchResult() {
        searchError = "";
        if (searchResult == null) return;
        searchResult = null;
        searchEpoch++;
        endSearchGesture();
        searchCoreWidths = Collections.emptyMap();
        for (int pane = 0; pane < 3; pane++) {
            copyCamera(searchBaseCameras[pane], cameras[pane]);
            focus[pane] = searchBaseFocus[pane];
        }
        // Clamped to 0 in viewer mode and to 0..2 otherwise, in case the mode changed while the
        // search was shown.
        activePane = Math.max(0, Math.min(viewerMode ? 0 : 2, searchBaseActivePane));
        drawnSearchHighlights.clear();
        drawnSearchTriangles.clear();
        drawnSearchMarkers.clear();
        invalidateSearchRaster();
        setContentDescription(viewerMode
                ? "DWG 全图：单指拖动、双指缩放、双击适应全图。"
                : "DWG 三视图：上方总图，下方 From 左测点与 To 右测点。各视口独立拖动、双指缩放、双击适应。");
        layoutPanes(getWidth(), getHeight());
        updateAnimation();
        requestRasterRender(0);
        invalidate();
    }

    private static void copyCamera(Camera source, Camera destination) {
        destination.centerX = source.centerX;
        destination.centerY = source.centerY;
        destination.worldHeight = source.worldHeight;
        destination.initialized = source.initialized;
    }

    /**
     * Drops pan and pinch state and releases the parent's intercept hold, so a gesture begun
     * before a search change cannot keep moving the cameras afterwards.
     */
    private void endSearchGesture() {
        resetPinch();
        panPointer = -1;
        allowPan = false;
        gesturePane = -1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Bumps the generation so running jobs are discarded, and keeps pane 0's current tile as
     * overviewTile to fill uncovered areas until new tiles arrive. After a render failure the
     * pictures are dropped and raster rendering is tried again.
     */
    private void invalidateSearchRaster() {
        rasterGeneration++;
        overviewTile = basePanes[0].tile;
        if (rasterFallback) for (BasePane pane : basePanes) pane.picture = null;
        rasterFallback = false;
    }

    /**
     * A search result decides the pane count; otherwise viewer mode has one pane and the normal
     * layout three.
     */
    private int paneCount() { return searchResult == null ? (viewerMode ? 1 : 3) : searchResult.paneCount; }

    /**
     * Validated search result; markerSpatial indexes each marker as a zero-size box at its (x, y),
     * in markers order.
     */
    private static final class SearchResult {
        final String id;
        final String kind;
        final String label;
        final String scene;
        final int paneCount;
        final String[] titles;
        final Bounds[] focus;
        final ArrayList<OverlayWire> wires;
        final ArrayList<SearchMarker> markers;
        final String focusId;
        final boolean bulk;
        final boolean focusInBulk;
        final String bulkKind;
        final String markedQuery;
        final int resultCount;
        final DwgSpatialIndex markerSpatial;
        final String source;
        final String sourceSha;
        final String message;
        final boolean pathAvailable;
        final boolean pathHighlightEnabled;

        SearchResult(JSONObject payload, String id, String kind, String label, String scene, int paneCount,
                     String[] titles, Bounds[] focus, ArrayList<OverlayWire> wires, ArrayList<SearchMarker> markers) {
            this.id = id;
            this.kind = kind;
            this.label = label;
            this.scene = scene;
            this.paneCount = paneCount;
            this.titles = titles;
            this.focus = focus;
            this.wires = wires;
            this.markers = markers;
            // Defaults: focus_in_bulk follows bulk, bulk_kind follows kind, result_count is 1, and
            // path highlighting defaults off only for sheath results.
            focusId = payload.optString("focus_result_id", "");
            bulk = payload.optBoolean("bulk");
            focusInBulk = payload.optBoolean("focus_in_bulk", bulk);
            bulkKind = payload.optString("bulk_kind", kind);
            markedQuery = payload.optString("query", "");
            resultCount = payload.optInt("result_count", 1);
            double[] markerBounds = new double[markers.size() * 4];
            for (int index = 0; index < markers.size(); index++) {
                SearchMarker marker = markers.get(index);
                int offset = index * 4;
                markerBounds[offset] = markerBounds[offset + 2] = marker.x;
                markerBounds[offset + 1] = markerBounds[offset + 3] = marker.y;
            }
            markerSpatial = DwgSpatialIndex.forBounds(markerBounds);
            source = payload.optString("source", "");
            sourceSha = payload.optString("source_sha256", "");
            message = payload.optString("message", "");
            pathAvailable = payload.optBoolean("path_available", false);
            pathHighlightEnabled = payload.optBoolean("path_highlight_enabled", !"sheath".equals(kind));
        }
    }

    private static final class SearchMarker {
        final String id;
        final String kind;
        final String label;
        final String handle;
        final double x;
        final double y;
        final double z;
        SearchMarker(String id, String kind, String label, String handle, double x, double y, double z) {
            this.id = id;
            this.kind = kind;
            this.label = label;
            this.handle = handle;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * A missing field throws JSONException from get; a non-string or blank value throws
     * IllegalArgumentException. setSearchResult catches both.
     */
    private static String requiredSearchString(JSONObject payload, String field) throws JSONException {
        Object value = payload.get(field);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new IllegalArgumentException("查找结果缺少 " + field + "。");
        }
        return (String) value;
    }

    /**
     * Only JSON numbers pass: a numeric string such as "12" is rejected, as are NaN and
     * infinities.
     */
    private static double searchNumber(JSONArray array, int index) throws JSONException {
        Object value = array.get(index);
        if (!(value instanceof Number) || !finite(((Number) value).doubleValue())) {
            throw new IllegalArgumentException("查找结果包含无效坐标。");
        }
        return ((Number) value).doubleValue();
    }

    /**
     * Strict parser: any missing, mistyped or out-of-range field throws instead of being skipped,
     * so a result is either accepted whole or not at all.
     */
    private static SearchResult parseSearchResult(JSONObject payload, String scene, String sourceSha) throws JSONException {
        String id = requiredSearchString(payload, "result_id");
        String kind = requiredSearchString(payload, "kind");
        String label = requiredSearchString(payload, "label");
        String resultScene = requiredSearchString(payload, "scene_id");
        // An empty current scene rejects every result, so a search can only follow setWorkspace.
        if (scene.isEmpty() || !scene.equals(resultScene)) throw new IllegalArgumentException("查找结果与当前图纸不一致。");
        if (!"wire".equals(kind) && !"baseline".equals(kind) && !"circuit".equals(kind) && !"sheath".equals(kind)
                && !"clip".equals(kind) && !"text".equals(kind) && !"mtext".equals(kind)
                && !"attribute".equals(kind) && !"annotation".equals(kind)) {
            throw new IllegalArgumentException("查找类型无效。");
        }
        String sha = requiredSearchString(payload, "source_sha256");
        // The hash must be 64 lowercase hexadecimal digits and equal the workspace's
        // source_sha256.
        if (!sha.matches("[0-9a-f]{64}") || !sourceSha.equals(sha)) throw new IllegalArgumentException("查找结果与图纸来源不一致。");
        Object rawPaneCount = payload.get("pane_count");
        // pane_count must be a whole number: 1.0 passes, 1.5 fails.
        if (!(rawPaneCount instanceof Number) || ((Number) rawPaneCount).doubleValue() != ((Number) rawPaneCount).intValue()) {
            throw new IllegalArgumentException("查找视口数量无效。");
        }
        int paneCount = ((Number) rawPaneCount).intValue();
        if (paneCount != 1) throw new IllegalArgumentException("查找只支持单视口，请重新查询。");
        JSONArray panes = payload.getJSONArray("panes");
        if (panes.length() != paneCount) throw new IllegalArgumentException("查找视口与焦点数量不一致。");
        String[] titles = new String[paneCount];
        Bounds[] focusItems = new Bounds[paneCount];
        for (int index = 0; index < paneCount; index++) {
            JSONObject pane = panes.getJSONObject(index);
            titles[index] = requiredSearchString(pane, "title");
            JSONArray boundsArray = pane.getJSONArray("focus_bounds");
            if (boundsArray.length() != 4) throw new IllegalArgumentException("查找焦点范围无效。");
            double minX = searchNumber(boundsArray, 0);
            double minY = searchNumber(boundsArray, 1);
            double maxX = searchNumber(boundsArray, 2);
            double maxY = searchNumber(boundsArray, 3);
            // Corners must be ordered, width and height must stay finite after the 1.08 factor
            // that fit applies (4% margin per side), and the sums used for centring must be
            // finite. Example: minX -1e308 with maxX 1e308 fails because the width overflows.
            if (minX > maxX || minY > maxY || !finite((maxX - minX) * 1.08) || !finite((maxY - minY) * 1.08)
                    || !finite(minX + maxX) || !finite(minY + maxY)) {
                throw new IllegalArgumentException("查找焦点范围无效。");
            }
            focusItems[index] = new Bounds(minX, minY, maxX, maxY);
        }
        JSONArray wiresArray = payload.has("highlight_wires") ? payload.getJSONArray("highlight_wires") : new JSONArray();
        // A sheath result, or one with path highlighting off, must carry no wires.
        if ("sheath".equals(kind) && wiresArray.length() != 0) throw new IllegalArgumentException("护套查找不显示分支路径。");
        if (!payload.optBoolean("path_highlight_enabled", !"sheath".equals(kind)) && wiresArray.length() != 0) {
            throw new IllegalArgumentException("查找路径显示状态无效。");
        }
        // Segments and widths are checked strictly here because readWires would silently drop a
        // bad segment or wire; every wire must survive parsing intact.
        for (int wireIndex = 0; wireIndex < wiresArray.length(); wireIndex++) {
            JSONObject item = wiresArray.getJSONObject(wireIndex);
            JSONArray segments = item.getJSONArray("segments");
            for (int index = 0; index < segments.length(); index++) {
                JSONArray segment = segments.getJSONArray(index);
                if (segment.length() != 4) throw new IllegalArgumentException("查找路径坐标无效。");
                for (int part = 0; part < 4; part++) searchNumber(segment, part);
            }
            double screenWidth = item.optDouble("screen_width_px", 1.0);
            double worldWidth = item.optDouble("world_width", 0.0);
            if (!finite(screenWidth) || screenWidth <= 0 || screenWidth > Float.MAX_VALUE || !finite(worldWidth)) {
                throw new IllegalArgumentException("查找路径宽度无效。");
            }
            // A pointer needs exactly two points, each with at least two finite coordinates, and
            // two non-negative taper widths.
            if ("pointer".equals(item.optString("kind", "path"))) {
                JSONArray points = item.getJSONArray("points");
                JSONArray tapers = item.getJSONArray("taper_widths");
                if (points.length() != 2 || tapers.length() != 2) {
                    throw new IllegalArgumentException("查找箭头无效。");
                }
                for (int point = 0; point < 2; point++) {
                    JSONArray position = points.getJSONArray(point);
                    if (position.length() < 2) throw new IllegalArgumentException("查找箭头坐标无效。");
                    searchNumber(position, 0);
                    searchNumber(position, 1);
                    if (searchNumber(tapers, point) < 0) throw new IllegalArgumentException("查找箭头宽度无效。");
                }
            }
        }
        ArrayList<OverlayWire> wires = new ArrayList<>();
        readWires(wiresArray, wires, "path");
        // readWires drops wires that parseWire rejects, so any drop means the payload was invalid.
        if (wires.size() != wiresArray.length()) throw new IllegalArgumentException("查找路径无效。");
        for (OverlayWire wire : wires) {
            // Keeps the payload alpha but forces the RGB: FROM for pointers and TO for routes, so
            // 0x80123456 on a pointer becomes 0x80ffd352. Screen width rises to at least 3 px, and
            // the batch is rebuilt in the new colour with its native indices.
            int baseColor = "pointer".equals(wire.kind) ? FROM : TO;
            wire.color = (wire.color & 0xff000000) | (baseColor & 0xffffff);
            wire.screenWidth = Math.max(3f, wire.screenWidth);
            wire.lines = new LineBatch(wire.color, wire.lines.world, wire.lines.nativeIndices);
        }
        ArrayList<SearchMarker> markers = new ArrayList<>();
        JSONArray markerArray = payload.has("search_markers") ? payload.getJSONArray("search_markers") : new JSONArray();
        for (int index = 0; index < markerArray.length(); index++) {
            JSONObject item = markerArray.getJSONObject(index);
            // Marker kind defaults to the result kind and must be one of the eight listed kinds;
            // position must hold exactly three finite numbers, and the id falls back to the
            // handle.
            String markerKind = item.optString("kind", kind);
            if (!"wire".equals(markerKind) && !"baseline".equals(markerKind) && !"circuit".equals(markerKind)
                    && !"sheath".equals(markerKind) && !"clip".equals(markerKind) && !"text".equals(markerKind)
                    && !"mtext".equals(markerKind) && !"attribute".equals(markerKind)) {
                throw new IllegalArgumentException("查找标记类型无效。");
            }
            JSONArray position = item.getJSONArray("position");
            if (position.length() != 3) throw new IllegalArgumentException("查找标记坐标无效。");
            markers.add(new SearchMarker(item.optString("id", item.optString("handle")), markerKind,
                    requiredSearchString(item, "label"), requiredSearchString(item, "handle"),
                    searchNumber(position, 0), searchNumber(position, 1), searchNumber(position, 2)));
        }
        return new SearchResult(payload, id, kind, label, resultScene, paneCount, titles, focusItems, wires, markers);
    }

    private static JSONObject endpoint(JSONObject active, String side) {
        return active == null ? null : active.optJSONObject(side);
    }

    /**
     * Endpoint identity: its handle, or, when the handle is empty or the text "null", a
     * sheath:hole:position key built from the text of those fields. A null endpoint gives an empty
     * string.
     */
    private static String handle(JSONObject endpoint) {
        if (endpoint == null) return "";
        String identity = endpoint.optString("handle", "");
        if (!identity.isEmpty() && !"null".equals(identity)) return identity;
        // Endpoints without an entity handle are identified by their sheath, hole and position.
        return endpoint.optString("sheath", "") + ":" + endpoint.optString("hole", "")
                + ":" + endpoint.optString("position", "");
    }

    /**
     * Explicit focus_bounds win; otherwise a 10 by 10 box around the position, so (50, 20) gives
     * 45..55 by 15..25. A missing coordinate inside the position array counts as 0.
     */
    private Bounds endpointBounds(JSONObject endpoint) {
        if (endpoint == null) return null;
        Bounds explicit = bounds(endpoint.optJSONArray("focus_bounds"));
        if (explicit != null) return explicit;
        JSONArray position = endpoint.optJSONArray("position");
        if (position == null || position.length() < 2) return null;
        double x = number(position, 0, 0);
        double y = number(position, 1, 0);
        return new Bounds(x - 5, y - 5, x + 5, y + 5);
    }

    /**
     * Needs four finite numbers; anything else yields null so callers can fall back.
     */
    private static Bounds bounds(JSONArray array) {
        if (array == null || array.length() < 4) return null;
        double minX = number(array, 0, Double.NaN);
        double minY = number(array, 1, Double.NaN);
        double maxX = number(array, 2, Double.NaN);
        double maxY = number(array, 3, Double.NaN);
        if (!finite(minX) || !finite(minY) || !finite(maxX) || !finite(maxY)) return null;
        return new Bounds(minX, minY, maxX, maxY);
    }
    private static boolean finite(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }
    /**
     * A null array, a missing or non-numeric entry and NaN or infinite values all give the
     * fallback.
     */
    private static double number(JSONArray array, int index, double fallback) {
        double value = array == null ? fallback : array.optDouble(index, fallback);
        return finite(value) ? value : fallback;
    }

    /**
     * Valid only with at least four entries whose first four are finite numbers.
     */
    private static boolean validSegment(JSONArray segment) {
        if (segment == null || segment.length() < 4) return false;
        for (int i = 0; i < 4; i++) if (!finite(number(segment, i, Double.NaN))) return false;
        return true;
    }

    /**
     * Copies valid segments with their source positions, then trims both arrays. Input [[0,0,1,1],
     * [1,2], [2,2,3,3]] yields world {0,0,1,1,2,2,3,3} and nativeIndices {0, 2}.
     */
    private static LineBatch parseBatch(int color, JSONArray source) {
        double[] values = new double[(source == null ? 0 : source.length()) * 4];
        int[] sourceIndices = new int[values.length / 4];
        int count = 0;
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONArray segment = source.optJSONArray(index);
                if (segment == null || segment.length() < 4) continue;
                boolean complete = true;
                for (int part = 0; part < 4; part++) {
                    values[count * 4 + part] = number(segment, part, Double.NaN);
                    // A segment with any non-finite part is overwritten by the next one because
                    // count does not advance.
                    complete &= finite(values[count * 4 + part]);
                }
                if (complete) {
                    sourceIndices[count] = index;
                    count++;
                }
            }
        }
        return new LineBatch(color, Arrays.copyOf(values, count * 4), Arrays.copyOf(sourceIndices, count));
    }

    /**
     * Replaces destination's content; entries that are not objects, or that parseWire rejects, are
     * skipped.
     */
    private static void readWires(JSONArray source, ArrayList<OverlayWire> destination, String kind) {
        destination.clear();
        if (source == null) return;
        for (int index = 0; index < source.length(); index++) {
            JSONObject value = source.optJSONObject(index);
            if (value == null) continue;
            OverlayWire wire = parseWire(value, kind, null);
            if (wire != null) destination.add(wire);
        }
    }

    /**
     * Returns null for a pointer without two points and two finite non-negative taper widths, and
     * for any wire whose screen width is non-finite or not positive or whose world width is
     * non-finite. An explicit JSON null side becomes an empty string.
     */
    private static OverlayWire parseWire(JSONObject value, String defaultKind, double[] pathSegments) {
        OverlayWire wire = new OverlayWire();
        wire.id = value.optString("id", "");
        wire.kind = value.optString("kind", defaultKind);
        wire.side = value.isNull("side") ? "" : value.optString("side", "");
        wire.source = value.optString("source", "");
        wire.pathId = value.optString("path_id", "");
        wire.sourceHandle = value.optString("source_handle", "");
        wire.rootHandle = value.optString("root_handle", "");
        wire.circuitId = value.optString("circuit_id", "");
        wire.lineId = value.optString("line_id", "");
        wire.color = value.optInt("color", FALLBACK_LINE);
        wire.screenWidth = (float) value.optDouble("screen_width_px", 1.0);
        wire.worldWidth = value.optDouble("world_width", 0);
        JSONArray handles = value.optJSONArray("source_handles");
        // Non-string handle entries are read as their text form.
        wire.sourceHandles = new String[handles == null ? 0 : handles.length()];
        for (int index = 0; index < wire.sourceHandles.length; index++) {
            wire.sourceHandles[index] = handles.optString(index, "");
        }
        wire.lines = pathSegments == null
                ? parseBatch(wire.color, value.optJSONArray("segments"))
                : new LineBatch(wire.color, pathSegments);
        if ("pointer".equals(wire.kind)) {
            JSONArray points = value.optJSONArray("points");
            JSONArray taperWidths = value.optJSONArray("taper_widths");
            JSONArray start = points == null ? null : points.optJSONArray(0);
            JSONArray end = points == null ? null : points.optJSONArray(1);
            if (start == null || end == null || taperWidths == null || taperWidths.length() < 2) return null;
            wire.pointerPoints = new double[] {number(start, 0, Double.NaN), number(start, 1, Double.NaN),
                    number(end, 0, Double.NaN), number(end, 1, Double.NaN)};
            wire.taperWidths = new double[] {number(taperWidths, 0, Double.NaN), number(taperWidths, 1, Double.NaN)};
            boolean complete = true;
            for (double coordinate : wire.pointerPoints) complete &= finite(coordinate);
            for (double width : wire.taperWidths) complete &= finite(width) && width >= 0;
            if (!complete) return null;
        }
        if (!finite(wire.screenWidth) || !finite(wire.worldWidth) || wire.screenWidth <= 0) return null;
        return wire;
    }

    /**
     * Keeps only passed or failed markers of the given task that have a colour key, three finite
     * coordinates, a positive finite diameter and a source handle; others are skipped. nativeIndex
     * is the position in the source array, so skipped items leave gaps.
     */
    private static void readResultMarkers(JSONArray source, ArrayList<ResultMarker> destination, String taskId) {
        destination.clear();
        if (source == null) return;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            String status = item.optString("status", "");
            String itemTaskId = item.optString("task_id", "");
            if (!("passed".equals(status) || "failed".equals(status)) || !taskId.equals(itemTaskId)) continue;
            JSONArray point = item.optJSONArray("position");
            if (point == null || point.length() < 3 || !item.has("color")) continue;
            ResultMarker marker = new ResultMarker();
            marker.x = number(point, 0, Double.NaN);
            marker.y = number(point, 1, Double.NaN);
            marker.z = number(point, 2, Double.NaN);
            marker.diameter = item.optDouble("diameter", Double.NaN);
            marker.sourceHandle = item.optString("source_handle", "");
            if (!finite(marker.x) || !finite(marker.y) || !finite(marker.z)
                    || !finite(marker.diameter) || marker.diameter <= 0 || marker.sourceHandle.isEmpty()) continue;
            marker.nativeIndex = index;
            marker.status = status;
            marker.taskId = itemTaskId;
            // resultTaskId falls back to task_id, but the visibility key uses the raw
            // result_task_id, which is empty when absent.
            marker.resultTaskId = item.optString("result_task_id", itemTaskId);
            marker.color = item.optInt("color");
            marker.lineId = item.optString("line_id", "");
            marker.circuitId = item.optString("circuit_id", "");
            marker.side = item.optString("side", "");
            marker.stepIndex = item.optInt("step_index", -1);
            marker.originalStepIndex = item.optInt("original_step_index", -1);
            marker.eventId = item.optLong("event_id", -1);
            marker.sequence = item.optLong("sequence", -1);
            marker.visibilityKey = InspectionMarkerVisibility.key(
                    item.optString("result_task_id", ""), marker.eventId, marker.sequence, marker.sourceHandle);
            destination.add(marker);
        }
    }

    /**
     * Activity state of the host; the blink runs only while it is true.
     */
    void setHostActive(boolean hostActive) {
        if (disposed) return;
        this.hostActive = hostActive;
        updateAnimation();
    }

    /**
     * One-way teardown; later calls return early. Stops the blink, invalidates and cancels raster
     * work, shuts the worker down and empties every list with trimToSize so their storage can be
     * reclaimed. Afterwards the workspace, search, style, marker and host setters return early and
     * onDraw draws nothing.
     */
    void dispose() {
        if (disposed) return;
        disposed = true;
        hostActive = false;
        guidanceAvailable = false;
        updateAnimation();
        // A job whose result is already posted sees the changed generation on delivery and
        // recycles its bitmaps.
        rasterGeneration++;
        rasterPending = false;
        removeCallbacks(refineRaster);
        if (rasterExecutor != null) {
            rasterExecutor.shutdownNow();
            rasterExecutor = null;
        }
        rasterScene = null;
        overviewTile = null;
        active = null;
        searchResult = null;
        overlayCoreWidths = Collections.emptyMap();
        searchCoreWidths = Collections.emptyMap();
        hiddenResultMarkerKeys = Collections.emptySet();
        resultMarkerVisibilityTaskId = "";
        suppressedResultMarkerCount = 0;
        for (BasePane pane : basePanes) {
            pane.picture = null;
            pane.tile = null;
            releaseRecords(pane.texts);
            releaseRecords(pane.strokes);
        }
        for (RasterFrame frame : rasterFrames) frame.tile = null;
        releaseRecords(geometry);
        releaseRecords(texts);
        releaseRecords(overlays);
        releaseRecords(drawingStrokes);
        releaseRecords(drawnTexts);
        releaseRecords(drawnHighlights);
        releaseRecords(drawnStrokes);
        releaseRecords(drawnTriangles);
        releaseRecords(resultMarkers);
        releaseRecords(drawnResultMarkers);
        releaseRecords(drawnSearchHighlights);
        releaseRecords(drawnSearchTriangles);
        releaseRecords(drawnSearchMarkers);
        releaseRecords(gestureTrace);
        renderScratch.points = NO_POINTS;
        renderScratch.indices = NO_INDICES;
        renderScratch.strokeGroup = NO_POINTS;
    }

    private static void releaseRecords(ArrayList<?> records) {
        records.clear();
        records.trimToSize();
    }

    /**
     * Blinking needs every lifecycle condition plus either a search result with path highlighting
     * and wires, or, without a search result, guidance outside viewer mode.
     */
    private boolean shouldAnimate() {
        return !disposed && hostActive && attached && windowFocused && getWindowVisibility() == VISIBLE
                    && isShown() && (searchResult != null ? searchResult.pathHighlightEnabled
                        && !searchResult.wires.isEmpty() : !viewerMode && guidanceAvailable);
    }

    /**
     * Starts a fresh lit phase now and cancels any queued tick, without queuing the next one.
     */
    private void resetBlinkPhase() {
        removeCallbacks(blinkTick);
        blinkScheduled = false;
        blinkPhase = true;
        phaseId++;
        phaseStarted = SystemClock.uptimeMillis();
        nextTransition = phaseStarted + blinkPeriod;
    }

    /**
     * At most one tick is queued; the delay is at least 1 ms, so a transition already in the past
     * fires on the next loop pass.
     */
    private void scheduleBlink() {
        if (blinkScheduled || !shouldAnimate()) return;
        blinkScheduled = true;
        postDelayed(blinkTick, Math.max(1L, nextTransition - SystemClock.uptimeMillis()));
    }

    /**
     * Matches the timer to shouldAnimate: stops it when animation is not allowed, and starts it
     * lit when allowed but not running. blinkTick can be null only before this class's field
     * initialisers have run, for example in a call from the View constructor.
     */
    private void updateAnimation() {
        if (blinkTick == null) return;
        if (!shouldAnimate()) {
            removeCallbacks(blinkTick);
            blinkScheduled = false;
            nextTransition = 0L;
        } else if (!blinkScheduled) {
            // Starting the animation begins a full blink interval.
            resetBlinkPhase();
            scheduleBlink();
            invalidate();
        }
    }

    /**
     * Takes the window's current focus state, then resumes animation and raster work.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (disposed) return;
        attached = true;
        windowFocused = hasWindowFocus();
        updateAnimation();
        requestRasterRender(0);
    }

    /**
     * Stops the blink and invalidates raster work; a running job's result is dropped on delivery,
     * and rendering resumes when the view is attached again.
     */
    @Override protected void onDetachedFromWindow() {
        attached = false;
        updateAnimation();
        rasterGeneration++;
        removeCallbacks(refineRaster);
        rasterPending = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        updateAnimation();
    }

    /**
     * Rejects empty text, missing or short position and basis arrays, and a near-degenerate basis;
     * non-numeric coordinates read as 0.
     */
    private static DwgText parseText(JSONObject value, Paint paint, float fontUnit) {
        String text = value.optString("text", "");
        if (text.isEmpty()) return null;
        JSONArray position = value.optJSONArray("position");
        JSONArray basisX = value.optJSONArray("basis_x");
        JSONArray basisY = value.optJSONArray("basis_y");
        if (position == null || basisX == null || basisY == null
                || position.length() < 2 || basisX.length() < 2 || basisY.length() < 2) return null;
        DwgText item = new DwgText();
        item.value = text;
        item.sourceHandle = value.optString("source_handle", "");
        item.rootHandle = value.optString("root_handle", "");
        item.kind = value.optString("kind", "text");
        item.color = value.optInt("color", FALLBACK_LINE);
        item.x = number(position, 0, 0);
        item.y = number(position, 1, 0);
        item.bxX = number(basisX, 0, 0);
        item.bxY = number(basisX, 1, 0);
        item.byX = number(basisY, 0, 0);
        item.byY = number(basisY, 1, 0);
        // A basis determinant below 1e-16 means the axes are parallel or zero, as with bx (1, 0)
        // and by (2, 0), and the text would collapse to a line.
        if (Math.abs(item.bxX * item.byY - item.bxY * item.byX) < 1e-16) return null;
        // Cap height in world units is the length of the vertical basis.
        item.capWorld = Math.hypot(item.byX, item.byY);
        layoutText(item, value.optString("anchor", "baseline_left"), value.optDouble("line_spacing_factor", 1),
                paint, fontUnit);
        return item;
    }

    /**
     * Lays the text out in font-pixel space with the insertion point at the origin and y pointing
     * down, then projects the glyph box into world bounds.
     */
    private static void layoutText(DwgText item, String anchor, double lineSpacingFactor,
                                   Paint paint, float fontUnit) {
        // Limit -1 keeps trailing empty lines, so "A\n" has two lines.
        item.lines = item.value.split("\\n", -1);
        item.lineX = new float[item.lines.length];
        item.baseline = new float[item.lines.length];
        float maxWidth = 0;
        for (String line : item.lines) maxWidth = Math.max(maxWidth, paint.measureText(line));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float spacing = metrics.descent - metrics.ascent;
        // Line advance is the font's line spacing times the factor, capped at 4 and replaced by 1
        // when the factor is missing, zero, negative or non-finite.
        float lineAdvance = spacing * (float) (finite(lineSpacingFactor) && lineSpacingFactor > 0
                ? Math.min(lineSpacingFactor, 4) : 1);
        // Example: three lines, spacing 150 px and factor 2 give advance 300 and total height 150
        // + 2 × 300 = 750.
        float totalHeight = spacing + Math.max(0, item.lines.length - 1) * lineAdvance;
        boolean baselineAnchor = "baseline_left".equals(anchor);
        // The anchor suffix picks alignment: _center centres each line within the widest line,
        // _right right-aligns, anything else left-aligns.
        int horizontal = anchor.endsWith("_center") ? 1 : anchor.endsWith("_right") ? 2 : 0;
        float horizontalOrigin = horizontal == 1 ? -maxWidth / 2f : horizontal == 2 ? -maxWidth : 0;
        // baseline_left puts the first baseline on the origin; other anchors start from the top,
        // one ascent above the first baseline, and middle_ or bottom_ then move up by half or all
        // of the total height, 375 px for middle_ in the example above.
        float top = baselineAnchor ? 0 : -metrics.ascent;
        if (anchor.startsWith("middle_")) top -= totalHeight / 2f;
        else if (anchor.startsWith("bottom_")) top -= totalHeight;
        RectF glyphBounds = null;
        Rect glyph = new Rect();
        for (int i = 0; i < item.lines.length; i++) {
            float width = paint.measureText(item.lines[i]);
            float localX = horizontal == 1 ? (maxWidth - width) / 2f
                    : horizontal == 2 ? maxWidth - width : 0;
            item.lineX[i] = horizontalOrigin + localX;
            item.baseline[i] = top + i * lineAdvance;
            paint.getTextBounds(item.lines[i], 0, item.lines[i].length(), glyph);
            RectF lineBounds = new RectF(glyph);
            lineBounds.offset(item.lineX[i], item.baseline[i]);
            // Lines whose glyphs are empty, such as blank lines, add nothing to the box.
            if (!lineBounds.isEmpty()) {
                if (glyphBounds == null) {
                    glyphBounds = lineBounds;
                } else {
                    glyphBounds.union(lineBounds);
                }
            }
        }
        // All-blank text gets an empty box at the origin, so its world bounds collapse to the
        // insertion point.
        item.glyphBounds = glyphBounds == null ? new RectF() : glyphBounds;
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        // Each box corner is projected: x along bx, and font y negated along by because font y
        // points down. A point one cap height above the baseline, gy = -1/fontUnit, lands at the
        // insertion point plus by.
        float[] xValues = {item.glyphBounds.left, item.glyphBounds.right};
        for (float gx : xValues) {
            float[] yValues = {item.glyphBounds.top, item.glyphBounds.bottom};
            for (float gy : yValues) {
                double worldX = item.x + fontUnit * (gx * item.bxX - gy * item.byX);
                double worldY = item.y + fontUnit * (gx * item.bxY - gy * item.byY);
                minX = Math.min(minX, worldX);
                minY = Math.min(minY, worldY);
                maxX = Math.max(maxX, worldX);
                maxY = Math.max(maxY, worldY);
            }
        }
        item.worldBounds = new Bounds(minX, minY, maxX, maxY);
    }

    /**
     * Relayout refits unfitted panes and asks for tiles at the new size.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPanes(w, h);
        requestRasterRender(0);
    }

    /**
     * One pane fills the view; two sit side by side in landscape and stack in portrait; three put
     * the overview on the top half and the endpoints on the bottom halves, with a 3 dp gap. At
     * 1080 × 1920 px and density 3 the gap is 9 px: overview 0..955.5 high, left 0..535.5 and
     * right 544.5..1080 wide from y 964.5.
     */
    private void layoutPanes(int width, int height) {
        int paneCount = paneCount();
        if (paneCount == 1) {
            panes[0].set(0, 0, width, height);
            panes[1].setEmpty();
            panes[2].setEmpty();
            if (!cameras[0].initialized) fit(0);
            return;
        }
        float gap = dp(3);
        float splitY = height / 2f;
        float splitX = width / 2f;
        if (paneCount == 2) {
            if (width > height) {
                panes[0].set(0, 0, Math.max(0, splitX - gap / 2f), height);
                panes[1].set(splitX + gap / 2f, 0, width, height);
            } else {
                panes[0].set(0, 0, width, Math.max(0, splitY - gap / 2f));
                panes[1].set(0, splitY + gap / 2f, width, height);
            }
            panes[2].setEmpty();
            for (int index = 0; index < 2; index++) if (!cameras[index].initialized) fit(index);
            return;
        }
        panes[0].set(0, 0, width, Math.max(0, splitY - gap / 2f));
        panes[1].set(0, splitY + gap / 2f, Math.max(0, splitX - gap / 2f), height);
        panes[2].set(splitX + gap / 2f, splitY + gap / 2f, width, height);
        for (int index = 0; index < 3; index++) if (!cameras[index].initialized) fit(index);
    }
    private float dp(float value) { return value * density; }
    /**
     * Pixels per world unit; the 1e-8 floor on world height avoids division by zero.
     */
    private double scale(int index) { return panes[index].height() / Math.max(1e-8, cameras[index].worldHeight); }

    void fitActivePane() { fit(activePane); }

    /**
     * Refits both endpoint panes to their focus rectangles.
     */
    void focusEndpoints() {
        fit(1);
        fit(2);
    }

    /**
     * Centres the pane's focus, or the overview focus when it has none, with a 4% margin per side
     * inside an 8 dp inset; panes with no width or at most 32 dp high are skipped and stay
     * unfitted. Example at density 1: target 200 × 100 in a 1000 × 500 pane gives drawable 984 ×
     * 484, target 216 × 108, scale min(4.556, 4.481) = 4.481 and worldHeight 500 / 4.481 ≈ 111.6.
     */
    private void fit(int index) {
        RectF pane = panes[index];
        if (pane.width() <= 0 || pane.height() <= dp(32)) return;
        Bounds target = focus[index] == null ? focus[0] : focus[index];
        // A point or line target still gets at least one world unit per axis.
        double worldWidth = Math.max(1, target.maxX - target.minX);
        double worldHeight = Math.max(1, target.maxY - target.minY);
        double margin = 0.04;
        double targetWidth = worldWidth * (1 + 2 * margin);
        double targetHeight = worldHeight * (1 + 2 * margin);
        float horizontalPadding = dp(8);
        float verticalPadding = dp(8);
        RectF drawingArea = new RectF(
                pane.left + horizontalPadding,
                pane.top + verticalPadding,
                pane.right - horizontalPadding,
                pane.bottom - verticalPadding);
        float drawableWidth = Math.max(1, drawingArea.width());
        float drawableHeight = Math.max(1, drawingArea.height());
        double fittedScale = Math.max(1e-8,
                Math.min(drawableWidth / targetWidth, drawableHeight / targetHeight));
        Camera camera = cameras[index];
        // worldHeight spans the whole pane, so scale(index) equals fittedScale afterwards.
        camera.worldHeight = pane.height() / fittedScale;
        // Shifts the centre by the drawing area's offset from the pane centre; with equal padding
        // on all sides that offset is zero.
        camera.centerX = (target.minX + target.maxX) / 2
                - (drawingArea.centerX() - pane.centerX()) / fittedScale;
        camera.centerY = (target.minY + target.maxY) / 2
                + (drawingArea.centerY() - pane.centerY()) / fittedScale;
        camera.initialized = true;
        requestRasterRender(0);
        invalidate();
    }

    /**
     * World to screen for a pane; y is negated because world y grows upward and screen y downward.
     */
    private float screenX(double x, int pane) { return (float) (panes[pane].centerX() + (x - cameras[pane].centerX) * scale(pane)); }
    private float screenY(double y, int pane) { return (float) (panes[pane].centerY() - (y - cameras[pane].centerY) * scale(pane)); }

    /**
     * Pane rectangle and current camera in the form DwgRasterLayer takes.
     */
    private DwgRasterLayer.Target rasterTarget(int pane) {
        Camera camera = cameras[pane];
        return new DwgRasterLayer.Target(pane, panes[pane], camera.centerX, camera.centerY,
                camera.worldHeight, 0f);
    }

    /**
     * True only when the pane's tile was rendered for exactly this pane rectangle and camera; any
     * pan or zoom, however small, makes it inexact.
     */
    private boolean exactTile(int pane) {
        DwgRasterLayer.Tile tile = basePanes[pane].tile;
        Camera camera = cameras[pane];
        return tile != null && tile.target.paneRect.equals(panes[pane])
                && tile.target.x == camera.centerX && tile.target.y == camera.centerY
                && tile.target.height == camera.worldHeight;
    }

    /**
     * Settled when no job is running or owed and every visible pane last drew an exact tile at its
     * current camera and rectangle.
     */
    boolean rasterSettledForTesting() {
        if (rasterBusy || rasterPending) return false;
        for (int pane = 0; pane < 3; pane++) {
            if (panes[pane].isEmpty() || panes[pane].height() <= 0) continue;
            RasterFrame frame = rasterFrames[pane];
            Camera camera = cameras[pane];
            if (!exactTile(pane) || frame.tile != basePanes[pane].tile
                    || frame.x != camera.centerX || frame.y != camera.centerY
                    || frame.height != camera.worldHeight || !frame.area.equals(panes[pane])) return false;
        }
        return rasterScene != null;
    }

    JSONObject gesturePerformanceStateForTesting() {
        try {
            boolean fineReady = rasterSettledForTesting();
            return new JSONObject()
                    .put("gesture_active", gesturePane >= 0)
                    .put("fine_pending", !fineReady)
                    .put("fine_ready", fineReady)
                    .put("raster_record_count", rasterRecordCount)
                    .put("raster_replay_count", rasterReplayCount)
                    .put("raster_failure_count", rasterFailureCount)
                    .put("worker_duration_ns", rasterWorkerDurationNs);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Debounced request: every call cancels the queued start and posts a new one after delayMs, so
     * a stream of camera moves renders once they pause. When each visible pane already has an
     * exact tile and no job is running, nothing is queued.
     */
    private void requestRasterRender(long delayMs) {
        if (disposed || rasterScene == null || !attached || rasterFallback) return;
        boolean allExact = true;
        for (int pane = 0; pane < 3; pane++) {
            if (!panes[pane].isEmpty() && panes[pane].height() > 0 && !exactTile(pane)) allExact = false;
        }
        if (allExact && !rasterBusy) {
            rasterPending = false;
            removeCallbacks(refineRaster);
            return;
        }
        // A running job still gets a follow-up, because its completion sees the pending flag and
        // requests again.
        rasterPending = true;
        removeCallbacks(refineRaster);
        postDelayed(refineRaster, delayMs);
    }

    /**
     * Renders the inexact visible panes on the worker. Does nothing during a touch gesture, while
     * a job runs, in fallback mode, or without a scene or attachment.
     */
    private void startRasterRender() {
        if (disposed || !attached || rasterScene == null || rasterFallback || gesturePane >= 0
                || rasterBusy) return;
        DwgRasterLayer.Target[] targets = new DwgRasterLayer.Target[3];
        double totalPixels = 0;
        for (int pane = 0; pane < 3; pane++) {
            if (panes[pane].isEmpty() || !cameras[pane].initialized) continue;
            DwgRasterLayer.Target target = rasterTarget(pane);
            if (target.clip.isEmpty()) continue;
            // Area counts every visible pane, even ones with exact tiles, so each rendered pane's
            // share of the pixel budget follows its share of the visible area.
            totalPixels += target.clip.width() * target.clip.height();
            if (!target.clip.isEmpty() && !exactTile(pane)) targets[pane] = target;
        }
        // Nothing to render, so nothing is owed any more.
        if (totalPixels <= 0 || targets[0] == null && targets[1] == null && targets[2] == null) {
            rasterPending = false;
            return;
        }
        if (rasterExecutor == null) {
            // Created lazily with no core threads, at most one thread, a 5 s idle timeout and an
            // unbounded queue, so jobs run one at a time on a single daemon thread.
            rasterExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), work -> {
                Thread thread = new Thread(work, "CGS-DWG-raster");
                thread.setDaemon(true);
                return thread;
            });
        }
        // Scene, generation and job id are captured so the delivery can tell whether the view
        // moved on while the worker ran.
        PreparedScene scene = rasterScene;
        long generation = rasterGeneration;
        long job = ++rasterJobId;
        rasterBusy = true;
        rasterPending = false;
        double pixelsForWorker = totalPixels;
        rasterExecutor.execute(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            DwgRasterLayer.Tile[] results = new DwgRasterLayer.Tile[3];
            long started = System.nanoTime();
            Throwable renderFailure = null;
            try {
                for (int pane = 0; pane < 3; pane++) {
                    if (targets[pane] == null) continue;
                    // The 2048x2048 pixel budget is shared between panes in proportion to their area.
                    int pixelBudget = Math.max(1, (int) (targets[pane].clip.width() * DwgRasterLayer.MAX_PIXELS
                            * targets[pane].clip.height() / pixelsForWorker));
                    results[pane] = DwgRasterLayer.render(scene, targets[pane], density, fontUnit, pixelBudget);
                }
            } catch (RuntimeException | OutOfMemoryError error) {
                renderFailure = error;
            }
            final DwgRasterLayer.Tile[] finished = results;
            long elapsed = System.nanoTime() - started;
            final Throwable finalFailure = renderFailure;
            boolean posted = rasterDelivery.post(() -> {
                // Delivery runs on the main thread, and only the newest job clears rasterBusy.
                if (job == rasterJobId) rasterBusy = false;
                // A failed or stale result, or one arriving after detach or disposal, is recycled
                // entirely; a failure in the current generation switches this scene to Picture
                // drawing.
                if (disposed || finalFailure != null || !attached || generation != rasterGeneration
                        || rasterScene != scene) {
                    for (DwgRasterLayer.Tile tile : finished) {
                        if (tile != null) tile.bitmap.recycle();
                    }
                    if (disposed) return;
                    if (finalFailure != null && generation == rasterGeneration) {
                        rasterFailureCount++;
                        // A failed raster render switches the view to the vector Picture renderer.
                        rasterPending = false;
                        rasterFallback = true;
                        overviewTile = null;
                        for (BasePane pane : basePanes) {
                            pane.tile = null;
                            pane.picture = null;
                        }
                        postInvalidateOnAnimation();
                    }
                    // Retries after 80 ms when a render is still owed, unless this was a failure
                    // in the current scene.
                    if (attached && rasterPending && (finalFailure == null
                            || generation != rasterGeneration || rasterScene != scene)) {
                        requestRasterRender(80);
                    }
                    return;
                }
                rasterWorkerDurationNs = elapsed;
                for (int pane = 0; pane < 3; pane++) {
                    if (finished[pane] == null) continue;
                    // Only panes that were rendered receive new tiles; the others keep what they
                    // had.
                    basePanes[pane].tile = finished[pane];
                    // The tile replaces the vector Picture for this pane.
                    basePanes[pane].picture = null;
                    rasterRecordCount++;
                }
                // The first pane-0 tile of a generation becomes the backdrop used where a pane's
                // own tile does not reach.
                if (overviewTile == null && finished[0] != null) overviewTile = finished[0];
                postInvalidateOnAnimation();
                // Asks again after 100 ms in case the camera moved while the worker ran; the
                // request does nothing when every tile is now exact.
                requestRasterRender(100);
            });
            // If the main looper no longer accepts messages, the worker recycles the bitmaps
            // itself.
            if (!posted) {
                for (DwgRasterLayer.Tile tile : finished) {
                    if (tile != null) tile.bitmap.recycle();
                }
            }
        });
    }

    /**
     * Draws each visible, fitted pane clipped to its rectangle: fill, base layer, guidance
     * overlays in the lit phase outside viewer and search modes, result markers outside viewer
     * mode, then search routes and flags. Per-frame records are cleared first and refilled by
     * these calls.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (disposed) return;
        long drawStart = System.nanoTime();
        super.onDraw(canvas);
        frameSerial++;
        drawnAt = SystemClock.uptimeMillis();
        // Blink state is copied once so every pane in the frame uses the same phase.
        drawnBlinkPhase = blinkPhase;
        drawnPhaseId = phaseId;
        drawnPhaseStarted = phaseStarted;
        drawnNextTransition = nextTransition;
        drawnSearchResultId = searchResult == null ? "" : searchResult.id;
        drawnSearchEpoch = searchEpoch;
        drawnTexts.clear();
        drawnHighlights.clear();
        drawnTriangles.clear();
        drawnStrokes.clear();
        drawnResultMarkers.clear();
        drawnSearchHighlights.clear();
        drawnSearchTriangles.clear();
        drawnSearchMarkers.clear();
        for (int pane = 0; pane < 3; pane++) {
            // Reset so that only tiles actually drawn this frame are reported.
            rasterFrames[pane].tile = null;
            drawnTextCounts[pane] = 0;
            RectF area = panes[pane];
            if (area.isEmpty() || !cameras[pane].initialized) continue;
            canvas.save();
            canvas.clipRect(area);
            canvas.drawColor(PANE);
            drawBasePane(canvas, pane);
            if (searchResult == null && !viewerMode && drawnBlinkPhase && guidanceAvailable) {
                for (OverlayWire overlay : overlays) {
                    if ("pointer".equals(overlay.kind)) drawTriangle(canvas, pane, overlay);
                    else drawOverlayLines(canvas, pane, overlay, drawnHighlights);
                }
            }
            if (!viewerMode) drawResultMarkers(canvas, pane);
            if (searchResult != null) {
                if (drawnBlinkPhase && searchResult.pathHighlightEnabled) {
                    for (OverlayWire wire : searchResult.wires) {
                        if ("pointer".equals(wire.kind)) {
                            drawTriangle(canvas, pane, wire, drawnSearchTriangles, true);
                        } else {
                            // Search routes pass -1 as the active index.
                            DwgRasterLayer.route(canvas, rasterTarget(pane), drawingArea(pane),
                                    wire, linePaint, renderScratch, drawnSearchHighlights, -1,
                                    highlightStyle, density,
                                    searchCoreWidths);
                        }
                    }
                }
                drawSearchMarkers(canvas, pane);
            }
            canvas.restore();
        }
        lastDrawDurationNs = System.nanoTime() - drawStart;
    }

    /**
     * Raster path: draws the pane's tile, with the overview tile beneath when the tile no longer
     * covers the pane after a pan or zoom, and remembers the camera for evidence. Picture path:
     * records the vector base when needed, then replays it scaled and translated to the current
     * camera.
     */
    private void drawBasePane(Canvas canvas, int index) {
        BasePane cache = basePanes[index];
        Camera camera = cameras[index];
        RectF area = panes[index];
        if (cache.tile != null) {
            if (overviewTile != null && overviewTile != cache.tile && !tileCoversPane(index, cache.tile)) {
                drawRasterTile(canvas, index, overviewTile);
            }
            drawRasterTile(canvas, index, cache.tile);
            RasterFrame frame = rasterFrames[index];
            frame.tile = cache.tile;
            frame.x = camera.centerX;
            frame.y = camera.centerY;
            frame.height = camera.worldHeight;
            frame.area.set(area);
            baseReplayCount++;
            return;
        }
        // In fallback mode the picture is re-recorded at the new camera once no gesture is active;
        // during a gesture, and in raster mode before a tile arrives, it is stretched instead.
        boolean cameraChanged = rasterFallback && gesturePane < 0 && (cache.x != camera.centerX || cache.y != camera.centerY || cache.height != camera.worldHeight);
        if (cache.picture == null || !cache.scene.equals(sceneKey) || !cache.rect.equals(area) || cameraChanged) {
            // Record the vector base into a Picture, then replay it with a camera transform.
            int textStart = drawnTexts.size();
            int strokeStart = drawnStrokes.size();
            Picture picture = new Picture();
            // Recorded at full view size in the pane's screen coordinates at the current camera.
            Canvas recording = picture.beginRecording(Math.max(1, getWidth()), Math.max(1, getHeight()));
            recording.clipRect(drawingArea(index));
            for (LineBatch batch : geometry) drawLines(recording, index, batch, dp(1));
            drawTexts(recording, index);
            cache.strokeDrawCalls = DwgRasterLayer.strokes(recording, rasterTarget(index), drawingArea(index),
                    drawingStrokes, linePaint, renderScratch, drawnStrokes, activeIndex);
            picture.endRecording();
            cache.texts.clear();
            cache.texts.addAll(drawnTexts.subList(textStart, drawnTexts.size()));
            cache.strokes.clear();
            cache.strokes.addAll(drawnStrokes.subList(strokeStart, drawnStrokes.size()));
            cache.textCount = drawnTextCounts[index];
            drawnTexts.subList(textStart, drawnTexts.size()).clear();
            drawnStrokes.subList(strokeStart, drawnStrokes.size()).clear();
            cache.picture = picture;
            cache.scene = sceneKey;
            cache.rect.set(area);
            cache.x = camera.centerX;
            cache.y = camera.centerY;
            cache.height = camera.worldHeight;
            baseRecordCount++;
        }
        // q is the current scale over the recorded scale, and the translation maps the recorded
        // pane centre to where its camera centre now appears. Example: recorded at height 100 on a
        // 500 px pane (scale 5) and viewed at height 50 (scale 10) gives q 2; with the camera
        // centre unchanged, the pane centre stays in place.
        double q = scale(index) / (cache.rect.height() / cache.height);
        float tx = (float) (area.centerX() + (cache.x - camera.centerX) * scale(index)
                - cache.rect.centerX() * q);
        float ty = (float) (area.centerY() + (camera.centerY - cache.y) * scale(index)
                - cache.rect.centerY() * q);
        canvas.save();
        canvas.translate(tx, ty);
        canvas.scale((float) q, (float) q);
        canvas.drawPicture(cache.picture);
        canvas.restore();
        baseReplayCount++;
        drawnTexts.addAll(cache.texts);
        drawnTextCounts[index] = cache.textCount;
        // Cached stroke records take the current active index before being reported.
        for (DrawnHighlight stroke : cache.strokes) stroke.activeIndex = activeIndex;
        drawnStrokes.addAll(cache.strokes);
    }

    /**
     * Projects the tile's coverage rectangle through the transform drawRasterTile uses and checks
     * that it spans the whole pane.
     */
    private boolean tileCoversPane(int index, DwgRasterLayer.Tile tile) {
        Camera camera = cameras[index];
        RectF area = panes[index];
        double paneScale = scale(index);
        double q = paneScale / tile.target.scale;
        double tx = area.centerX() + (tile.target.x - camera.centerX) * paneScale
                - tile.target.paneRect.centerX() * q;
        double ty = area.centerY() + (camera.centerY - tile.target.y) * paneScale
                - tile.target.paneRect.centerY() * q;
        return tile.coverage.left * q + tx <= area.left
                && tile.coverage.right * q + tx >= area.right
                && tile.coverage.top * q + ty <= area.top
                && tile.coverage.bottom * q + ty >= area.bottom;
    }

    /**
     * Stretches the bitmap onto its coverage rectangle in the tile's own pane coordinates, then
     * scales by q and translates to the current camera.
     */
    private void drawRasterTile(Canvas canvas, int index, DwgRasterLayer.Tile tile) {
        Camera camera = cameras[index];
        RectF area = panes[index];
        double q = scale(index) / tile.target.scale;
        float tx = (float) (area.centerX() + (tile.target.x - camera.centerX) * scale(index)
                - tile.target.paneRect.centerX() * q);
        float ty = (float) (area.centerY() + (camera.centerY - tile.target.y) * scale(index)
                - tile.target.paneRect.centerY() * q);
        canvas.save();
        canvas.translate(tx, ty);
        canvas.scale((float) q, (float) q);
        canvas.drawBitmap(tile.bitmap, null, tile.coverage, bitmapPaint);
        canvas.restore();
        rasterReplayCount++;
    }

    private int drawLines(Canvas canvas, int index, LineBatch batch, float width) {
        return drawLines(canvas, index, batch, width, Paint.Cap.BUTT);
    }

    private int drawLines(Canvas canvas, int index, LineBatch batch, float width, Paint.Cap cap) {
        return DwgRasterLayer.lines(canvas, rasterTarget(index), drawingArea(index),
                batch, linePaint, renderScratch, width, cap);
    }

    private void drawTexts(Canvas canvas, int index) {
        // Texts are drawn from rasterScene rather than the texts list, so nothing is drawn before
        // a scene is set; the pane's count grows by the records added.
        if (rasterScene == null) return;
        int start = drawnTexts.size();
        DwgRasterLayer.texts(canvas, rasterTarget(index), drawingArea(index), rasterScene, textPaint, fontUnit, drawnTexts);
        drawnTextCounts[index] += drawnTexts.size() - start;
    }

    /**
     * A fresh copy of the pane rectangle on every call, since callers intersect and keep it.
     */
    private RectF drawingArea(int index) { return new RectF(panes[index]); }

    private void drawOverlayLines(Canvas canvas, int index, OverlayWire wire, ArrayList<DrawnHighlight> output) {
        DwgRasterLayer.route(canvas, rasterTarget(index), drawingArea(index), wire, linePaint,
                renderScratch, output, activeIndex, highlightStyle, density, overlayCoreWidths);
    }

    private void drawTriangle(Canvas canvas, int index, OverlayWire wire) {
        drawTriangle(canvas, index, wire, drawnTriangles, false);
    }

    /**
     * Draws a pointer as a quadrilateral perpendicular to the start-to-end direction in screen
     * space, tapering from the start half-width to the end half-width, and records it unless it
     * lies entirely outside the pane. Guidance pointers take their endpoint handle and line id
     * from the active step's side; search pointers use the wire's own handle and index -1.
     */
    private void drawTriangle(Canvas canvas, int index, OverlayWire wire,
                              ArrayList<DrawnTriangle> output, boolean query) {
        if (wire.pointerPoints == null || wire.taperWidths == null) return;
        float startX = screenX(wire.pointerPoints[0], index);
        float startY = screenY(wire.pointerPoints[1], index);
        float endX = screenX(wire.pointerPoints[2], index);
        float endY = screenY(wire.pointerPoints[3], index);
        double lengthValue = Math.hypot(endX - startX, endY - startY);
        // A span shorter than 1e-5 px has no direction to build the perpendicular from.
        if (lengthValue < 1e-5) return;
        if (query && (!finite(startX) || !finite(startY)
                || !finite(endX) || !finite(endY) || !finite(lengthValue))) return;
        float unitX = (float) (-(endY - startY) / lengthValue);
        float unitY = (float) ((endX - startX) / lengthValue);
        // Half-widths come from the world taper widths, at least half the screen width and 0.5 px.
        double widthScale = wire.worldWidth < 0 ? 1 : scale(index);
        float startHalf = (float) Math.max(wire.screenWidth / 2f, Math.max(0.5, wire.taperWidths[0] * widthScale / 2));
        float endHalf = (float) Math.max(wire.screenWidth / 2f, Math.max(0.5, wire.taperWidths[1] * widthScale / 2));
        float[] points = {startX - unitX * startHalf, startY - unitY * startHalf,
                endX - unitX * endHalf, endY - unitY * endHalf,
                endX + unitX * endHalf, endY + unitY * endHalf,
                startX + unitX * startHalf, startY + unitY * startHalf};
        Path trianglePath = new Path();
        trianglePath.moveTo(points[0], points[1]);
        for (int offset = 2; offset < points.length; offset += 2) {
            trianglePath.lineTo(points[offset], points[offset + 1]);
        }
        trianglePath.close();
        RectF clip = new RectF();
        trianglePath.computeBounds(clip, true);
        // intersect also shrinks the recorded clip to the visible part.
        if (!clip.intersect(drawingArea(index))) return;
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(wire.color);
        canvas.drawPath(trianglePath, linePaint);
        JSONObject endpoint = query ? null : endpoint(active, wire.side);
        DrawnTriangle drawn = new DrawnTriangle();
        drawn.wire = wire;
        drawn.pane = index;
        drawn.activeIndex = activeIndex;
        if (query) drawn.activeIndex = -1;
        drawn.endpointHandle = query ? wire.sourceHandle : handle(endpoint);
        drawn.lineId = endpoint == null ? wire.lineId : endpoint.optString("line_id", wire.lineId);
        drawn.screenPoints = points;
        drawn.tipX = endX;
        drawn.tipY = endY;
        drawn.clip = clip;
        output.add(drawn);
    }

    /**
     * Fills a circle per visible result marker, radius half the projected diameter and at least 2
     * dp, drawn only if the nearest pane point lies closer than the radius. Example: diameter 4 at
     * scale 3 gives radius 6 px; a centre 5 px outside the pane edge still draws, 7 px outside
     * does not.
     */
    private void drawResultMarkers(Canvas canvas, int index) {
        RectF area = drawingArea(index);
        Camera camera = cameras[index];
        double scale = scale(index);
        float minimumRadius = dp(2);
        for (ResultMarker marker : resultMarkers) {
            if (marker.hidden) continue;
            float x = screenX(marker.x, index);
            float y = screenY(marker.y, index);
            float projectedRadius = (float) (marker.diameter * scale * 0.5);
            float radius = Math.max(projectedRadius, minimumRadius);
            if (!finite(x) || !finite(y) || !finite(radius) || radius <= 0) continue;
            double dx = x - clamp(x, area.left, area.right);
            double dy = y - clamp(y, area.top, area.bottom);
            if (dx * dx + dy * dy >= (double) radius * radius) continue;
            RectF clip = new RectF(x - radius, y - radius, x + radius, y + radius);
            if (!clip.intersect(area)) continue;
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(marker.color);
            canvas.drawCircle(x, y, radius, linePaint);
            DrawnResultMarker drawn = new DrawnResultMarker();
            drawn.marker = marker;
            drawn.scene = sceneKey;
            drawn.pane = index;
            drawn.activeIndex = activeIndex;
            drawn.centerX = x;
            drawn.centerY = y;
            drawn.projectedRadius = projectedRadius;
            drawn.radius = radius;
            drawn.minimumRadius = minimumRadius;
            drawn.clip = clip;
            drawn.drawingArea = new RectF(area);
            drawn.cameraX = camera.centerX;
            drawn.cameraY = camera.centerY;
            drawn.cameraHeight = camera.worldHeight;
            drawn.scale = scale;
            drawnResultMarkers.add(drawn);
        }
    }

    private static final class DrawnSearchMarker {
        SearchMarker marker;
        int pane;
        int color;
        String style;
        float x;
        float y;
        float[] flagPoints;
        RectF flagBounds;
        RectF bounds;
        float poleWidth;
        float sizeScale;
        float outlineWidth;
        float glowRadius;
        int glowLayerCount;
        float[] symbolLines;
        float[] symbolCircle;
        float[] polePoints;
        RectF clip;
    }

    /**
     * Draws a flag for each search marker near the pane. The spatial query covers the pane's world
     * extent widened by the flag size plus padding, so flags anchored just outside still show; if
     * those bounds are not finite every marker is checked. Each flag stands on its anchor: a pole,
     * a notched flag and a symbol for its kind.
     */
    private void drawSearchMarkers(Canvas canvas, int index) {
        RectF area = drawingArea(index);
        float flagHeight = dp(36), flagWidth = dp(24);
        float padding = dp(10);
        double paneScale = scale(index);
        Camera camera = cameras[index];
        RectF pane = panes[index];
        double worldMinX = camera.centerX + (area.left - flagWidth - padding - pane.centerX()) / paneScale;
        double worldMaxX = camera.centerX + (area.right + flagWidth + padding - pane.centerX()) / paneScale;
        // The pane's screen bottom maps to the world minimum y because the y axis is flipped.
        double worldMinY = camera.centerY - (area.bottom + flagHeight + padding - pane.centerY()) / paneScale;
        double worldMaxY = camera.centerY - (area.top - flagHeight - padding - pane.centerY()) / paneScale;
        int[] candidates = finite(worldMinX) && finite(worldMaxX) && finite(worldMinY) && finite(worldMaxY)
                ? searchResult.markerSpatial.query(worldMinX, worldMinY, worldMaxX, worldMaxY) : null;
        for (int presentation = 0, count = candidates == null ? searchResult.markers.size() : candidates.length;
             presentation < count; presentation++) {
            SearchMarker marker = searchResult.markers.get(candidates == null ? presentation : candidates[presentation]);
            float x = screenX(marker.x, index);
            float y = screenY(marker.y, index);
            if (!finite(x) || !finite(y)) continue;
            // sizeScale 2 doubles the base 12 × 18 dp flag to 24 × 36 dp, with a 2 dp outline.
            float sizeScale = 2f;
            float width = dp(12f * sizeScale);
            float height = dp(18f * sizeScale);
            float flagTipHeight = dp(9f * sizeScale);
            float strokeWidth = dp(sizeScale);
            float poleStrokeWidth = dp(sizeScale * 1.3f);
            float glowRadius = dp(SEARCH_FLAG_GLOW_RADII_DP[0]);
            // Culling extends by twice the outline plus the widest glow, so a partly visible glow
            // is still drawn.
            float overhang = strokeWidth * 2f + glowRadius;
            float top = y - height;
            if (x + width + overhang < area.left || x - overhang > area.right
                    || y + overhang < area.top || top - overhang > area.bottom) continue;
            RectF flagBounds = new RectF(x - overhang, top - overhang,
                    x + width + overhang, y + overhang);
            // Culling includes the outline and glow; the recorded clip stays within the pane.
            RectF flagClip = new RectF(flagBounds);
            if (!flagClip.intersect(area)) continue;
            // Outline: top edge, right corner, notch 72% across at half the tip height, bottom
            // corner, back to the pole.
            float[] polygon = {x, top, x + width, top,
                    x + width * 0.72f, top + flagTipHeight * 0.5f,
                    x + width, top + flagTipHeight, x, top + flagTipHeight};
            searchFlagPath.reset();
            searchFlagPath.moveTo(polygon[0], polygon[1]);
            for (int offset = 2; offset < polygon.length; offset += 2) {
                searchFlagPath.lineTo(polygon[offset], polygon[offset + 1]);
            }
            searchFlagPath.close();
            int color = SEARCH_FLAG;
            // The glow is drawn as translucent strokes around the flag and pole, beneath the dark outline.
            int glowLayerCount = drawSearchFlagGlow(canvas, x, top, y, color, strokeWidth, poleStrokeWidth);
            // The pole is drawn twice, first as a dark stroke two outline widths wider, then in
            // colour on top, which leaves a dark border.
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(poleStrokeWidth + strokeWidth * 2f);
            linePaint.setColor(BACKGROUND);
            canvas.drawLine(x, top, x, y, linePaint);
            linePaint.setStrokeWidth(poleStrokeWidth);
            linePaint.setColor(color);
            canvas.drawLine(x, top, x, y, linePaint);
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(color);
            canvas.drawPath(searchFlagPath, linePaint);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(strokeWidth);
            linePaint.setColor(BACKGROUND);
            canvas.drawPath(searchFlagPath, linePaint);
            // Symbols use the still-dark stroke paint: one line for text, three for mtext, a hole
            // circle and a line for attributes, none for other kinds.
            float scaleFactor = dp(sizeScale);
            float[] symbolLines = NO_POINTS;
            float[] symbolCircle = NO_POINTS;
            if ("text".equals(marker.kind)) {
                symbolLines = new float[] {x + 3f * scaleFactor, top + 4.5f * scaleFactor,
                        x + 7f * scaleFactor, top + 4.5f * scaleFactor};
            } else if ("mtext".equals(marker.kind)) {
                symbolLines = new float[] {x + 3f * scaleFactor, top + 2.5f * scaleFactor,
                        x + 7f * scaleFactor, top + 2.5f * scaleFactor,
                        x + 3f * scaleFactor, top + 4.5f * scaleFactor,
                        x + 6f * scaleFactor, top + 4.5f * scaleFactor,
                        x + 3f * scaleFactor, top + 6.5f * scaleFactor,
                        x + 7f * scaleFactor, top + 6.5f * scaleFactor};
            } else if ("attribute".equals(marker.kind)) {
                symbolCircle = new float[] {x + 3.5f * scaleFactor, top + 3f * scaleFactor, scaleFactor};
                symbolLines = new float[] {x + 3f * scaleFactor, top + 6f * scaleFactor,
                        x + 7f * scaleFactor, top + 6f * scaleFactor};
            }
            linePaint.setStrokeWidth(scaleFactor);
            if (symbolLines.length > 0) canvas.drawLines(symbolLines, linePaint);
            if (symbolCircle.length > 0) canvas.drawCircle(symbolCircle[0], symbolCircle[1], symbolCircle[2], linePaint);
            DrawnSearchMarker drawn = new DrawnSearchMarker();
            drawn.marker = marker;
            drawn.pane = index;
            drawn.color = color;
            drawn.style = searchMarkerStyle(marker.kind);
            drawn.x = x;
            drawn.y = y;
            drawn.poleWidth = poleStrokeWidth;
            drawn.flagPoints = polygon;
            drawn.sizeScale = sizeScale;
            drawn.outlineWidth = strokeWidth;
            drawn.glowRadius = glowRadius;
            drawn.glowLayerCount = glowLayerCount;
            drawn.symbolLines = symbolLines;
            drawn.symbolCircle = symbolCircle;
            drawn.polePoints = new float[] {x, top, x, y};
            drawn.flagBounds = new RectF(x, top, x + width, top + flagTipHeight);
            drawn.bounds = flagBounds;
            drawn.clip = flagClip;
            drawnSearchMarkers.add(drawn);
        }
    }

    /**
     * Draws the three glow layers, widest and faintest first, each stroking the flag path and the
     * pole in the flag's RGB at the layer alpha, and returns the layer count; searchFlagPath must
     * already hold this flag.
     */
    private int drawSearchFlagGlow(Canvas canvas, float x, float top, float y,
                                   int color, float outlineWidth, float poleWidth) {
        searchGlowPaint.setStyle(Paint.Style.STROKE);
        searchGlowPaint.setStrokeCap(Paint.Cap.ROUND);
        searchGlowPaint.setStrokeJoin(Paint.Join.ROUND);
        int layerCount = 0;
        for (int index = 0; index < SEARCH_FLAG_GLOW_RADII_DP.length; index++) {
            // Glow radius in device pixels.
            float glowRadius = dp(SEARCH_FLAG_GLOW_RADII_DP[index]);
            int alpha = SEARCH_FLAG_GLOW_ALPHAS[index];
            searchGlowPaint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            searchGlowPaint.setStrokeWidth(outlineWidth + glowRadius * 2f);
            canvas.drawPath(searchFlagPath, searchGlowPaint);
            searchGlowPaint.setStrokeWidth(poleWidth + glowRadius * 2f);
            canvas.drawLine(x, top, x, y, searchGlowPaint);
            layerCount++;
        }
        return layerCount;
    }

    /**
     * Rebuilds the glow values for reports, two draw commands per layer; it must stay in step with
     * drawSearchFlagGlow.
     */
    private JSONArray searchFlagGlowLayers(DrawnSearchMarker drawn) throws JSONException {
        JSONArray layers = new JSONArray();
        for (int index = 0; index < drawn.glowLayerCount; index++) {
            float glowRadius = dp(SEARCH_FLAG_GLOW_RADII_DP[index]);
            int alpha = SEARCH_FLAG_GLOW_ALPHAS[index];
            int color = Color.argb(alpha, Color.red(drawn.color), Color.green(drawn.color), Color.blue(drawn.color));
            layers.put(new JSONObject()
                    .put("radius_px", glowRadius)
                    .put("color", color)
                    .put("flag_stroke_width_px", drawn.outlineWidth + glowRadius * 2f)
                    .put("pole_stroke_width_px", drawn.poleWidth + glowRadius * 2f)
                    .put("draw_commands", 2));
        }
        return layers;
    }

    /**
     * Report name of the flag style for a marker kind.
     */
    private static String searchMarkerStyle(String kind) {
        if ("text".equals(kind)) return "yellow-single-line-flag";
        if ("mtext".equals(kind)) return "yellow-three-line-flag";
        if ("attribute".equals(kind)) return "yellow-tag-hole-flag";
        return "yellow-flag-dark-outline";
    }

    /**
     * Reports scheduled and last-drawn blink and search state side by side for diagnostics.
     */
    JSONObject searchAnimationStateForTesting() throws JSONException {
        return new JSONObject()
                .put("frame_serial", frameSerial)
                .put("drawn_at_uptime_ms", drawnAt)
                .put("result_id", searchResult == null ? "" : searchResult.id)
                .put("drawn_result_id", drawnSearchResultId)
                .put("epoch", searchEpoch)
                .put("drawn_epoch", drawnSearchEpoch)
                .put("blink_enabled", shouldAnimate())
                .put("blink_scheduled", blinkScheduled)
                .put("blink_phase", drawnBlinkPhase)
                .put("blink_phase_id", drawnPhaseId)
                .put("phase_started_uptime_ms", drawnPhaseStarted)
                .put("next_transition_uptime_ms", drawnNextTransition)
                .put("scheduled_transition_uptime_ms", nextTransition)
                .put("blink_period_ms", blinkPeriod)
                .put("drawn_search_marker_count", drawnSearchMarkers.size())
                .put("drawn_search_highlight_count", drawnSearchHighlights.size())
                .put("drawn_search_triangle_count", drawnSearchTriangles.size())
                .put("host_active", hostActive)
                .put("attached", attached)
                .put("window_focused", windowFocused)
                .put("window_visibility", getWindowVisibility())
                .put("is_shown", isShown());
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * First pane containing the point, checked in order 0, 1, 2; empty panes contain nothing, and
     * -1 means none.
     */
    private int hit(float x, float y) {
        for (int i = 0; i < 3; i++) if (panes[i].contains(x, y)) return i;
        return -1;
    }

    /**
     * ACTION_DOWN picks the pane under the finger, and the whole sequence then acts on that pane
     * even if fingers leave it. Returning false on a miss means the platform sends no more of that
     * sequence here. The parent is kept from intercepting until the sequence ends.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (disposed) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gesturePane = hit(event.getX(), event.getY());
            if (gesturePane < 0) { traceGesture(event, -1); return false; }
            activePane = gesturePane;
            oldX = event.getX();
            oldY = event.getY();
            allowPan = true;
            panPointer = event.getPointerId(0);
            resetPinch();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (gesturePane < 0) { traceGesture(event, -1); return false; }
        int pane = gesturePane;
        // The tap detector sees every event of a captured sequence so it can recognise double
        // taps.
        taps.onTouchEvent(event);
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            allowPan = false;
            // A second finger stops panning, and a pinch pair forms from the first two pointers if
            // none exists.
            if (pinchPointerOne < 0 || pinchPointerTwo < 0) beginPinch(event, -1);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() >= 2) {
                allowPan = false;
                movePinch(event);
            } else if (allowPan && event.getPointerCount() == 1) {
                int current = event.findPointerIndex(panPointer);
                // If the panning pointer is gone, the first remaining pointer takes over from its
                // current position, so the view does not jump.
                if (current < 0) {
                    panPointer = event.getPointerId(0);
                    current = 0;
                    oldX = event.getX(0);
                    oldY = event.getY(0);
                }
                Camera camera = cameras[gesturePane];
                double paneScale = scale(gesturePane);
                if (paneScale > 0) {
                    // The centre moves opposite to the finger: 20 px right at scale 4 moves
                    // centerX 5 units left and 20 px down moves centerY 5 units up, so the content
                    // follows the finger.
                    camera.centerX -= (event.getX(current) - oldX) / paneScale;
                    camera.centerY += (event.getY(current) - oldY) / paneScale;
                    requestRasterRender(100);
                    postInvalidateOnAnimation();
                }
                oldX = event.getX(current);
                oldY = event.getY(current);
            }
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            int removedIndex = event.getActionIndex();
            int removedPointer = event.getPointerId(removedIndex);
            // Apply the last positions of the pinch pair before one of its pointers is lifted.
            if (pinching && (removedPointer == pinchPointerOne || removedPointer == pinchPointerTwo)) {
                movePinch(event);
            }
            // The lifted pointer is still in this event, hence minus one.
            int remaining = event.getPointerCount() - 1;
            if (remaining >= 2) {
                if (removedPointer == pinchPointerOne || removedPointer == pinchPointerTwo) {
                    // With two or more fingers left, restart the pinch on the remaining pointers.
                    beginPinch(event, removedIndex);
                }
            } else {
                // Down to one finger: panning resumes with the remaining pointer from its current
                // position.
                resetPinch();
                // With two pointers the remaining one has the other index.
                int pointer = removedIndex == 0 ? 1 : 0;
                panPointer = event.getPointerId(pointer);
                oldX = event.getX(pointer);
                oldY = event.getY(pointer);
                allowPan = true;
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            resetPinch();
            panPointer = -1;
            allowPan = false;
            gesturePane = -1;
            // Gestures hold back raster starts, so a render is requested once the fingers lift.
            requestRasterRender(80);
            postInvalidateOnAnimation();
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        traceGesture(event, pane);
        return true;
    }

    private void resetPinch() {
        pinchPointerOne = pinchPointerTwo = -1;
        initialPinchSpan = currentPinchSpan = 0;
        pinching = false;
    }

    /**
     * Takes the first two pointers other than excludedIndex and anchors the world point under
     * their midpoint, clamped to the pane, so zooming pivots around it.
     */
    private void beginPinch(MotionEvent event, int excludedIndex) {
        resetPinch();
        int first = -1;
        int second = -1;
        for (int index = 0; index < event.getPointerCount(); index++) {
            if (index == excludedIndex) continue;
            if (first < 0) first = index;
            else {
                second = index;
                break;
            }
        }
        if (first < 0 || second < 0 || gesturePane < 0) return;
        pinchPointerOne = event.getPointerId(first);
        pinchPointerTwo = event.getPointerId(second);
        initialPinchSpan = currentPinchSpan = Math.hypot(
                event.getX(first) - event.getX(second),
                event.getY(first) - event.getY(second));
        Camera camera = cameras[gesturePane];
        RectF pane = panes[gesturePane];
        double paneScale = scale(gesturePane);
        if (paneScale <= 0) { resetPinch(); return; }
        float startFocusX = clamp((event.getX(first) + event.getX(second)) / 2f, pane.left, pane.right);
        float startFocusY = clamp((event.getY(first) + event.getY(second)) / 2f, pane.top, pane.bottom);
        initialPinchHeight = camera.worldHeight;
        pinchWorldX = camera.centerX + (startFocusX - pane.centerX()) / paneScale;
        pinchWorldY = camera.centerY - (startFocusY - pane.centerY()) / paneScale;
    }

    /**
     * Zooms by the ratio of current to initial span and keeps the anchored world point under the
     * live midpoint, so moving both fingers also pans. Zoom starts only after the span has changed
     * by more than platformSpanSlop, and spans under 1 dp are ignored. Example: initial span 200
     * px and current 400 px give factor 2, halving the world height.
     */
    private void movePinch(MotionEvent event) {
        int first = event.findPointerIndex(pinchPointerOne);
        int second = event.findPointerIndex(pinchPointerTwo);
        if (first < 0 || second < 0) {
            // If either pair pointer is missing from the event, a new pair is formed from this
            // event and becomes the new baseline.
            beginPinch(event, -1);
            return;
        }
        currentPinchSpan = Math.hypot(event.getX(first) - event.getX(second),
                event.getY(first) - event.getY(second));
        if (!finite(currentPinchSpan) || initialPinchSpan < dp(1) || currentPinchSpan < dp(1)) return;
        if (!pinching) {
            if (Math.abs(currentPinchSpan - initialPinchSpan) <= platformSpanSlop) return;
            pinching = true;
            scaleBeginCount++;
        }
        Camera camera = cameras[gesturePane];
        RectF pane = panes[gesturePane];
        double factor = currentPinchSpan / initialPinchSpan;
        // Height is clamped to 1e-8..1e12 world units.
        camera.worldHeight = Math.max(1e-8, Math.min(1e12, initialPinchHeight / factor));
        double paneScale = scale(gesturePane);
        float liveFocusX = clamp((event.getX(first) + event.getX(second)) / 2f, pane.left, pane.right);
        float liveFocusY = clamp((event.getY(first) + event.getY(second)) / 2f, pane.top, pane.bottom);
        camera.centerX = pinchWorldX - (liveFocusX - pane.centerX()) / paneScale;
        camera.centerY = pinchWorldY + (liveFocusY - pane.centerY()) / paneScale;
        scaleCount++;
        requestRasterRender(100);
        postInvalidateOnAnimation();
    }

    /**
     * Keeps the last 32 events with their pinch state; tracing stays off until debugSnapshot first
     * runs.
     */
    private void traceGesture(MotionEvent event, int pane) {
        if (!traceGestures) return;
        try {
            JSONArray points = new JSONArray();
            for (int index = 0; index < event.getPointerCount(); index++) {
                points.put(new JSONArray().put(event.getPointerId(index)).put(event.getX(index)).put(event.getY(index)));
            }
            JSONObject value = new JSONObject()
                    .put("time", event.getEventTime())
                    .put("action", event.getActionMasked())
                    .put("action_index", event.getActionIndex())
                    .put("count", event.getPointerCount())
                    .put("pane", pane)
                    .put("points", points)
                    .put("span", currentPinchSpan)
                    .put("initial_span", initialPinchSpan)
                    .put("factor", initialPinchSpan > 0 ? currentPinchSpan / initialPinchSpan : 1)
                    .put("in_progress", pinching)
                    .put("pair", new JSONArray().put(pinchPointerOne).put(pinchPointerTwo))
                    .put("begin_count", scaleBeginCount)
                    .put("scale_count", scaleCount);
            if (gestureTrace.size() >= 32) gestureTrace.remove(0);
            gestureTrace.add(value);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Saves keys for the scene, task, endpoints and search result, and each camera as {centerX,
     * centerY, worldHeight, 1 or 0 for initialized}, so restoreCameras can tell whether the saved
     * views still apply.
     */
    Bundle saveCameras() {
        Bundle state = new Bundle();
        state.putString("scene", sceneKey);
        state.putString("task", taskKey);
        state.putString("left", leftHandle);
        state.putString("right", rightHandle);
        state.putInt("index", activeIndex);
        state.putInt("active_pane", activePane);
        for (int index = 0; index < 3; index++) {
            Camera camera = cameras[index];
            state.putDoubleArray("camera" + index, new double[]{camera.centerX, camera.centerY, camera.worldHeight, camera.initialized ? 1 : 0});
        }
        state.putString("search_result_id", searchResult == null ? "" : searchResult.id);
        if (searchResult != null) {
            state.putString("search_scene", searchResult.scene);
            state.putInt("search_pane_count", searchResult.paneCount);
            state.putString("search_focus_result_id", searchResult.focusId);
            state.putLong("search_epoch", searchEpoch);
            state.putInt("search_base_active_pane", searchBaseActivePane);
            for (int index = 0; index < 3; index++) {
                Camera base = searchBaseCameras[index];
                state.putDoubleArray("search_base_camera" + index,
                        new double[]{base.centerX, base.centerY, base.worldHeight, base.initialized ? 1 : 0});
            }
        }
        return state;
    }

    /**
     * Restores only if scene, task and search result identity match. Outside search, the left
     * camera needs the same left endpoint and the right one the same right endpoint and index;
     * cameras saved unfitted or with invalid values are skipped, leaving the current fit.
     */
    void restoreCameras(Bundle state) {
        if (state == null || !sceneKey.equals(state.getString("scene", ""))
                || !taskKey.equals(state.getString("task", ""))) return;
        String savedResultId = state.getString("search_result_id", "");
        if (!savedResultId.equals(searchResult == null ? "" : searchResult.id)) return;
        if (searchResult != null && (!searchResult.scene.equals(state.getString("search_scene", ""))
                || !searchResult.focusId.equals(state.getString("search_focus_result_id", ""))
                || searchResult.paneCount != state.getInt("search_pane_count", 0))) return;
        for (int index = 0; index < 3; index++) {
            if (searchResult == null && index == 1 && !leftHandle.equals(state.getString("left", ""))) continue;
            if (searchResult == null && index == 2 && (!rightHandle.equals(state.getString("right", ""))
                    || activeIndex != state.getInt("index", -2))) continue;
            double[] values = state.getDoubleArray("camera" + index);
            if (values == null || values.length < 4 || values[3] != 1
                    || !finite(values[0]) || !finite(values[1])
                    || !finite(values[2]) || values[2] <= 0) continue;
            Camera camera = cameras[index];
            camera.centerX = values[0];
            camera.centerY = values[1];
            camera.worldHeight = values[2];
            camera.initialized = true;
        }
        if (searchResult != null) {
            // The epoch never moves backwards.
            searchEpoch = Math.max(searchEpoch, state.getLong("search_epoch", searchEpoch));
            searchBaseActivePane = Math.max(0, Math.min(viewerMode ? 0 : 2,
                    state.getInt("search_base_active_pane", 0)));
            for (int index = 0; index < 3; index++) {
                double[] values = state.getDoubleArray("search_base_camera" + index);
                if (values == null || values.length < 4 || !finite(values[0]) || !finite(values[1])
                        || !finite(values[2]) || values[2] <= 0 || values[3] != 0 && values[3] != 1) continue;
                Camera camera = searchBaseCameras[index];
                camera.centerX = values[0];
                camera.centerY = values[1];
                camera.worldHeight = values[2];
                camera.initialized = values[3] == 1;
            }
        }
        // Clamped to the current pane count.
        activePane = Math.max(0, Math.min(paneCount() - 1, state.getInt("active_pane", 0)));
        requestRasterRender(0);
        invalidate();
    }

    private static JSONArray rectJson(RectF box) throws JSONException {
        return new JSONArray().put(box.left).put(box.top).put(box.right).put(box.bottom);
    }

    /**
     * Pairs consecutive values as points; a trailing odd value is dropped.
     */
    private static JSONArray pointsJson(float[] points) throws JSONException {
        JSONArray result = new JSONArray();
        for (int offset = 0; offset + 1 < points.length; offset += 2) {
            result.put(new JSONArray().put(points[offset]).put(points[offset + 1]));
        }
        return result;
    }

    /**
     * Fields common to every drawn route, stroke or pointer record.
     */
    private JSONObject overlayJson(OverlayWire wire, int pane, int activeIndex, RectF clip) throws JSONException {
        JSONArray handles = new JSONArray();
        for (String handle : wire.sourceHandles) handles.put(handle);
        return new JSONObject()
                .put("wire_id", wire.id)
                .put("pane", pane)
                .put("kind", wire.kind)
                .put("side", wire.side)
                .put("source", wire.source)
                .put("source_handles", handles)
                .put("path_id", wire.pathId)
                .put("source_handle", wire.sourceHandle)
                .put("root_handle", wire.rootHandle)
                .put("circuit_id", wire.circuitId)
                .put("line_id", wire.lineId)
                .put("active_index", activeIndex)
                .put("color", wire.color)
                .put("screen_width_px", wire.screenWidth)
                .put("world_width", wire.worldWidth)
                .put("clip_bbox", rectJson(clip));
    }

    private JSONArray highlightJson(ArrayList<DrawnHighlight> values) throws JSONException {
        JSONArray result = new JSONArray();
        for (DrawnHighlight value : values) result.put(highlightValue(value));
        return result;
    }

    /**
     * Route-styled records also report the effective colour and alpha, the source batch alpha, the
     * layer width ratio and the style width; alpha is the top byte taken by unsigned shift, so
     * 0x80ffffff gives 128.
     */
    private JSONObject highlightValue(DrawnHighlight value) throws JSONException {
        JSONArray screenSegments = new JSONArray();
        JSONArray nativeIndices = new JSONArray();
        for (int index = 0; index < value.nativeIndices.length; index++) {
            int offset = index * 4;
            screenSegments.put(new JSONArray()
                    .put(value.screenSegments[offset]).put(value.screenSegments[offset + 1])
                    .put(value.screenSegments[offset + 2]).put(value.screenSegments[offset + 3]));
            nativeIndices.put(value.nativeIndices[index]);
        }
        JSONObject result = overlayJson(value.wire, value.pane, value.activeIndex, value.clip)
                .put("actual_width_px", value.width)
                .put("submitted_segment_count", value.segmentCount)
                .put("screen_segments", screenSegments)
                .put("native_segment_indices", nativeIndices);
        if (value.routeStyle) {
            result.put("effective_color", value.effectiveColor)
                    .put("effective_alpha", value.effectiveColor >>> 24)
                    .put("source_alpha", value.wire.lines.color >>> 24)
                    .put("layer_width_ratio", value.layerWidthRatio)
                    .put("style_width_px", value.styleWidth);
        }
        return result;
    }

    // Writes the drawn drawing-stroke records as a JSON array and returns their count.
    int writeDrawingStrokeEvidenceForTesting(Writer destination) throws IOException {
        // Raster evidence is merged first so strokes drawn inside tiles are included.
        collectRasterEvidence();
        destination.write('[');
        try {
            for (int index = 0; index < drawnStrokes.size(); index++) {
                if (index != 0) destination.write(',');
                destination.write(highlightValue(drawnStrokes.get(index)).toString());
            }
        } catch (JSONException failure) {
            throw new IOException(failure);
        }
        destination.write(']');
        return drawnStrokes.size();
    }

    // Projects the text and stroke records of the drawn raster tiles into the last frame, once per frame.
    private void collectRasterEvidence() {
        // Evidence is added to the frame lists once per frame, so repeated calls do not duplicate
        // records.
        if (rasterEvidenceFrame == frameSerial) return;
        rasterEvidenceFrame = frameSerial;
        for (int index = 0; index < 3; index++) {
            RasterFrame raster = rasterFrames[index];
            DwgRasterLayer.Tile tile = raster.tile;
            if (tile == null) continue;
            RectF clip = new RectF(raster.area);
            // Uses the camera saved when the tile was drawn rather than the current one, so
            // records match the frame on screen.
            double paneScale = raster.area.height() / raster.height;
            double q = paneScale / tile.target.scale;
            float tx = (float) (raster.area.centerX()
                    + (tile.target.x - raster.x) * paneScale
                    - tile.target.paneRect.centerX() * q);
            float ty = (float) (raster.area.centerY()
                    + (raster.y - tile.target.y) * paneScale
                    - tile.target.paneRect.centerY() * q);
            // Text clips from the tile are scaled by q, shifted and clipped to the pane; texts
            // entirely outside are dropped.
            for (DrawnText text : tile.texts) {
                RectF box = text.clip;
                RectF projected = new RectF(
                        (float) (box.left * q + tx), (float) (box.top * q + ty),
                        (float) (box.right * q + tx), (float) (box.bottom * q + ty));
                if (projected.intersect(clip)) {
                    drawnTexts.add(new DrawnText(index, text.text, projected));
                    drawnTextCounts[index]++;
                }
            }
            // Exact when the tile was drawn at its own camera and pane rectangle; then stroke
            // records are recomputed precisely, otherwise the tile's screen records are
            // transformed like the texts.
            boolean exact = tile.target.x == raster.x && tile.target.y == raster.y
                    && tile.target.height == raster.height
                    && tile.target.paneRect.equals(raster.area);
            if (exact) {
                // Recompute the stroke records for the tile's exact camera without drawing.
                DwgRasterLayer.Target drawTarget = new DwgRasterLayer.Target(
                        index, raster.area, raster.x, raster.y, raster.height, 0f);
                for (DrawnHighlight stroke : tile.strokes) {
                    DwgRasterLayer.wire(null, drawTarget, clip, stroke.wire, linePaint,
                            renderScratch, drawnStrokes, activeIndex);
                }
            } else for (DrawnHighlight stroke : tile.strokes) {
                RectF source = stroke.clip;
                RectF projected = new RectF(
                        (float) (source.left * q + tx), (float) (source.top * q + ty),
                        (float) (source.right * q + tx), (float) (source.bottom * q + ty));
                if (!projected.intersect(clip)) continue;
                DrawnHighlight highlight = new DrawnHighlight();
                highlight.wire = stroke.wire;
                highlight.pane = index;
                highlight.activeIndex = activeIndex;
                // Width and every segment point are scaled by q and translated; the arrays are
                // cloned so the tile's own records stay unchanged.
                highlight.width = (float) (stroke.width * q);
                highlight.clip = projected;
                highlight.segmentCount = stroke.segmentCount;
                highlight.nativeIndices = stroke.nativeIndices.clone();
                highlight.screenSegments = stroke.screenSegments.clone();
                for (int point = 0; point < highlight.screenSegments.length; point += 2) {
                    highlight.screenSegments[point] = (float) (
                            highlight.screenSegments[point] * q + tx);
                    highlight.screenSegments[point + 1] = (float) (
                            highlight.screenSegments[point + 1] * q + ty);
                }
                drawnStrokes.add(highlight);
            }
        }
    }

    /**
     * Full snapshot, including the per-text and per-stroke arrays.
     */
    JSONObject debugSnapshot() { return debugSnapshot(true); }

    /**
     * Builds the diagnostic JSON. It also turns on gesture tracing and merges raster evidence into
     * the frame lists. Panes beyond paneCount are left out of the per-pane arrays, and
     * includeBaseDetails false omits the large text and stroke arrays.
     */
    JSONObject debugSnapshot(boolean includeBaseDetails) {
        traceGestures = true;
        collectRasterEvidence();
        JSONObject output = new JSONObject();
        try {
            JSONArray rects = new JSONArray();
            JSONArray cameraValues = new JSONArray();
            JSONArray counts = new JSONArray();
            JSONArray drawnTextArray = new JSONArray();
            JSONArray basePaneStrokes = new JSONArray();
            for (int index = 0; index < paneCount(); index++) {
                RectF area = panes[index];
                Camera camera = cameras[index];
                rects.put(new JSONArray().put(area.left).put(area.top).put(area.right).put(area.bottom));
                cameraValues.put(new JSONObject()
                        .put("center_x", camera.centerX)
                        .put("center_y", camera.centerY)
                        .put("world_height", camera.worldHeight)
                        .put("scale", scale(index))
                        .put("initialized", camera.initialized));
                counts.put(drawnTextCounts[index]);
                DwgRasterLayer.Tile tile = rasterFrames[index].tile;
                basePaneStrokes.put(new JSONObject()
                        .put("pane", index)
                        .put("mode", tile == null ? "picture" : "raster")
                        .put("calls", tile == null
                                ? basePanes[index].strokeDrawCalls : tile.strokeDrawCalls));
            }
            if (includeBaseDetails) for (DrawnText drawn : drawnTexts) {
                RectF clip = drawn.clip;
                drawnTextArray.put(new JSONObject()
                        .put("pane", drawn.pane)
                        .put("source_handle", drawn.text.sourceHandle)
                        .put("root_handle", drawn.text.rootHandle)
                        .put("kind", drawn.text.kind)
                        .put("value", drawn.text.value)
                        .put("clip_bbox", new JSONArray()
                                .put(clip.left).put(clip.top).put(clip.right).put(clip.bottom)));
            }
            // Screen position of the view, so reported pane coordinates can be turned into screen
            // coordinates.
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            JSONArray triangles = new JSONArray();
            for (DrawnTriangle triangle : drawnTriangles) {
                triangles.put(overlayJson(triangle.wire, triangle.pane, triangle.activeIndex, triangle.clip)
                        .put("style", "filled-triangle")
                        .put("endpoint_handle", triangle.endpointHandle)
                        .put("line_id", triangle.lineId)
                        .put("screen_points", pointsJson(triangle.screenPoints))
                        .put("tip_screen", new JSONArray().put(triangle.tipX).put(triangle.tipY))
                        .put("tip_world", new JSONArray()
                                .put(triangle.wire.pointerPoints[2]).put(triangle.wire.pointerPoints[3])));
            }
            JSONArray actualMarkers = new JSONArray();
            for (DrawnResultMarker drawn : drawnResultMarkers) {
                ResultMarker marker = drawn.marker;
                actualMarkers.put(new JSONObject()
                        .put("source_handle", marker.sourceHandle)
                        .put("native_marker_index", marker.nativeIndex)
                        .put("position", new JSONArray().put(marker.x).put(marker.y).put(marker.z))
                        .put("diameter", marker.diameter)
                        .put("status", marker.status)
                        .put("color", marker.color)
                        .put("line_id", marker.lineId)
                        .put("circuit_id", marker.circuitId)
                        .put("task_id", marker.taskId)
                        .put("result_task_id", marker.resultTaskId)
                        .put("step_index", marker.stepIndex)
                        .put("original_step_index", marker.originalStepIndex)
                        .put("event_id", marker.eventId)
                        .put("sequence", marker.sequence)
                        .put("side", marker.side)
                        .put("pane", drawn.pane)
                        .put("scene_id", drawn.scene)
                        .put("active_index", drawn.activeIndex)
                        .put("style", "filled-circle")
                        .put("screen_center", new JSONArray().put(drawn.centerX).put(drawn.centerY))
                        .put("projected_radius_px", drawn.projectedRadius)
                        .put("actual_radius_px", drawn.radius)
                        .put("minimum_radius_px", drawn.minimumRadius)
                        .put("clip_bbox", rectJson(drawn.clip))
                        .put("drawing_area", rectJson(drawn.drawingArea))
                        .put("camera", new JSONObject()
                                .put("center_x", drawn.cameraX)
                                .put("center_y", drawn.cameraY)
                                .put("world_height", drawn.cameraHeight)
                                .put("scale", drawn.scale)));
            }
            JSONArray markers = new JSONArray();
            JSONArray drawnMarkers = new JSONArray();
            JSONArray drawnQueryTriangles = new JSONArray();
            JSONObject searchDebug = new JSONObject()
                    .put("active", searchResult != null)
                    .put("epoch", searchEpoch)
                    .put("error", searchError)
                    .put("stable_highlight", false)
                    .put("marker_style", "flag");
            if (searchResult != null) {
                JSONArray panes = new JSONArray();
                for (int pane = 0; pane < searchResult.paneCount; pane++) {
                    Bounds focusBounds = searchResult.focus[pane];
                    panes.put(new JSONObject().put("title", searchResult.titles[pane])
                            .put("focus_bounds", new JSONArray()
                                    .put(focusBounds.minX).put(focusBounds.minY)
                                    .put(focusBounds.maxX).put(focusBounds.maxY)));
                }
                searchDebug.put("result_id", searchResult.id)
                        .put("kind", searchResult.kind)
                        .put("label", searchResult.label)
                        .put("scene_id", searchResult.scene)
                        .put("source", searchResult.source)
                        .put("source_sha256", searchResult.sourceSha)
                        .put("pane_count", searchResult.paneCount)
                        .put("panes", panes)
                        .put("path_available", searchResult.pathAvailable)
                        .put("message", searchResult.message)
                        .put("path_highlight_enabled", searchResult.pathHighlightEnabled)
                        .put("bulk", searchResult.bulk)
                        .put("result_count", searchResult.resultCount)
                        .put("query", searchResult.markedQuery)
                        .put("bulk_kind", searchResult.bulkKind)
                        .put("focus_result_id", searchResult.focusId)
                        .put("focus_in_bulk", searchResult.focusInBulk)
                        .put("wire_count", searchResult.wires.size())
                        .put("marker_count", searchResult.markers.size());
                for (SearchMarker marker : searchResult.markers) {
                    markers.put(new JSONObject().put("id", marker.id)
                            .put("kind", marker.kind).put("handle", marker.handle).put("label", marker.label)
                            .put("position", new JSONArray().put(marker.x).put(marker.y).put(marker.z)));
                }
            }
            for (DrawnSearchMarker marker : drawnSearchMarkers) {
                drawnMarkers.put(new JSONObject()
                        .put("id", marker.marker.id)
                        .put("kind", marker.marker.kind)
                        .put("handle", marker.marker.handle)
                        .put("label", marker.marker.label)
                        .put("pane", marker.pane)
                        .put("position", new JSONArray()
                                .put(marker.marker.x).put(marker.marker.y).put(marker.marker.z))
                        .put("screen_center", new JSONArray()
                                .put(marker.flagBounds.centerX()).put(marker.flagBounds.centerY()))
                        .put("screen_anchor", new JSONArray().put(marker.x).put(marker.y))
                        .put("flag_polygon", pointsJson(marker.flagPoints))
                        .put("flag_bbox", rectJson(marker.flagBounds))
                        .put("screen_bbox", rectJson(marker.bounds))
                        .put("pole_screen", pointsJson(marker.polePoints))
                        .put("pole_width_px", marker.poleWidth)
                        .put("color", marker.color)
                        .put("shape", "flag")
                        .put("style", marker.style)
                        .put("size_scale", marker.sizeScale)
                        .put("outline_width_px", marker.outlineWidth)
                        .put("glow_radius_px", marker.glowRadius)
                        .put("glow_layer_count", marker.glowLayerCount)
                        .put("glow_render_mode", marker.glowLayerCount == 0
                                ? "none" : "native-canvas-alpha-strokes")
                        .put("glow_layers", searchFlagGlowLayers(marker))
                        .put("symbol_lines", pointsJson(marker.symbolLines))
                        .put("symbol_circle", new JSONArray(marker.symbolCircle))
                        .put("clip_bbox", rectJson(marker.clip)));
            }
            for (DrawnTriangle triangle : drawnSearchTriangles) {
                drawnQueryTriangles.put(overlayJson(triangle.wire, triangle.pane, -1, triangle.clip)
                        .put("style", "filled-triangle")
                        .put("endpoint_handle", triangle.endpointHandle)
                        .put("screen_points", pointsJson(triangle.screenPoints))
                        .put("tip_screen", new JSONArray().put(triangle.tipX).put(triangle.tipY)));
            }
            output.put("pane_count", paneCount())
                    .put("search_result", searchDebug)
                    .put("search_markers", markers)
                    .put("highlight_style", new JSONObject()
                            .put("width_dp", highlightStyle.widthDp)
                            .put("transparency_percent", highlightStyle.transparencyPercent)
                            .put("density", density)
                            .put("color_rgb", highlightStyle.colorRgb)
                            .put("width_px", highlightStyle.widthPx(density))
                            .put("alpha_factor", highlightStyle.opacityFactor())
                            .put("physical_screen_width", true))
                    .put("drawn_search_markers", drawnMarkers)
                    .put("drawn_search_highlights", highlightJson(drawnSearchHighlights))
                    .put("drawn_search_triangles", drawnQueryTriangles)
                    .put("viewer_mode", viewerMode)
                    .put("paneRects", rects)
                    .put("cameras", cameraValues)
                    .put("active_pane", activePane)
                    .put("left_handle", leftHandle)
                    .put("right_handle", rightHandle)
                    .put("active_index", activeIndex)
                    .put("drawn_text_counts", counts)
                    .put("base_arrays_included", includeBaseDetails)
                    .put("drawn_texts_record_count", drawnTexts.size())
                    .put("drawn_drawing_strokes_record_count", drawnStrokes.size())
                    .put("prepared_scene_counts", preparedCounts(rasterScene))
                    .put("frame_serial", frameSerial)
                    .put("drawn_at_uptime_ms", drawnAt)
                    .put("blink_enabled", shouldAnimate())
                    .put("blink_phase", drawnBlinkPhase)
                    .put("blink_phase_id", drawnPhaseId)
                    .put("blink_phase_started_uptime_ms", drawnPhaseStarted)
                    .put("next_transition_uptime_ms", drawnNextTransition)
                    .put("blink_next_transition_uptime_ms", drawnNextTransition)
                    .put("blink_period_ms", blinkPeriod)
                    .put("drawn_highlights", highlightJson(drawnHighlights))
                    .put("base_record_count", baseRecordCount)
                    .put("base_replay_count", baseReplayCount)
                    .put("base_stroke_draw_calls", basePaneStrokes)
                    .put("last_draw_duration_ns", lastDrawDurationNs)
                    .put("base_render_mode", rasterFrames[0].tile == null
                            ? "initial-vector-picture" : "bitmap-affine-background-refine")
                    .put("base_raster_exact", rasterSettledForTesting())
                    .put("raster_record_count", rasterRecordCount)
                    .put("raster_replay_count", rasterReplayCount)
                    .put("raster_busy", rasterBusy)
                    .put("raster_pending", rasterPending)
                    .put("raster_failure_count", rasterFailureCount)
                    .put("raster_worker_duration_ns", rasterWorkerDurationNs)
                    .put("raster_vector_fallback", rasterFallback)
                    .put("drawn_triangles", triangles)
                    .put("drawn_result_markers", actualMarkers)
                    .put("result_marker_count", resultMarkers.size())
                    .put("suppressed_result_marker_count", suppressedResultMarkerCount)
                    .put("visibility_task_id", resultMarkerVisibilityTaskId)
                    .put("screenLocation", new JSONArray().put(origin[0]).put(origin[1]))
                    .put("gesture_debug", new JSONObject()
                            .put("min_scaling_span", platformMinSpan)
                            .put("span_slop", platformSpanSlop)
                            .put("density", density)
                            .put("on_scale_begin_count", scaleBeginCount)
                            .put("on_scale_count", scaleCount)
                            .put("events", new JSONArray(gestureTrace)));
            if (includeBaseDetails) output.put("drawn_texts", drawnTextArray)
                    .put("drawn_drawing_strokes", highlightJson(drawnStrokes));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        return output;
    }
}
