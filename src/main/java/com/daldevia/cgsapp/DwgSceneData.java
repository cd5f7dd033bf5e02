/*
 * Parses a drawing-server JSON response in one streaming pass, checking its shape as it goes and
 * optionally feeding scene geometry into a ThreeViewportCanvas.SceneBuilder. The public read and
 * inspect entry points both go through parse, which runs a Parser over the top-level object and
 * routes an object-valued "data" field through the scene-aware data method. Parser keeps presence
 * flags and running counts that data, segments and stroke update and that finish and the
 * post-object checks read, so the counts reflect exactly what was streamed. The data object is
 * returned with a derived scene_array_counts that hasScene and matchesPreparedCounts later compare
 * against a PreparedScene.
 */
package com.daldevia.cgsapp;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; all parsing state lives in a per-call Parser instance.
 */
final class DwgSceneData {
    /**
     * Generic values nested deeper than this are rejected by Parser.value; the top-level envelope
     * and data objects are read outside that depth count.
     */
    private static final int MAX_RESPONSE_DEPTH = 64;

    /**
     * Pairs the parsed envelope with the scene built from it, which is null when parsing ran
     * without preparation or the data carried no segments array.
     */
    static final class Response {
        final JSONObject answer;
        final ThreeViewportCanvas.PreparedScene prepared;

        Response(JSONObject answer, ThreeViewportCanvas.PreparedScene prepared) {
            this.answer = answer;
            this.prepared = prepared;
        }
    }

    /**
     * Builds geometry while parsing; a null string is rejected before any reader is created.
     */
    static Response read(String response) throws Exception {
        if (response == null) throw new IOException("图纸响应为空。");
        return read(new StringReader(response));
    }

    static Response read(Reader source) throws Exception {
        return parse(source, true);
    }

    /**
     * Runs the same validation and counting as read but passes prepare=false, so no SceneBuilder
     * is ever created and the returned prepared scene is always null.
     */
    static Response inspect(String response) throws Exception {
        if (response == null) throw new IOException("图纸响应为空。");
        return inspect(new StringReader(response));
    }

    static Response inspect(Reader source) throws Exception {
        return parse(source, false);
    }

    /**
     * Extra content after the top-level object is an error, and the reader is closed whether
     * parsing succeeds or throws; finish runs only after the document was fully accepted.
     */
    private static Response parse(Reader source, boolean prepare) throws Exception {
        if (source == null) throw new IOException("图纸响应为空。");
        JsonReader reader = new JsonReader(source);
        Parser parser = new Parser(reader, prepare);
        JSONObject answer;
        try {
            answer = parser.envelope();
            // Catches input such as two concatenated objects, which would otherwise parse silently
            // as just the first.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("图纸响应包含多余内容。");
        } finally {
            reader.close();
        }
        // A response with no object-valued "data" gives optJSONObject null, which finish passes on
        // as the metadata for the scene id.
        return new Response(
                answer,
                parser.finish(answer.optJSONObject("data")));
    }

    /**
     * True only when the data holds the derived counts for all four arrays plus a bounds array;
     * counts are attached only when the full arrays passed validation or when the response
     * supplied its own scene_array_counts.
     */
    static boolean hasScene(JSONObject data) {
        JSONObject counts = data == null ? null : data.optJSONObject("scene_array_counts");
        return counts != null
                && counts.has("segments")
                && counts.has("segment_colors")
                && counts.has("texts")
                && counts.has("drawing_strokes")
                && data.optJSONArray("bounds") != null;
    }

    /**
     * Requires the scene id computed from the data to equal the prepared scene's id in addition to
     * the per-array counts agreeing.
     */
    static boolean matchesPrepared(JSONObject data,
                                   ThreeViewportCanvas.PreparedScene prepared) {
        return data != null
                && prepared != null
                && ThreeViewportCanvas.sceneId(data).equals(prepared.id)
                && matchesPreparedCounts(data, prepared);
    }

    /**
     * Compares the counts recorded while parsing with those reported by the prepared scene.
     */
    static boolean matchesPreparedCounts(JSONObject data,
                                         ThreeViewportCanvas.PreparedScene prepared) {
        if (!hasScene(data) || prepared == null) return false;
        JSONObject expected = data.optJSONObject("scene_array_counts");
        JSONObject actual = ThreeViewportCanvas.preparedCounts(prepared);
        // The fallbacks -1 and -2 differ, so a key missing from either side can never compare
        // equal by accident.
        for (String key : new String[]{"segments", "drawing_strokes", "stroke_segments"}) {
            if (!expected.has(key) || expected.optLong(key, -1L) != actual.optLong(key, -2L)) {
                return false;
            }
        }
        // Texts may be dropped while rendering, so the rendered count only has to lie between zero
        // and the source count, e.g. 10 source texts with 7 rendered passes while 11 rendered
        // fails.
        long sourceTexts = actual.optLong("source_texts", -1L);
        long renderedTexts = actual.optLong("texts", -1L);
        // Colors are checked against the prepared segment count because parsing already required
        // one color per segment.
        return expected.optLong("texts", -2L) == sourceTexts
                && renderedTexts >= 0L
                && renderedTexts <= sourceTexts
                && expected.optLong("segment_colors", -1L)
                == actual.optLong("segments", -2L);
    }

