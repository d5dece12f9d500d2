/*
 * Stand-in for libpd's PdBase (the Pure Data engine can't be had here). It keeps the receiver, the
 * subscribed receive names and the open patches, so the calls succeed or fail as the engine's
 * would. No patch runs: in the place of the PIN+ modem patch and the audio jack, the bytes of a
 * "message-to-encode" go to the device on the line (setLine; none by default), and its answer comes
 * back to the receiver as the patch hands it on, a "message-received" symbol of base-4 digits.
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
    private static Line sLine;

    /**
     * A device on the modem's audio line: it takes a frame and answers one, or null for no answer.
     */
    public interface Line {
        byte[] exchange(byte[] frame);
    }

    /**
     * Plugs a device into the line (null unplugs it). It stays plugged in when the patch is released.
     */
    public static synchronized void setLine(Line line) {
        sLine = line;
    }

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
        // the modem patch reports "ready" once it hears a device on the line
        if (sLine != null && sReceiver != null) {
            sReceiver.print("modem ready");
        }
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
        if (receiver.equals("message-to-encode") && sLine != null && message != null) {
            byte[] answer = sLine.exchange(decodeOctal(message));
            if (answer != null && sReceiver != null && sSubscriptions.contains("message-received")) {
                sReceiver.receiveSymbol("message-received", encodeBase4(answer));
            }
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

    /**
     * Three octal digits a byte, the lowest bits first.
     */
    private static byte[] decodeOctal(String digits) {
        byte[] bytes = new byte[digits.length() / 3];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((digits.charAt(3 * i) - '0') | (digits.charAt(3 * i + 1) - '0') << 3 | (digits.charAt(3 * i + 2) - '0') << 6);
        }
        return bytes;
    }

    /**
     * Four base-4 digits a byte, the lowest bits first.
     */
    private static String encodeBase4(byte[] bytes) {
        StringBuilder digits = new StringBuilder();
        for (byte b : bytes) {
            for (int shift = 0; shift < 8; shift += 2) {
                digits.append((char) ('0' + ((b >> shift) & 3)));
            }
        }
        return digits.toString();
    }
}
