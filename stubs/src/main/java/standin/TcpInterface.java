// Stand-in for the TCP interface program (tcpserver/tcpserver_linux) that RemoteJCTerminal starts in its PCSC mode
// (terminal "Remote|PCSC|<reader>[:port[:1]]"): a TCP server on localhost:<port> that answers RemoteJCTerminal's wire
// protocol (the stand-in card's framing, CardServer.readFrame/writeFrame) and hands each request to the named PC/SC
// reader through javax.smartcardio: ATR (power-up, warm ATR) from a reset of the reader's card, APDUs transmitted to
// it on the basic channel. A failed request gets an empty reply; its error is the answer to the error request (3).
// It serves one connection and ends with it, as RemoteJCTerminal starts the program again at each open.
//   stubs/tcpserver/tcpserver_linux -port N -reader NAME [-log]
// -log appends each request and its reply in hex to tcpserver.log in the working directory (the shell does not read
// the program's output once it is connected).
package standin;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

public final class TcpInterface {
    private final CardTerminal reader;
    private final PrintStream log;
    private javax.smartcardio.Card card;
    private String protocol = "*";
    private String error = "";

    private TcpInterface(CardTerminal reader, PrintStream log) {
        this.reader = reader;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        int port = 8060;
        String name = null;
        PrintStream log = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port"))
                port = Integer.parseInt(args[++i]);
            else if (args[i].equals("-reader"))
                name = args[++i];
            else if (args[i].equals("-log"))
                log = new PrintStream(new FileOutputStream("tcpserver.log", true), true);
        }
        CardTerminal reader = name == null ? null : TerminalFactory.getDefault().terminals().getTerminal(name);
        if (reader == null) {
            System.err.println("no such PC/SC reader: " + name);
            System.exit(1);
        }
        Socket s;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("localhost"))) {
            server.setSoTimeout(10000);   // the shell connects within seconds of starting the program, or has given up
            s = server.accept();
        }
        new TcpInterface(reader, log).serve(s);
    }

    /** Requests until the shell closes the connection (EOF, or a reset: RemoteJCTerminal closes with linger 0). */
    private void serve(Socket s) {
        HexFormat hex = HexFormat.of().withUpperCase();
        try (DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            s.setTcpNoDelay(true);
            byte[] head = new byte[4];
            while (true) {
                byte[] p = CardServer.readFrame(in, head), r = answer(head[0], p);
                if (log != null)
                    log.println(hex.formatHex(head) + hex.formatHex(p) + " -> " + hex.formatHex(r));
                CardServer.writeFrame(out, head[0], r);
            }
        } catch (IOException e) {
            // the shell closed the terminal
        } finally {
            try {
                if (card != null)
                    card.disconnect(false);
            } catch (CardException e) {
                // the card is gone
            }
        }
    }

    private byte[] answer(byte type, byte[] p) {
        try {
            switch (type) {
                case 0x00:
                case 0x30:
                    if (card != null)
                        card.disconnect(true);
                    card = null;
                    card = reader.connect(protocol);
                    return card.getATR().getBytes();
                case 0x01:
                    if (card == null)
                        throw new CardException("no card powered up in " + reader.getName());
                    return card.getBasicChannel().transmit(new CommandAPDU(p)).getBytes();
                case 0x02:
                    return new byte[] {0, 0, 0, (byte) (reader.isCardPresent() ? 4 : 2)};
                case 0x03:
                    return error.getBytes(StandardCharsets.ISO_8859_1);
                case 0x04:
                    return ("PC/SC reader " + reader.getName()).getBytes(StandardCharsets.ISO_8859_1);
                case 0x08:
                    int t = p.length > 0 ? p[0] & 0x0F : -1;
                    if (t != 0 && t != 1)
                        return "\2unsupported protocol".getBytes(StandardCharsets.UTF_8);
                    protocol = "T=" + t;
                    return ("\0" + protocol).getBytes(StandardCharsets.UTF_8);
                default:
                    return new byte[0];
            }
        } catch (CardException | RuntimeException e) {
            error = String.valueOf(e);
            return new byte[0];
        }
    }
}
