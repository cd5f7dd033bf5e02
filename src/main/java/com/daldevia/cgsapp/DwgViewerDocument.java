/*
 * Copies a user-picked drawing from a content or file URI into the app's private dwg-viewer
 * directory under a random name. The resulting object records the copy's title, SHA-256 hex
 * digest, byte count and extension. copy first resolves a display name, declared size and MIME
 * type, then streams the bytes into a .part file while hashing them. Along the way it validates
 * the type from the leading header bytes, enforces the size limit and checks for cancellation; it
 * returns a document only after a sync and a rename. restore accepts an earlier copy only if its
 * path points straight into that private directory with a UUID-style drawing name, and sha256
 * rehashes an existing file in the same format copy produces.
 */
package com.daldevia.cgsapp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/** Local immutable DWG / DXF copy used for explicit on-device drawing access. */
final class DwgViewerDocument {
    /**
     * Byte limit for a copy, 80 * 1024 * 1024, checked against both the declared size and the
     * bytes actually streamed.
     */
    static final long MAXIMUM_BYTES = 83886080L;

    final File file;
    final String title;
    final String sha256;
    final long size;
    final String extension;

    private DwgViewerDocument(File file, String title, String sha256, long size) {
        this.file = file;
        this.title = title;
        this.sha256 = sha256;
        this.size = size;
        // Derived from the stored file name, which copy builds from a UUID plus the validated
        // extension.
        extension = DrawingFileType.extension(file.getName());
    }

    private static File directory(Context context) throws Exception {
        // Canonicalized so restore can compare it with a canonicalized candidate's parent; it is
        // created on demand and fails only if it neither exists nor can be made.
        File files = new File(context.getFilesDir(), "cgs-app/dwg-viewer").getCanonicalFile();
        if (!files.isDirectory() && !files.mkdirs()) {
            throw new Exception("无法建立图纸私有目录，请检查可用空间。");
        }
        return files;
    }

    /** Restores only a private-drawing copy owned by this app. Never source URIs. */
    static File restore(Context context, String name) throws Exception {
        if (name == null || name.isEmpty()) return null;
        File candidate = new File(name).getCanonicalFile();
        if (!directory(context).equals(candidate.getParentFile())
                || !candidate.getName().matches("[0-9a-fA-F-]{36}\\.(dwg|dxf)")
                || !candidate.isFile() || candidate.length() == 0
                || candidate.length() > MAXIMUM_BYTES) {
            throw new Exception("之前的图纸副本暂时无法读取，请重新打开图纸。");
        }
        return candidate;
    }

    /**
     * Streams the file in 64 KiB chunks and renders the 32-byte digest as 64 lowercase hex
     * characters, the same format copy produces.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        StringBuilder text = new StringBuilder(64);
        for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    static DwgViewerDocument copy(Context context, Uri uri) throws Exception {
        // Convenience form with no caller-supplied MIME type and a fresh signal that no caller
        // holds.
        return copy(context, uri, null, new CancellationSignal());
    }

    static boolean supportedUri(Uri uri) {
        // Only the content and file schemes are accepted, case-insensitively; null yields false.
        return uri != null && ("content".equalsIgnoreCase(uri.getScheme())
                || "file".equalsIgnoreCase(uri.getScheme()));
    }

    /** Resolves a file URI to a readable shared-storage file outside the app's private data. */
    private static File readableExternalFile(Context context, Uri uri) throws Exception {
        // A file URI must be a bare local path: any authority, query or fragment is rejected
        // before the path is used.
        if ((uri.getAuthority() != null && !uri.getAuthority().isEmpty())
                || uri.getQuery() != null || uri.getFragment() != null
                || uri.getPath() == null) {
            throw new Exception("此文件地址无效，请从系统文件选择器打开图纸。");
        }
        // Canonicalizing resolves .. segments and symbolic links, so the prefix checks below apply
        // to the real target.
        File candidate = new File(uri.getPath()).getCanonicalFile();
        String path = candidate.getPath();
        String privateRoot = new File(context.getApplicationInfo().dataDir)
                .getCanonicalPath();
        // Rejects the app's own data directory and anything under it, and accepts only readable
        // regular files under /storage/ or /mnt/media_rw/.
        if (path.equals(privateRoot) || path.startsWith(privateRoot + File.separator)
                || (!path.startsWith("/storage/") && !path.startsWith("/mnt/media_rw/"))
                || !candidate.isFile() || !candidate.canRead()) {
            throw new Exception("此文件没有可用的读取权限，请从系统文件选择器打开图纸。");
        }
        return candidate;
    }

    /**
     * The order of steps matters. Metadata comes first so an oversized declared size fails before
     * any bytes are written. The header is read before the final name is chosen because the
     * extension depends on it. The .part file becomes the final file only after every byte is
     * written and synced.
     */
    static DwgViewerDocument copy(
            Context context,
            Uri uri,
            String requestedMime,
            CancellationSignal cancellation
    ) throws Exception {
        if (!supportedUri(uri)) {
            throw new Exception("请通过系统文件选择器或文件管理器提供 DWG / DXF 图纸。");
        }
        cancellation.throwIfCanceled();
        String resolvedName = null;
        String mime = null;
        long declaredSize = -1;
        File sourceFile = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            sourceFile = readableExternalFile(context, uri);
            resolvedName = sourceFile.getName();
            declaredSize = sourceFile.length();
        } else {
            // Name and size come from the provider's openable columns when present. A missing
            // cursor, row or column leaves the defaults (null name, size -1), and an
            // IllegalArgumentException from the query is swallowed so the copy continues without
            // provider metadata.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null, cancellation)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        resolvedName = cursor.getString(nameIndex);
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        declaredSize = cursor.getLong(sizeIndex);
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
            cancellation.throwIfCanceled();
            mime = context.getContentResolver().getType(uri);
            if (resolvedName == null || resolvedName.trim().isEmpty()) {
                // Fall back to the last path segment only when it carries a drawing extension.
                String segment = uri.getLastPathSegment();
                if (!DrawingFileType.extension(segment).isEmpty()) resolvedName = segment;
            }
        }
        // An unknown size (-1) passes here; the limit is enforced again while streaming, since a
        // provider's size may be missing or wrong.
        if (declaredSize > MAXIMUM_BYTES) {
            throw new Exception("图纸超过 80 MB，请使用较小的图纸文件。");
        }

