// Stand-in: BER-TLV and length-value helpers of the stand-in card (the device behind RemoteJCTerminal).
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class Tlv {
    private Tlv() {
    }

    /** BER length at off: {length, offset of the value}. */
    static int[] len(byte[] d, int off) {
        // BER uses a length byte of 0x80 for an indefinite length, but here it is read as a
        // definite length of 128.
        int b = d[off] & 0xFF, n = b > 0x80 ? b - 0x80 : 0, l = n == 0 ? b : 0;
        for (int i = 1; i <= n; i++) l = l << 8 | d[off + i] & 0xFF;
        return new int[] {l, off + 1 + n};
    }

    /** Top-level TLVs of d as {tag, value, start offset}; stops at padding (00/FF) or a malformed entry. */
    static List<Object[]> parse(byte[] d) {
        List<Object[]> r = new ArrayList<>();
        int i = 0;
        while (i < d.length && d[i] != 0 && d[i] != (byte) 0xFF) {
            int start = i, tag = d[i++] & 0xFF;
            // Only two-byte tags are read, while BER allows longer tags while bit 8 of each later
            // byte is set.
            if ((tag & 0x1F) == 0x1F && i < d.length) tag = tag << 8 | d[i++] & 0xFF;
            if (i >= d.length) break;
            int[] l = len(d, i);
            if (l[1] + l[0] > d.length) break;
            r.add(new Object[] {tag, Crypto.sub(d, l[1], l[0]), start});
            i = l[1] + l[0];
        }
        return r;
    }

    static byte[] find(byte[] d, int tag) {
        for (Object[] t : parse(d)) if ((Integer) t[0] == tag) return (byte[]) t[1];
        return null;
    }

    static byte[] tlv(int tag, byte[] v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag);
        if (v.length > 0xFF) out.write(0x82);
        if (v.length > 0xFF) out.write(v.length >> 8);
        else if (v.length > 0x7F) out.write(0x81);
        out.write(v.length);
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    static byte[] lv(byte[] v) {
        return Crypto.cat(new byte[] {(byte) v.length}, v);
    }

    /** The length-value fields of an INSTALL command, at least six (missing ones empty). */
    static List<byte[]> lvs(byte[] d) {
        List<byte[]> r = new ArrayList<>();
        for (int i = 0; i < d.length && i + 1 + (d[i] & 0xFF) <= d.length; i += 1 + (d[i] & 0xFF))
            r.add(Crypto.sub(d, i + 1, d[i] & 0xFF));
        while (r.size() < 6) r.add(new byte[0]);
        return r;
    }
}