    /**
     * Grows by half the current size with a floor of 64, e.g. 64 becomes 96 and 96 becomes 144;
     * the long arithmetic keeps the sum from overflowing before the limit check.
     */
    private static int grow(int current) {
        long next = Math.max(64L, (long) current + Math.max(1, current / 2));
        if (next > Integer.MAX_VALUE - 8L) {
            throw new IllegalArgumentException("图纸坐标缓冲区超过可处理范围。");
        }
        return (int) next;
    }

    /**
     * A text entry needs a string "text" and three coordinate arrays of at least two finite
     * numbers; entries that getDouble cannot read as numbers raise from getDouble itself.
     */
    private static void validateText(JSONObject text) throws Exception {
        if (!(text.opt("text") instanceof String)) {
            throw new IOException("图纸文字内容缺失。");
        }
        for (String key : new String[]{"position", "basis_x", "basis_y"}) {
            JSONArray array = text.optJSONArray(key);
            if (array == null || array.length() < 2) {
                throw new IOException("图纸文字定位数据缺失。");
            }
            for (int index = 0; index < array.length(); index++) {
                if (!Double.isFinite(array.getDouble(index))) {
                    throw new IOException("图纸文字定位数据无效。");
                }
            }
        }
    }

    /**
     * Growable coordinate buffer that refuses NaN and infinities so nothing non-finite reaches the
     * builder.
     */
    static final class Doubles {
        double[] values = new double[64];
        int size;

