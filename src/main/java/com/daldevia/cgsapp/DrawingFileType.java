/*
 * Decides whether a chosen drawing is DWG or DXF from three sources: its file name suffix,
 * reported MIME types, and its leading bytes. validatedExtension is the entry point. The header
 * bytes decide the type, and the name or MIME types only confirm it, so the method returns ".dwg"
 * or ".dxf" or throws. headerExtension checks, in order, for a DWG version prefix, a binary DXF
 * signature, and a text DXF that opens with a SECTION group.
 */
package com.daldevia.cgsapp;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class DrawingFileType {
    static final int HEADER_BYTES = 8192;

    private DrawingFileType() {}

    /**
     * Only the final suffix counts and case is ignored: "plan.DWG" gives ".dwg", but
     * "plan.dwg.bak" gives "".
     */
    static String extension(String fileName) {
        if (fileName == null) return "";
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".dwg")) return ".dwg";
        if (lower.endsWith(".dxf")) return ".dxf";
        return "";
    }
    static String mimeExtension(String mimeType) {
        if (mimeType == null) return "";
        // Parameters after ';' are dropped and case is folded, so "Application/DXF; x=y" maps to
        // ".dxf"; unknown types give "".
        String mime = mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        switch (mime) {
            case "application/dwg":
            case "application/vnd.dwg":
            case "application/x-dwg":
            case "image/vnd.dwg":
            case "image/x-dwg":
                return ".dwg";
            case "application/dxf":
            case "application/vnd.dxf":
            case "application/x-dxf":
            case "image/vnd.dxf":
            case "image/x-dxf":
            case "text/x-dxf":
                return ".dxf";
            default:
                return "";
        }
    }

    /**
     * length must not exceed header.length, because the scans read indexes up to length - 1.
     */
    static String headerExtension(byte[] header, int length) {
        // Matches "AC10" followed by two ASCII digits, as in "AC1015".
        if (length >= 6
                && header[0] == 'A' && header[1] == 'C' && header[2] == '1' && header[3] == '0'
                && isDigit(header[4]) && isDigit(header[5])) return ".dwg";
        // The whole binary DXF sentinel, including CR LF, 0x1A and NUL, must match byte for byte.
        byte[] binarySignature = "AutoCAD Binary DXF\r\n\u001a\0"
                .getBytes(StandardCharsets.US_ASCII);
        if (length >= binarySignature.length) {
            boolean matches = true;
            for (int index = 0; index < binarySignature.length; index++) {
                if (header[index] != binarySignature[index]) {
                    matches = false;
                    break;
                }
            }
            if (matches) return ".dxf";
        }
        // Skips a UTF-8 byte order mark.
        int start = length >= 3
                && (header[0] & 0xff) == 0xef
                && (header[1] & 0xff) == 0xbb
                && (header[2] & 0xff) == 0xbf ? 3 : 0;
        // Text DXF holds no NUL bytes, so any NUL here means the content is neither format.
        for (int index = start; index < length; index++) {
            if (header[index] == 0) return "";
        }
        // ISO-8859-1 maps each byte to one char, so any bytes decode. The split accepts CRLF, LF
        // or CR, and the limit of -1 keeps trailing empty lines.
        String[] lines = new String(header, start, length - start, StandardCharsets.ISO_8859_1)
                .split("\\r\\n|\\n|\\r", -1);
        int line = 0;
        while (line < lines.length && lines[line].trim().isEmpty()) line++;
        // Lines come in pairs of group code then value. 999 comment pairs are skipped, and the
        // first other pair must be 0/SECTION: "999\nnote\n0\nSECTION" gives ".dxf", while "0\nEOF"
        // or a lone last line gives "".
        while (line + 1 < lines.length) {
            String code = lines[line].trim();
            String value = lines[line + 1].trim();
            if ("999".equals(code)) {
                line += 2;
                continue;
            }
            return "0".equals(code) && "SECTION".equals(value) ? ".dxf" : "";
        }
        return "";
    }
    /**
     * Content is checked first, so unrecognised bytes fail whatever the name is. A matching suffix
     * skips the MIME checks. With no suffix, each MIME type that maps to a known type must agree
     * with the content.
     */
    static String validatedExtension(String fileName, String reportedMimeType,
                                     String allowedMimeType, byte[] header, int length)
            throws Exception {
        String detected = headerExtension(header, length);
        String named = extension(fileName);
        if (detected.isEmpty()) {
            throw new Exception("请选择有效的 DWG 或 DXF 图纸文件。");
        }
        if (!named.isEmpty() && !named.equals(detected)) {
            throw new Exception("图纸内容与文件扩展名不一致，请核对原文件。");
        }
        if (named.isEmpty()) {
            // Any dot without a .dwg or .dxf suffix is rejected, as in "plan.pdf" or "v1.2 plan".
            // A null or dotless name falls through to the MIME checks.
            if (fileName != null && fileName.lastIndexOf('.') >= 0) {
                throw new Exception("请选择 .dwg 或 .dxf 图纸文件。");
            }
            String provider = mimeExtension(reportedMimeType);
            String allowed = mimeExtension(allowedMimeType);
            if ((!provider.isEmpty() && !provider.equals(detected))
                    || (!allowed.isEmpty() && !allowed.equals(detected))) {
                throw new Exception("图纸内容与文件类型不一致，请核对原文件。");
            }
        }
        return detected;
    }

    private static boolean isDigit(byte value) {
        return value >= '0' && value <= '9';
    }
}
