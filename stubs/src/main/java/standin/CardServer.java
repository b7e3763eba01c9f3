// Stand-in for a smart card in a remote reader: a TCP server on this machine that plays a GlobalPlatform card
// (standin.Card) behind the wire protocol of com.ibm.jc.terminal.RemoteJCTerminal ("Remote" terminal). Frames
// both ways: type, subtype, 2-byte length, payload; one reply of the request's type per request. Host and port:
// system properties standin.host and standin.port (default localhost:8050).
//   java -cp target/classes standin.CardServer          (by hand)
//   CardServer s = CardServer.start(0); s.getPort(); s.stop();   (in-process, e.g. from tests)
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CardServer {
    private final ServerSocket server;
    private final Card card;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private CardServer(ServerSocket server, Card card) {
        this.server = server;
        this.card = card;
        Thread t = new Thread(this::accept, "standin-card:" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** Starts a card with the given settings on host:port (port 0 = a free port). */
    public static CardServer start(String host, int port, Properties settings) throws IOException {
        return new CardServer(new ServerSocket(port, 50, InetAddress.getByName(host)), new Card(settings));
    }

    /** Starts a card on standin.host (default localhost) and port (0 = a free port), settings from system properties. */
    public static CardServer start(int port) throws IOException {
        return start(System.getProperty("standin.host", "localhost"), port, new Properties());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Card getCard() {
        return card;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : connections) close(s);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                connections.add(s);
                if (server.isClosed()) {   // reached the card while stop() ran: the card is gone
                    close(s);
                    break;
                }
                Thread t = new Thread(() -> serve(s), "standin-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    /** One connection: requests until EOF or reset. The protocol (T=0 / T=1) is kept per connection. */
    private void serve(Socket s) {
        boolean t0 = false;
        byte[] pending = null;
        try (DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            s.setTcpNoDelay(true);
            byte[] head = new byte[4];
            while (true) {
                byte[] p = readFrame(in, head);
                byte[] r;
                switch (head[0]) {
                    case 0x00:
                    case 0x30:
                        // The 4-byte timeout in the request payload is ignored here. A warm reset
                        // (0x30) does the same as a cold power-up (0x00): both drop any held T=0
                        // response and call card.powerUp.
                        pending = null;
                        r = card.powerUp();
                        break;
                    case 0x01:
                        if (pending != null && p.length >= 4 && p[1] == (byte) 0xC0) {
                            r = pending;
                            pending = null;
                            break;
                        }
                        pending = null;
                        r = card.process(p);
                        if (t0 && r.length > 2 && p.length > 5) {
                            pending = r;
                            r = new byte[] {0x61, (byte) (r.length - 2)};
                        } else if (t0 && r.length > 2 && p.length == 5 && (p[4] & 0xFF) != ((r.length - 2) & 0xFF)) {
                            r = new byte[] {0x6C, (byte) (r.length - 2)};
                        }
                        break;
                    case 0x02:
                        r = new byte[] {0, 0, 0, 4};
                        break;
                    case 0x03:
                        r = card.lastError().getBytes(StandardCharsets.ISO_8859_1);
                        break;
                    case 0x04:
                        r = "standin GlobalPlatform card".getBytes(StandardCharsets.ISO_8859_1);
                        break;
                    case 0x06:
                        r = p;
                        break;
                    case 0x08:
                        int type = p.length > 0 ? p[0] & 0x0F : -1;
                        t0 = type == 0 || t0 && type != 1;
                        r = (type == 0 ? "\0T=0" : type == 1 ? "\0T=1" : "\2unsupported protocol").getBytes(StandardCharsets.UTF_8);
                        break;
                    default:
                        r = new byte[0];
                }
                writeFrame(out, head[0], r);
            }
        } catch (IOException e) {
            // EOF, or a reset by the client (RemoteJCTerminal closes with linger 0)
        } finally {
            connections.remove(s);
            close(s);
        }
    }

    /** Reads one request: its type, subtype and 2-byte length into head; returns its payload. */
    static byte[] readFrame(DataInputStream in, byte[] head) throws IOException {
        in.readFully(head);
        byte[] p = new byte[(head[2] & 0xFF) << 8 | head[3] & 0xFF];
        in.readFully(p);
        return p;
    }

    /** Writes the reply of the given type with payload r. */
    static void writeFrame(OutputStream out, byte type, byte[] r) throws IOException {
        byte[] frame = new byte[4 + r.length];
        frame[0] = type;
        frame[2] = (byte) (r.length >> 8);
        frame[3] = (byte) r.length;
        System.arraycopy(r, 0, frame, 4, r.length);
        out.write(frame);
        out.flush();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String host = System.getProperty("standin.host", "localhost");
        CardServer s = start(host, Integer.getInteger("standin.port", 8050), new Properties());
        System.out.println("standin card on " + host + ":" + s.getPort() + " (terminal Remote|" + host + ":" + s.getPort()
                + "); shell variables for SCP11:");
        System.out.println("PK.CA-KLCC.ECDSA=" + s.card.caPublicKey());
        System.out.println("SK.CA-KLOC.ECDSA=" + s.card.caPrivateKey());
        System.out.println("SD.ID.NUMBER=" + s.card.sdIdNumber());
        System.out.println("SD.IMAGE.NUMBER=" + s.card.sdImageNumber());
        Thread.currentThread().join();
    }
}