        void add(double value) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("图纸坐标不是有限数值。");
            }
            if (size == values.length) values = Arrays.copyOf(values, grow(size));
            values[size++] = value;
        }

        /**
         * One-shot: returns the backing array itself when it is exactly full, otherwise a copy
         * trimmed to size, and drops its own reference, so the buffer must not be used after take.
         */
        double[] take() {
            double[] buffer = size == values.length ? values : Arrays.copyOf(values, size);
            values = null;
            return buffer;
        }
    }

    /**
     * Growable int buffer using the same growth rule as Doubles but with no range check on values.
     */
    static final class Ints {
        int[] values = new int[64];
        int size;

        void add(int value) {
            if (size == values.length) values = Arrays.copyOf(values, grow(size));
            values[size++] = value;
        }
    }

    /**
     * Holds the reader and all counters for one parse; an instance must not be reused for a second
     * document.
     */
    private static final class Parser {
        final JsonReader reader;
        final boolean prepare;
        /**
         * Created lazily by builder() and only when prepare is true, so it stays null during
         * inspection.
         */
        ThreeViewportCanvas.SceneBuilder builder;
        /**
         * Presence flags record that a key appeared even with an empty array, which the
         * completeness check in data depends on.
         */
        boolean segmentsPresent;
        boolean colorsPresent;
        boolean textsPresent;
        boolean strokesPresent;
        int segments;
        int colors;
        int texts;
        int strokes;
        /**
         * Total segments across all strokes, kept as a long because it sums over every stroke.
         */
        long strokeSegments;

        Parser(JsonReader reader, boolean prepare) {
            this.reader = reader;
            this.prepare = prepare;
        }

        ThreeViewportCanvas.SceneBuilder builder() {
            if (builder == null && prepare) {
                builder = new ThreeViewportCanvas.SceneBuilder();
            }
            return builder;
        }

        /**
         * Reads the outer object, rejecting any repeated key; only a "data" value that is an
         * object goes through data, any other type is stored as a generic value.
         */
        JSONObject envelope() throws Exception {
            JSONObject answer = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (answer.has(key)) throw new IOException("图纸响应包含重复字段。");
                Object value = "data".equals(key)
                        && reader.peek() == JsonToken.BEGIN_OBJECT
                        ? data() : value(0);
                answer.put(key, value);
            }
            reader.endObject();
            return answer;
        }

        /**
         * Streams the scene arrays straight into counters and the builder instead of keeping them
         * as JSON, and returns every other key as metadata.
         */
        JSONObject data() throws Exception {
            JSONObject metadata = new JSONObject();
            HashSet<String> keys = new HashSet<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // HashSet.add returns false for a second occurrence, which catches duplicates even
                // for the streamed keys that never reach metadata.
                if (!keys.add(key)) {
                    throw new IOException("图纸场景包含重复字段。");
                }
                switch (key) {
                    case "segments":
                        segmentsPresent = true;
                        segments(null, true);
                        break;
                    case "segment_colors":
                        colorsPresent = true;
                        reader.beginArray();
                        while (reader.hasNext()) {
                            if (reader.peek() != JsonToken.NUMBER) {
                                throw new IOException("图纸颜色数据无效。");
                            }
                            // nextLong fails on fractional numbers; the range check then rejects
                            // values outside int, e.g. 4294967296.
                            long color = reader.nextLong();
                            if (color < Integer.MIN_VALUE || color > Integer.MAX_VALUE) {
                                throw new IOException("图纸颜色超出范围。");
                            }
                            colors++;
                            if (prepare) builder().color((int) color);
                        }
                        reader.endArray();
                        break;
                    case "texts":
                        textsPresent = true;
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Each text is materialized with value so validateText can inspect it
                            // as a whole before it is counted or passed to the builder.
                            Object text = value(0);
                            if (!(text instanceof JSONObject)) {
                                throw new IOException("图纸文字数据无效。");
                            }
                            JSONObject entry = (JSONObject) text;
                            validateText(entry);
                            texts++;
                            if (prepare) builder().text(entry);
                        }
                        reader.endArray();
                        break;
                    case "drawing_strokes":
                        strokesPresent = true;
                        reader.beginArray();
                        while (reader.hasNext()) {
                            stroke();
                            strokes++;
                        }
                        reader.endArray();
                        break;
                    // Scene fields may arrive in any order, so metadata such as bounds and
                    // identity can only be checked once the object is closed.
                    default:
                        metadata.put(key, value(0));
                        break;
                }
            }
            reader.endObject();
            // The arrays are all-or-nothing: a response with none of them is accepted as metadata
            // only, but any one requires all four and one color per segment.
            if (segmentsPresent || colorsPresent || textsPresent || strokesPresent) {
                if (!segmentsPresent || !colorsPresent || !textsPresent || !strokesPresent
                        || segments != colors) {
                    throw new IOException("完整图纸数组缺失或线框颜色数量不一致。");
                }
                // A missing geometry_included counts as true; only an explicit false conflicts
                // with full arrays being present.
                if (!metadata.optBoolean("geometry_included", true)) {
                    throw new IOException("图纸增量响应包含未声明的完整几何。");
                }
                JSONArray bounds = metadata.optJSONArray("bounds");
                if (bounds == null || bounds.length() != 4) {
                    throw new IOException("完整图纸范围缺失。");
                }
                for (int index = 0; index < 4; index++) {
                    if (!Double.isFinite(bounds.getDouble(index))) {
                        throw new IOException("图纸范围无效。");
                    }
                }
                // The source hash must be exactly 64 lowercase hexadecimal characters; uppercase
                // digits fail the match.
                if (metadata.optString("scene_id").isEmpty()
                        || !metadata.optString("source_sha256").matches("[0-9a-f]{64}")) {
                    throw new IOException("完整图纸来源身份缺失。");
                }
                // Counts gathered during streaming replace any scene_array_counts the response
                // carried, so later comparisons use what was actually parsed.
                metadata.put("scene_array_counts", new JSONObject()
                        .put("segments", segments)
                        .put("segment_colors", colors)
                        .put("texts", texts)
                        .put("drawing_strokes", strokes)
                        .put("stroke_segments", strokeSegments));
            }
            return metadata;
        }

        /**
         * Reads an array of four-number segments; stream=true counts top-level scene segments and
         * feeds the builder, stream=false counts stroke segments and appends them to coordinates
         * when a buffer was given.
         */
        void segments(Doubles coordinates, boolean stream) throws Exception {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginArray();
                double x1 = coordinate();
                double y1 = coordinate();
                double x2 = coordinate();
                double y2 = coordinate();
                // A short segment fails earlier because coordinate peeks END_ARRAY instead of a
                // number; this catches a fifth element.
                if (reader.hasNext()) throw new IOException("图纸线段坐标数量无效。");
                reader.endArray();
                if (stream) {
                    segments++;
                    if (prepare) builder().segment(x1, y1, x2, y2);
                } else {
                    strokeSegments++;
                    if (coordinates != null) {
                        coordinates.add(x1);
                        coordinates.add(y1);
                        coordinates.add(x2);
                        coordinates.add(y2);
                    }
                }
            }
            reader.endArray();
        }

        /**
         * Requires a JSON number token, so numeric strings such as "1.5" are rejected rather than
         * converted.
         */
        double coordinate() throws Exception {
            if (reader.peek() != JsonToken.NUMBER) {
                throw new IOException("图纸线段坐标类型无效。");
            }
            double value = reader.nextDouble();
            if (!Double.isFinite(value)) {
                throw new IOException("图纸线段包含无效坐标。");
            }
            return value;
        }

        /**
         * Reads one stroke object: its segments become flat coordinates, points and bounds are
         * skipped without being stored, and the remaining keys become stroke metadata for the
         * builder.
         */
        void stroke() throws Exception {
            JSONObject metadata = new JSONObject();
            // No buffer is allocated when only inspecting; segments then still counts stroke
            // segments but stores nothing.
            Doubles strokeCoordinates = prepare ? new Doubles() : null;
            boolean strokeSegmentsPresent = false;
            HashSet<String> strokeKeys = new HashSet<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (!strokeKeys.add(key)) {
                    throw new IOException("图纸描边包含重复字段。");
                }
                if ("segments".equals(key)) {
                    strokeSegmentsPresent = true;
                    segments(strokeCoordinates, false);
                } else if ("points".equals(key) || "bounds".equals(key)) {
                    reader.skipValue();
                } else {
                    metadata.put(key, value(0));
                }
            }
            reader.endObject();
            if (!strokeSegmentsPresent) throw new IOException("图纸描边坐标缺失。");
            // Absent widths take defaults that pass (world 0, screen 1), so only present values
            // are tested: world_width must be finite and screen_width_px finite and positive, and
            // a kind of "pointer" is refused.
            if (!Double.isFinite(metadata.optDouble("world_width", 0d))
                    || !Double.isFinite(metadata.optDouble("screen_width_px", 1d))
                    || metadata.optDouble("screen_width_px", 1d) <= 0d
                    || "pointer".equals(metadata.optString("kind"))) {
                throw new IOException("图纸基础描边显示数据无效。");
            }
            // Reached only after all checks pass, so the builder never receives a partly validated
            // stroke.
            if (prepare) builder().stroke(metadata, strokeCoordinates.take());
        }

        /**
         * Returns null during inspection or when the data had no segments key; by then data has
         * already required all four arrays whenever segments appeared.
         */
        ThreeViewportCanvas.PreparedScene finish(JSONObject metadata) {
            return prepare && segmentsPresent
                    ? builder().finish(ThreeViewportCanvas.sceneId(metadata))
                    : null;
        }

        /**
         * Converts any JSON value into org.json form, increasing depth for each nested container,
         * e.g. a depth of 65 throws.
         */
        Object value(int depth) throws Exception {
            if (depth > MAX_RESPONSE_DEPTH) {
                throw new IOException("图纸响应嵌套过深。");
            }
            switch (reader.peek()) {
                case BEGIN_OBJECT:
                    JSONObject object = new JSONObject();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (object.has(key)) {
                            throw new IOException("图纸数据包含重复字段。");
                        }
                        object.put(key, value(depth + 1));
                    }
                    reader.endObject();
                    return object;
                case BEGIN_ARRAY:
                    JSONArray array = new JSONArray();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        array.put(value(depth + 1));
                    }
                    reader.endArray();
                    return array;
                case STRING:
                    return reader.nextString();
                case NUMBER:
                    // Numbers are read as raw text so integers can stay exact as Long instead of
                    // passing through double.
                    String raw = reader.nextString();
                    // "42" becomes Long 42, while "1.5" or "1e3" becomes a double; an integer too
                    // large for long, such as 9223372036854775808, fails parseLong and falls
                    // through to the double path.
                    if (raw.indexOf('.') < 0 && raw.indexOf('e') < 0 && raw.indexOf('E') < 0) {
                        try {
                            return Long.parseLong(raw);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // Double.parseDouble turns an out-of-range literal like 1e400 into Infinity,
                    // which the finite check then rejects.
                    double value = Double.parseDouble(raw);
                    if (!Double.isFinite(value)) {
                        throw new IOException("图纸响应包含无效数值。");
                    }
                    return value;
                case BOOLEAN:
                    return reader.nextBoolean();
                // JSONObject.NULL stands in for JSON null so the value can be stored in a
                // JSONObject or JSONArray.
                case NULL:
                    reader.nextNull();
                    return JSONObject.NULL;
                default:
                    throw new IOException("图纸响应格式无效。");
            }
        }
    }
}
