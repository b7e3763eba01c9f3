// Stand-in for a Java Card RMI server applet on the stand-in card: instances of package D0D1D2D3D4D602 (applet
// D0D1D2D3D4D60201 is installed at start) export one remote object, class standin.CalculatorImpl (interface
// standin.Calculator), with the methods short add(short,short) and short div(short,short); div throws an
// ArithmeticException on the card for a zero divisor. SELECT answers with the initial remote object reference (P2 10: its interface, else its class);
// INVOKE is 00 38 02 02 Lc ref(2) method ID(2) parameters Le. Error codes (tag 99) of this stand-in: 0001 unknown
// object reference, 0002 unknown method, 0003 wrong parameters.
package standin;

import static standin.Crypto.cat;
import static standin.Crypto.hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class RmiApplet {
    static final byte[] PACKAGE = hex("D0D1D2D3D4D602"), AID = hex("D0D1D2D3D4D60201");
    static final int INS = 0x38, REF = 0x0001;

    private RmiApplet() {
    }

    static boolean isInstance(Card.Entry e) {
        return e != null && e.elf != null && Arrays.equals(e.elf.aid, PACKAGE);
    }

    /** The FCI with the initial reference. */
    static byte[] select(int p2) {
        boolean ifaces = (p2 & 0x10) != 0;
        byte[] ref = cat(new byte[] {(byte) 0x81, REF >> 8, REF, 0}, ifaces ? new byte[] {1} : new byte[0],
                Tlv.lv("standin".getBytes()), Tlv.lv((ifaces ? "Calculator" : "CalculatorImpl").getBytes()));
        return Tlv.tlv(0x6F, Tlv.tlv(0x6E, Tlv.tlv(0x5E, cat(new byte[] {2, 2, INS}, ref))));
    }

    /** Method ID: the first two bytes of SHA-1 over the name and the descriptor. */
    private static int id(String name) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest((name + "(SS)S").getBytes(StandardCharsets.UTF_8));
            return (h[0] & 0xFF) << 8 | h[1] & 0xFF;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] invoke(Card.Apdu a) {
        if (a.ins != INS) return new byte[] {0x6D, 0};
        if ((a.p1 << 8 | a.p2) != 0x0202) return new byte[] {0x6A, (byte) 0x86};
        byte[] d = a.data;
        int ref = d.length < 4 ? -1 : (d[0] & 0xFF) << 8 | d[1] & 0xFF, m = d.length < 4 ? -1 : (d[2] & 0xFF) << 8 | d[3] & 0xFF;
        int err = ref != REF ? 1 : m != id("add") && m != id("div") ? 2 : d.length != 8 ? 3 : 0;
        if (err != 0) return new byte[] {(byte) 0x99, 0, (byte) err, (byte) 0x90, 0};
        short x = (short) ((d[4] & 0xFF) << 8 | d[5] & 0xFF), y = (short) ((d[6] & 0xFF) << 8 | d[7] & 0xFF);
        if (m == id("div") && y == 0) return new byte[] {(byte) 0x82, 1, 0, 0, (byte) 0x90, 0};
        short r = (short) (m == id("add") ? x + y : x / y);
        return new byte[] {(byte) 0x81, (byte) (r >> 8), (byte) r, (byte) 0x90, 0};
    }
}