        File directory = directory(context);
        // Bytes land in a randomly named .part file in the private directory, a suffix that
        // restore's pattern rejects.
        File partialFile = new File(directory, UUID.randomUUID() + ".part");
        File finalFile = null;
        boolean committed = false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            long total;
            // For file URIs no descriptor is opened and the stream reads the resolved file
            // directly; for content URIs a null descriptor leads to a null stream, which is
            // reported below.
            try (AssetFileDescriptor descriptor = sourceFile == null ? context.getContentResolver()
                    .openAssetFileDescriptor(uri, "r", cancellation) : null;
                 InputStream input = sourceFile != null
                         ? new FileInputStream(sourceFile)
                         : descriptor == null ? null : descriptor.createInputStream();
                 FileOutputStream output = new FileOutputStream(partialFile)) {
                if (input == null) throw new Exception("无法打开所选图纸。");
                // Lets cancellation close the input from the cancelling thread instead of waiting
                // for the next check inside a read loop.
                cancellation.setOnCancelListener(() -> {
                    try { input.close(); } catch (Exception ignored) {}
                });
                cancellation.throwIfCanceled();
                byte[] header = new byte[DrawingFileType.HEADER_BYTES];
                int headerSize = 0;
                int read;
                // A single read may return fewer bytes than requested, so reading repeats until
                // the header buffer is full or the stream ends; a source shorter than the header
                // leaves headerSize below its length.
                while (headerSize < header.length
                        && (read = input.read(header, headerSize, header.length - headerSize)) != -1) {
                    cancellation.throwIfCanceled();
                    if (read > 0) headerSize += read;
                }
                if (headerSize == 0) throw new Exception("所选文件为空。");
                // The stored extension comes from DrawingFileType, given the name, both MIME types
                // and the leading bytes actually read; any exception it throws aborts the copy,
                // and the finally block removes the partial file.
                String extension = DrawingFileType.validatedExtension(
                        resolvedName,
                        mime,
                        requestedMime,
                        header,
                        headerSize);
                finalFile = new File(partialFile.getParentFile(),
                        UUID.randomUUID() + extension).getCanonicalFile();
                // The header bytes have already been consumed from the stream, so they are hashed
                // and written first to keep the digest and the copy covering the whole file.
                digest.update(header, 0, headerSize);
                output.write(header, 0, headerSize);
                total = headerSize;
                byte[] buffer = new byte[65_536];
                while ((read = input.read(buffer)) != -1) {
                    cancellation.throwIfCanceled();
                    if (read == 0) continue;
                    total += read;
                    // Counts the bytes actually read, so a source larger than 83886080 bytes fails
                    // here even if its declared size was absent or smaller.
                    if (total > MAXIMUM_BYTES) {
                        throw new Exception("图纸超过 80 MB，请使用较小的图纸文件。");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                cancellation.throwIfCanceled();
                // Forces the written bytes to storage before the rename exposes the copy under its
                // drawing name.
                output.getFD().sync();
            }
            cancellation.throwIfCanceled();
            // Both names share the private directory; until this rename succeeds, only the .part
            // name exists.
            if (!partialFile.renameTo(finalFile)) {
                throw new Exception("图纸副本未能保存，请检查可用空间。");
            }
            String cleanExtension = DrawingFileType.extension(finalFile.getName());
            // A null name yields the generic title; a name such as plan.dwg, whose extension
            // DrawingFileType recognizes, loses its last four characters and becomes plan.
            String title = resolvedName == null ? "图纸"
                    : DrawingFileType.extension(resolvedName).isEmpty() ? resolvedName
                    : resolvedName.substring(0, resolvedName.length() - 4);
            // Control characters, backslashes and slashes become spaces; a title left empty falls
            // back to a label chosen by the stored extension.
            title = title.replaceAll("[\\p{Cntrl}\\\\/]", " ").trim();
            if (title.isEmpty()) {
                title = cleanExtension.equals(".dxf") ? "DXF 图纸" : "DWG 图纸";
            }
            if (title.length() > 160) {
                // Caps the title at 160 chars, cutting at 159 when char 159 is a high surrogate so
                // a surrogate pair is not split.
                title = title.substring(0, Character.isHighSurrogate(title.charAt(159)) ? 159 : 160);
            }
            StringBuilder hash = new StringBuilder(64);
            for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // Set just before the return so the finally block keeps the files only on success.
            committed = true;
            return new DwgViewerDocument(finalFile, title, hash.toString(), total);
        } finally {
            // The listener is cleared on every exit so the signal no longer refers to this copy's
            // closed input.
            cancellation.setOnCancelListener(null);
            if (!committed) {
                // On any failure or cancellation, both the partial file and an already renamed
                // final file are deleted.
                partialFile.delete();
                if (finalFile != null) finalFile.delete();
            }
        }
    }
}
