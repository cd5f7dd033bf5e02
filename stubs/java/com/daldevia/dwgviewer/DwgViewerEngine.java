package com.daldevia.dwgviewer;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native dwg_viewer engine, which this project does not have: the JNI library
 * built from stubs/native/dwg_viewer.c hands every NativeBridge call to this class. Drawings are
 * read by stubs/node/read-drawing.mjs; texts are searched here; the licence side always answers
 * unpaid and no request, setting or date changes that.
 */
public final class DwgViewerEngine {
    private static final String READER = "stubs/node/read-drawing.mjs";
    private static final String[] LABEL_KINDS = {"wire", "baseline", "circuit", "sheath", "clip"};
    private static final String[] LABEL_NAMES = {"线号", "基线号", "回路号", "护套号", "卡点"};
    private static final Map<String, Drawing> DRAWINGS = new LinkedHashMap<String, Drawing>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Drawing> eldest) { return size() > 4; }
    };
    private static long generation = 1;

    private DwgViewerEngine() {
    }

    private static final class Drawing {
        final String source, sha256, sceneId;
        final JSONArray texts;
        final JSONArray bounds;
        Drawing(String source, String sha256, JSONArray texts, JSONArray bounds) {
            this.source = source; this.sha256 = sha256; this.sceneId = "drawing:" + sha256;
            this.texts = texts; this.bounds = bounds;
        }
    }

    /** One search result and the places (text indices) where it stands. */
    private static final class Result {
        final String id, kind, label, text;
        final List<Integer> places = new ArrayList<>();
        Result(String id, String kind, String label, String text) {
            this.id = id; this.kind = kind; this.label = label; this.text = text;
        }
    }

    public static synchronized String call(String requestJson) {
        try {
            return answered(requestJson);
        } catch (Exception error) {
            return failure(error);
        }
    }

    /** Element 0 is the acknowledgement; element 1, when not null, is written to the descriptor. */
    public static synchronized Object[] callToFileDescriptor(String requestJson) {
        try {
            return new Object[] {"{\"ok\":true}", answered(requestJson).getBytes(StandardCharsets.UTF_8)};
        } catch (Exception error) {
            return new Object[] {failure(error), null};
        }
    }

    private static String answered(String requestJson) throws Exception {
        return new JSONObject().put("ok", true).put("data", answer(new JSONObject(requestJson))).toString();
    }

    private static String failure(Exception error) {
        String message = error.getMessage() == null ? "图纸引擎未完成请求。" : error.getMessage();
        try {
            return new JSONObject().put("ok", false).put("error", message).toString();
        } catch (Exception ignored) {
            return "{\"ok\":false}";
        }
    }

    private static JSONObject answer(JSONObject request) throws Exception {
        String op = request.optString("op");
        switch (op) {
            case "open_drawing": return open(request.getString("path"));
            case "search_list": return list(request);
            case "search_mark_all": return markAll(request);
            case "search_select": return select(request);
            case "auth_qr": return qr();
            case "auth_begin_refresh": generation++; return status().put("license_id", "");
            default:
                if (op.startsWith("auth_")) return status();
                throw new IllegalArgumentException("图纸引擎不支持此请求。");
        }
    }

    private static JSONObject open(String path) throws Exception {
        File file = new File(path);
        if (!file.isFile()) throw new IllegalArgumentException("图纸文件不存在，请重新打开图纸。");
        String sha256 = sha256(file);
        Process process = new ProcessBuilder("node", new File(READER).getAbsolutePath(), file.getAbsolutePath()).start();
        byte[] error;
        byte[] output;
        try (InputStream errors = process.getErrorStream()) {
            ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
            Thread drain = new Thread(() -> copy(errors, errorBytes));
            drain.start();
            output = process.getInputStream().readAllBytes();
            drain.join();
            error = errorBytes.toByteArray();
        }
        if (process.waitFor() != 0) {
            String message = new String(error, StandardCharsets.UTF_8).trim();
            throw new IllegalArgumentException(message.isEmpty() ? "图纸无法读取。" : message);
        }
        JSONObject data = new JSONObject(new String(output, StandardCharsets.UTF_8));
        Drawing drawing = new Drawing(path, sha256, data.getJSONArray("texts"), data.getJSONArray("bounds"));
        DRAWINGS.put(drawing.sceneId, drawing);
        return data.put("source", path).put("source_sha256", sha256).put("scene_id", drawing.sceneId)
                .put("geometry_included", true);
    }

    /** A drawing that is not kept is read again when its file still has the expected hash. */
    private static Drawing drawing(JSONObject request) throws Exception {
        String source = request.optString("source"), sceneId = request.optString("scene_id");
        String expected = request.optString("expected_source_sha256");
        Drawing drawing = DRAWINGS.get(sceneId);
        if (drawing == null && new File(source).isFile() && sceneId.equals("drawing:" + expected)
                && expected.equals(sha256(new File(source)))) {
            open(source);
            drawing = DRAWINGS.get(sceneId);
        }
        if (drawing == null || !drawing.source.equals(source) || !drawing.sha256.equals(expected)) {
            throw new IllegalArgumentException("图纸查询已失效，请重新打开图纸。");
        }
        return drawing;
    }

    private static JSONObject identity(Drawing drawing) throws Exception {
        return new JSONObject().put("source", drawing.source).put("scene_id", drawing.sceneId)
                .put("source_sha256", drawing.sha256);
    }

    /** Keywords split on white space, commas and semicolons; a text matching any one is found. */
    private static List<Result> results(Drawing drawing, String kind, String query) {
        List<String> keywords = new ArrayList<>();
        for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,，;；]+")) if (!word.isEmpty()) keywords.add(word);
        int labelKind = -1;
        for (int index = 0; index < LABEL_KINDS.length; index++) if (LABEL_KINDS[index].equals(kind)) labelKind = index;
        if (labelKind < 0 && !"annotation".equals(kind)) throw new IllegalArgumentException("查找类别无效。");
        Map<String, Result> found = new LinkedHashMap<>();
        for (int index = 0; index < drawing.texts.length(); index++) {
            JSONObject text = drawing.texts.optJSONObject(index);
            String value = text.optString("text");
            boolean matches = keywords.isEmpty();
            for (String word : keywords) matches |= value.toLowerCase(Locale.ROOT).contains(word);
            if (!matches) continue;
            String label = value.trim().split("\n")[0].trim();
            if (labelKind < 0) {
                Result result = new Result("annotation:" + index, text.optString("kind", "text"), label, value);
                result.places.add(index);
                found.put(result.id, result);
                continue;
            }
            String layer = text.optString("layer");
            if (!layer.equalsIgnoreCase(kind) && !layer.equalsIgnoreCase(LABEL_NAMES[labelKind])) continue;
            Result result = found.get(label);
            if (result == null) found.put(label, result = new Result(kind + ":" + label, kind, label, value));
            result.places.add(index);
        }
        return new ArrayList<>(found.values());
    }

    private static JSONObject row(Result result) throws Exception {
        String subtitle = result.places.size() > 1 ? result.places.size() + " 处" : "";
        return new JSONObject().put("id", result.id).put("kind", result.kind).put("label", result.label)
                .put("subtitle", subtitle).put("text", result.text).put("wire_count", 0);
    }

    private static JSONObject list(JSONObject request) throws Exception {
        Drawing drawing = drawing(request);
        String kind = request.optString("kind"), query = request.optString("query");
        List<Result> all = results(drawing, kind, query);
        int offset = Math.max(0, request.optInt("offset")), limit = Math.max(0, request.optInt("limit", 40));
        JSONArray rows = new JSONArray();
        for (int index = offset; index < Math.min(all.size(), offset + limit); index++) rows.put(row(all.get(index)));
        return identity(drawing).put("kind", kind).put("query", query).put("total", all.size()).put("results", rows);
    }

    /** Markers for the places of the results, and one pane framing them all. */
    private static JSONObject shown(Drawing drawing, JSONObject answer, List<Result> results, String title) throws Exception {
        JSONArray markers = new JSONArray();
        double[] box = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (Result result : results) {
            for (int place : result.places) {
                JSONObject text = drawing.texts.getJSONObject(place);
                JSONArray position = text.getJSONArray("position"), up = text.getJSONArray("basis_y");
                double x = position.getDouble(0), y = position.getDouble(1);
                double reach = Math.max(Math.hypot(up.getDouble(0), up.getDouble(1)) * 4, 1e-3);
                box[0] = Math.min(box[0], x - reach); box[1] = Math.min(box[1], y - reach);
                box[2] = Math.max(box[2], x + reach); box[3] = Math.max(box[3], y + reach);
                String handle = text.optString("source_handle");
                markers.put(new JSONObject().put("id", result.id + "@" + place).put("kind", result.kind)
                        .put("label", result.label).put("handle", handle.isEmpty() ? "text-" + place : handle)
                        .put("position", new JSONArray().put(x).put(y).put(0)));
            }
        }
        JSONArray bounds = markers.length() == 0 ? drawing.bounds : new JSONArray().put(box[0]).put(box[1]).put(box[2]).put(box[3]);
        return answer.put("pane_count", 1).put("panes", new JSONArray().put(new JSONObject()
                        .put("title", title).put("focus_bounds", bounds)))
                .put("highlight_wires", new JSONArray()).put("path_available", false).put("search_markers", markers);
    }

    private static JSONObject markAll(JSONObject request) throws Exception {
        Drawing drawing = drawing(request);
        String kind = request.optString("kind"), query = request.optString("query");
        List<Result> all = results(drawing, kind, query);
        JSONArray ids = new JSONArray();
        for (Result result : all) ids.put(result.id);
        JSONObject answer = identity(drawing).put("bulk", true).put("selection_mode", "all_matches")
                .put("result_id", "all:" + kind + ":" + query).put("kind", kind).put("label", "全部匹配 · " + query)
                .put("query", query).put("result_count", all.size()).put("result_ids", ids);
        return shown(drawing, answer, all, "全部匹配");
    }

    private static JSONObject select(JSONObject request) throws Exception {
        Drawing drawing = drawing(request);
        String id = request.optString("result_id");
        String kind = id.contains(":") ? id.substring(0, id.indexOf(':')) : "";
        for (Result result : results(drawing, kind, "")) {
            if (!result.id.equals(id)) continue;
            JSONObject answer = identity(drawing).put("result_id", id).put("kind", result.kind)
                    .put("label", result.label).put("text", result.text).put("wire_count", 0);
            return shown(drawing, answer, List.of(result), result.label);
        }
        throw new IllegalArgumentException("查询对象已失效，请重新查找。");
    }

    private static JSONObject status() throws Exception {
        return new JSONObject().put("permitted", false).put("valid", false).put("product", "DWG_Viewer")
                .put("source", "none").put("machine", machine()).put("generation", generation);
    }

    private static String machine() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("DWG_Viewer|" + System.getProperty("user.name")
                + "|" + System.getProperty("user.home")).getBytes(StandardCharsets.UTF_8));
        return hex(digest).substring(0, 32);
    }

    private static JSONObject qr() throws Exception {
        String url = "https://auth-portal.example/auth#/pay?product=DWG_Viewer&machine=" + machine();
        ByteMatrix matrix = Encoder.encode(url, ErrorCorrectionLevel.M).getMatrix();
        JSONArray rows = new JSONArray();
        for (int y = 0; y < matrix.getHeight(); y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < matrix.getWidth(); x++) row.append(matrix.get(x, y) == 1 ? '1' : '0');
            rows.put(row.toString());
        }
        return new JSONObject().put("url", url).put("rows", rows).put("quiet_zone", 4);
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    private static void copy(InputStream input, ByteArrayOutputStream output) {
        byte[] buffer = new byte[65_536];
        try {
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        } catch (Exception ignored) {
        }
    }
}
