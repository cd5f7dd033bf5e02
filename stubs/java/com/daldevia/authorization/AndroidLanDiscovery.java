package com.daldevia.authorization;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the enterprise licence server discovery, which cannot be had here: no enterprise
 * network or server is ever found.
 */
public final class AndroidLanDiscovery {
    private AndroidLanDiscovery() {
    }

    public static final class Snapshot {
        public final boolean available = false;

        public List<String> probe() {
            return Collections.emptyList();
        }
    }

    public static Snapshot snapshot(Context context, String preferredOrigin) {
        return new Snapshot();
    }
}
