/*
 * Stand-in for libpd's PdBase (the Pure Data engine can't be had here). It keeps the receiver, the
 * subscribed receive names and the open patches, so the calls succeed or fail as the engine's
 * would; no patch runs, so nothing is ever sent back to the receiver.
 */
package org.puredata.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PdBase {

    private static PdReceiver sReceiver;
    private static final Set<String> sSubscriptions = new HashSet<>();
    private static final Map<Integer, File> sPatches = new HashMap<>();
    private static int sNextPatchHandle = 1;

    private PdBase() {
    }

    public static synchronized void setReceiver(PdReceiver receiver) {
        sReceiver = receiver;
    }

    /**
     * 0 on success, -1 for an empty name.
     */
    public static synchronized int subscribe(String symbol) {
        if (symbol == null || symbol.isEmpty()) {
            return -1;
        }
        sSubscriptions.add(symbol);
        return 0;
    }

    /**
     * Opens a patch file and returns its handle.
     */
    public static synchronized int openPatch(File file) throws IOException {
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("Patch not found: " + file);
        }
        int handle = sNextPatchHandle++;
        sPatches.put(handle, file);
        return handle;
    }

    /**
     * Sends a message to a receive name of the open patches: 0 when a patch is open to take it,
     * -1 otherwise.
     */
    public static synchronized int sendMessage(String receiver, String message, Object... args) {
        if (receiver == null || sPatches.isEmpty()) {
            return -1;
        }
        return 0;
    }

    /**
     * Closes every patch and forgets the receiver and the subscriptions.
     */
    public static synchronized void release() {
        sPatches.clear();
        sSubscriptions.clear();
        sReceiver = null;
    }
}
