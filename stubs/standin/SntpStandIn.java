// Stand-in for an NTP server: answers SNTP requests on 127.0.0.1 with this machine's clock plus a set offset.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Point TrueTime at it with the system property truetime.ntp.host=127.0.0.1:{@link #getPort()}.
 * A non-zero offset makes network time differ from the phone's clock by that many milliseconds.
 */
public class SntpStandIn implements AutoCloseable {

    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;

    private final DatagramSocket mSocket;
    private final long mOffsetMs;

    /**
     * Port 0 takes a free port.
     */
    public SntpStandIn(int port, long offsetMs) throws SocketException {
        mOffsetMs = offsetMs;
        mSocket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(request);
                long received = System.currentTimeMillis() + mOffsetMs;
                byte[] reply = new byte[48];
                reply[0] = 0x1C; // version 3, mode 4 (server)
                reply[1] = 1; // stratum 1
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = client's transmit
                writeTimestamp(reply, 16, received);
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis() + mOffsetMs);
                mSocket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad exchange: the loop condition decides
            }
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

    @Override
    public void close() {
        mSocket.close();
    }
}
