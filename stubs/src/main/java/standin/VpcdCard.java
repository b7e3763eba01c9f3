package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stands in for a card in a PC/SC reader: puts the stand-in card (standin.Card) into vpcd, the
 * virtual reader of vsmartcard under pcscd, as its virtual card. vpcd's socket protocol: each
 * message is a 2-byte length and its bytes; a 1-byte message is a control (0 power off, 1 power
 * on, 2 reset, 4 ATR, answered with the ATR), any other is a command APDU, answered with the
 * response APDU. By hand: java standin.VpcdCard [vpcdHost [vpcdPort]] (default localhost 35963)
 * starts a stand-in card server on standin.host / standin.port and puts its card into vpcd.
 */
public class VpcdCard implements Runnable {
    private final String host;
    private final int port;
    private final Card card;
    private volatile Socket socket;
    private volatile boolean stopped;

    public VpcdCard(String host, int port, Card card) {
        this.host = host;
        this.port = port;
        this.card = card;
    }

    /** Serves vpcd until stop(), connecting again whenever the connection ends. */
    public void run() {
        while (!stopped) {
            try (Socket s = new Socket(host, port)) {
                socket = s;
                serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
            } catch (IOException e) {
                try { Thread.sleep(200); } catch (InterruptedException i) { return; }
            }
        }
    }

    public void stop() {
        stopped = true;
        try { if (socket != null) socket.close(); } catch (IOException e) {}
    }

    private void serve(DataInputStream in, DataOutputStream out) throws IOException {
        byte[] atr = null;
        while (true) {
            byte[] m = new byte[in.readUnsignedShort()], r;
            in.readFully(m);
            if (m.length == 1) {
                if (m[0] == 0)
                    atr = null;
                else if (m[0] != 4 || atr == null)
                    atr = card.powerUp();
                if (m[0] != 4)
                    continue;
                r = atr;
            } else
                r = card.process(m);
            out.writeShort(r.length);
            out.write(r);
            out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        CardServer s = CardServer.start(Integer.getInteger("standin.port", 8050));
        System.out.println("standin card on port " + s.getPort() + ", in vpcd's reader");
        new VpcdCard(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 35963, s.getCard()).run();
    }
}
