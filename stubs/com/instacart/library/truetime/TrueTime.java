// Stand-in for the TrueTime library (not served): asks an NTP server by SNTP over UDP, keeps the offset and caches it in SharedPreferences.
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Network time. The server is the host given to withNtpHost, unless the system property
 * "truetime.ntp.host" ("host" or "host:port", port 123 by default) names another; runs and tests
 * set it to this machine's SNTP stand-in (standin.SntpStandIn).
 */
public class TrueTime {

    public static final String NTP_HOST_PROPERTY = "truetime.ntp.host";

    private static final String TAG = "TrueTime";
    private static final String CACHE_NAME = "com.instacart.library.truetime";
    private static final String CACHE_OFFSET_KEY = "ntp_offset_ms";
    // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;
    // Phone clock and network time further apart than this give no reader time.
    private static final long MAX_READER_CLOCK_SKEW_MS = 60 * 1000;

    private static final TrueTime INSTANCE = new TrueTime();

    private static Long sOffsetMs;
    private static SharedPreferences sCache;
    private static boolean sDropCache;

    private String mNtpHost = "pool.ntp.org";
    private boolean mLogging;
    private int mTimeoutMs = 30_000;

    /**
     * The one instance: settings given once (as the application does) hold for later calls.
     */
    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withNtpHost(String ntpHost) {
        mNtpHost = ntpHost;
        return this;
    }

    public TrueTime withLoggingEnabled(boolean enabled) {
        mLogging = enabled;
        return this;
    }

    /**
     * The offset found is kept in this context's SharedPreferences; initialize() takes it from
     * there instead of asking the network, until clearCachedInfo().
     */
    public TrueTime withSharedPreferencesCache(Context context) {
        synchronized (TrueTime.class) {
            sCache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
            if (sDropCache) {
                sCache.edit().remove(CACHE_OFFSET_KEY).apply();
                sDropCache = false;
            }
        }
        return this;
    }

    public TrueTime withConnectionTimeout(int timeoutMs) {
        mTimeoutMs = timeoutMs;
        return this;
    }

    public void initialize() throws IOException {
        synchronized (TrueTime.class) {
            if (sCache != null && sCache.contains(CACHE_OFFSET_KEY)) {
                sOffsetMs = sCache.getLong(CACHE_OFFSET_KEY, 0);
                return;
            }
        }
        long offset = requestOffset();
        synchronized (TrueTime.class) {
            sOffsetMs = offset;
            if (sCache != null) {
                sCache.edit().putLong(CACHE_OFFSET_KEY, offset).apply();
            }
        }
        if (mLogging) {
            Log.i(TAG, "network time offset " + offset + " ms");
        }
    }

    public static synchronized boolean isInitialized() {
        return sOffsetMs != null;
    }

    /**
     * Network time in milliseconds since the epoch; only after a successful initialize().
     */
    public static synchronized long now() {
        if (sOffsetMs == null) {
            throw new IllegalStateException("TrueTime was not initialized");
        }
        return System.currentTimeMillis() + sOffsetMs;
    }

    /**
     * The phone's time in seconds since the epoch, to stamp a tag read with; null when network
     * time is known and the phone clock is more than a minute off it.
     */
    public static synchronized Long getReaderTime() {
        if (sOffsetMs != null && Math.abs(sOffsetMs) > MAX_READER_CLOCK_SKEW_MS) {
            return null;
        }
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Forgets the offset, in memory and in the cache (the cache given next, if none is known
     * yet), so the next initialize() asks the network.
     */
    public static synchronized void clearCachedInfo() {
        sOffsetMs = null;
        if (sCache != null) {
            sCache.edit().remove(CACHE_OFFSET_KEY).apply();
        } else {
            sDropCache = true;
        }
    }

    /**
     * One SNTP exchange (RFC 4330): offset = ((T2 - T1) + (T3 - T4)) / 2.
     */
    private long requestOffset() throws IOException {
        String host = mNtpHost;
        int port = 123;
        String setting = System.getProperty(NTP_HOST_PROPERTY);
        if (setting != null && !setting.isEmpty()) {
            int colon = setting.lastIndexOf(':');
            host = colon < 0 ? setting : setting.substring(0, colon);
            port = colon < 0 ? port : Integer.parseInt(setting.substring(colon + 1));
        }
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // version 3, mode 3 (client)
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(mTimeoutMs);
            socket.connect(InetAddress.getByName(host), port);
            long t1 = System.currentTimeMillis();
            writeTimestamp(buffer, 40, t1);
            socket.send(new DatagramPacket(buffer, buffer.length));
            DatagramPacket reply = new DatagramPacket(new byte[48], 48);
            socket.receive(reply);
            long t4 = System.currentTimeMillis();
            byte[] r = reply.getData();
            if (reply.getLength() < 48 || (r[0] & 0x07) != 4 || r[1] == 0
                    || readTimestamp(r, 24) != readTimestamp(buffer, 40)) {
                throw new IOException("invalid SNTP reply from " + host);
            }
            long t2 = readTimestamp(r, 32);
            long t3 = readTimestamp(r, 40);
            return ((t2 - t1) + (t3 - t4)) / 2;
        }
    }

    private static void writeTimestamp(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + NTP_TO_UNIX_SECONDS;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    private static long readTimestamp(byte[] b, int at) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (b[at + i] & 0xFF);
            fraction = (fraction << 8) | (b[at + 4 + i] & 0xFF);
        }
        return (seconds - NTP_TO_UNIX_SECONDS) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
