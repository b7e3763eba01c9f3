package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Stands in for the wire between a card reader and its card: the reader-driver stand-ins
 * (com.nxp.id.javacard.wrapper.*, opencard.*, the native library jct over JNI) hand power-up and
 * APDUs through this client to the stand-in card, over the Remote terminal's TCP protocol (frame:
 * type, subtype, 2-byte length, payload; one reply of the same type per request). Host and port
 * are the stand-in card's settings, default localhost:8050.
 */
public class CardLink {
    private static final String HOST = "standin.host", PORT = "standin.port";

    private final String host;
    private final int port;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private long lastNanos;

    public CardLink() {
        this(System.getProperty(HOST, "localhost"), Integer.getInteger(PORT, 8050));
    }

    public CardLink(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized void open() throws IOException {
        if (socket != null)
            return;
        Socket s = new Socket(host, port);
        s.setTcpNoDelay(true);
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
        socket = s;
    }

    public synchronized void close() {
        if (socket != null)
            try { socket.close(); } catch (IOException e) {}
        socket = null;
    }

    public synchronized boolean isOpen() {
        return socket != null;
    }

    /** Powers the card up (warm: warm reset) and returns its ATR, or null when there is no card. */
    public byte[] powerUp(int timeoutMs, boolean warm) throws IOException {
        byte[] t = { (byte) (timeoutMs >> 24), (byte) (timeoutMs >> 16), (byte) (timeoutMs >> 8), (byte) timeoutMs };
        byte[] atr = exchange(warm ? 0x30 : 0x00, 0x21, t);
        return atr.length == 0 ? null : atr;
    }

    /** Sends a command APDU and returns the response APDU with its status word, or null if empty. */
    public byte[] transmit(byte[] apdu, int off, int len) throws IOException {
        byte[] c = new byte[len];
        System.arraycopy(apdu, off, c, 0, len);
        byte[] r = exchange(0x01, 0x00, c);
        return r.length == 0 ? null : r;
    }

    /** Asks the card for protocol T=type; returns its answer: a return code (2 and up: an error) and a text. */
    public byte[] protocol(int type) throws IOException {
        return exchange(0x08, 0x00, new byte[] { (byte) type });
    }

    /** Card state bits as JCTerminal has them: 1 not connected, 2 slot empty, 4 card present, 8 error. */
    public int state() {
        if (!isOpen())
            return 1;
        try {
            byte[] s = exchange(0x02, 0x21, new byte[0]);
            return s.length < 4 ? 8 : (s[0] & 0xFF) << 24 | (s[1] & 0xFF) << 16 | (s[2] & 0xFF) << 8 | (s[3] & 0xFF);
        } catch (IOException e) {
            return 8;
        }
    }

    /** Duration of the last exchange in nanoseconds. */
    public long lastNanos() {
        return lastNanos;
    }

    public String toString() {
        return host + ":" + port;
    }

    private synchronized byte[] exchange(int type, int subtype, byte[] payload) throws IOException {
        if (socket == null)
            throw new IOException("Not connected to the card at " + this);
        long start = System.nanoTime();
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) type;
        f[1] = (byte) subtype;
        f[2] = (byte) (payload.length >> 8);
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        try {
            out.write(f);
            out.flush();
            byte[] h = new byte[4];
            in.readFully(h);
            if (h[0] != f[0])
                throw new IOException("Mismatch of message types");
            byte[] r = new byte[(h[2] & 0xFF) << 8 | (h[3] & 0xFF)];
            in.readFully(r);
            lastNanos = System.nanoTime() - start;
            return r;
        } catch (IOException e) {
            close();
            throw e;
        }
    }
}
