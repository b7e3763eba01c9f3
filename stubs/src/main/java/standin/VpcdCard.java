package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stands in for a card in a PC/SC reader: puts the stand-in card into vpcd, the virtual reader
 * of vsmartcard under pcscd, as its virtual card. vpcd's socket protocol: each message is a
 * 2-byte length and its bytes; a 1-byte message is a control (0 power off, 1 power on, 2 reset,
 * 4 ATR, answered with the ATR), any other is a command APDU, answered with the response APDU.
 * The card is reached through a CardLink. Usage: VpcdCard [vpcdHost [vpcdPort]] (default
 * localhost 35963); the card's address comes from standin.host / standin.port.
 */
public class VpcdCard implements Runnable {
    private final String host;
    private final int port;
    private final CardLink card;
    private volatile Socket socket;
    private volatile boolean stopped;

    public VpcdCard(String host, int port, CardLink card) {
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
        card.close();
    }

    private void serve(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            byte[] m = new byte[in.readUnsignedShort()];
            in.readFully(m);
            card.open();
            if (m.length == 1 && m[0] != 4)
                continue;
            byte[] r = m.length == 1 ? card.powerUp(3000, false) : card.transmit(m, 0, m.length);
            r = r == null ? new byte[0] : r;
            out.writeShort(r.length);
            out.write(r);
            out.flush();
        }
    }

    public static void main(String[] args) {
        new VpcdCard(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 35963, new CardLink()).run();
    }
}
