/*
 * Bridges to the native dwg_viewer library. call exchanges JSON strings directly. readScene has
 * the native side write a scene into a temporary cache file through a file descriptor, checks the
 * short JSON acknowledgement it returns, then parses the file with DwgSceneData.read. Static
 * counters, updated under the class lock, track successful descriptor calls, bytes written, the
 * largest output, temporary files not yet removed and failed deletions, and
 * sceneTransportForTesting reports them.
 */
package com.daldevia.cgsapp;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** DWG 原生库桥接。 */
public final class NativeBridge {
    static {
        // Runs on first use of the class; if the library cannot be loaded, class initialization
        // fails and no native method is callable.
        System.loadLibrary("dwg_viewer");
    }

    private NativeBridge() {
    }

    public static native String call(String requestJson);

    public static native String callToFileDescriptor(
            String requestJson,
            int outputFileDescriptor
    );

    static DwgSceneData.Response readScene(
            Context context,
            String requestJson
    ) throws Exception {
        // If creating the file throws, no counter has been touched yet.
        File output = File.createTempFile("cgs-scene-", ".json", context.getCacheDir());
        synchronized (NativeBridge.class) {
            // Incremented before the try, so the finally block always has a matching decrement or
            // failure count.
            activeTemporaryFiles += 1;
        }
        try {
            // Truncation makes the native side write into an empty file; the descriptor is closed
            // before the file is measured and reread.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    output,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE
            )) {
                String acknowledgementText = callToFileDescriptor(
                        requestJson,
                        descriptor.getFd()
                );
                // Only the acknowledgement comes back as a string and it is capped at 8192
                // characters; the scene itself travels through the file.
                if (acknowledgementText == null || acknowledgementText.length() > 8_192) {
                    throw new IOException("图纸显示响应传输确认无效。");
                }
                JSONObject acknowledgement = new JSONObject(acknowledgementText);
                if (!acknowledgement.optBoolean("ok")) {
                    String error = acknowledgement.optString("error", "图纸显示响应无法读取，请重新打开图纸。");
                    // When the native side reports the request may already have been applied, a
                    // note is appended telling the user to rely on the task records, unless the
                    // message already mentions saving.
                    if (acknowledgement.optBoolean("maybe_committed") && !error.contains("保存")) {
                        error += " 已保存的检测记录请以任务记录为准。";
                    }
                    throw new IOException(error);
                }
            }
            // Statistics are counted only after a positive acknowledgement.
            long writtenBytes = output.length();
            synchronized (NativeBridge.class) {
                successfulFdCalls += 1;
                bytesWritten += writtenBytes;
                maximumBytes = Math.max(maximumBytes, writtenBytes);
            }
            try (
                    FileInputStream fileInput = new FileInputStream(output);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(fileInput, StandardCharsets.UTF_8),
                            8 * 1024
                    )
            ) {
                return DwgSceneData.read(reader);
            }
        } finally {
            // Deletion runs on success and on any exception; a file that no longer exists counts
            // as cleaned, while a failed delete leaves activeTemporaryFiles raised.
            boolean cleaned = !output.exists() || output.delete();
            synchronized (NativeBridge.class) {
                if (cleaned) {
                    activeTemporaryFiles -= 1;
                } else {
                    cleanupFailureCount += 1;
                }
            }
        }
    }

    private static long successfulFdCalls;
    private static long bytesWritten;
    private static long maximumBytes;
    private static int activeTemporaryFiles;
    private static long cleanupFailureCount;

    /**
     * Synchronized on the class, the same lock readScene uses, so the five counters are read as
     * one consistent snapshot.
     */
    static synchronized JSONObject sceneTransportForTesting() {
        try {
            return new JSONObject()
                    .put("successful_fd_call_count", successfulFdCalls)
                    .put("bytes_written", bytesWritten)
                    .put("bytes_max", maximumBytes)
                    .put("active_temp_files", activeTemporaryFiles)
                    .put("cleanup_failure_count", cleanupFailureCount);
        } catch (JSONException error) {
            // Wrapped as an unchecked exception so callers need no checked handling.
            throw new IllegalStateException(error);
        }
    }
}
