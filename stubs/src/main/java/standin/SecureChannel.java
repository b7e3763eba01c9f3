// Stand-in: the card side of a GlobalPlatform secure channel session of the stand-in card (SCP01, SCP02, SCP03,
// SCP11): session keys and cryptograms at INITIALIZE UPDATE, the C-MAC check and C-DECRYPTION of commands, and
// R-MAC/R-ENCRYPTION of responses, computed with the same inputs as the host classes SCPversion01/02/03/11.
package standin;

import static standin.Crypto.aes;
import static standin.Crypto.cat;
import static standin.Crypto.cmac;
import static standin.Crypto.des3;
import static standin.Crypto.pad;
import static standin.Crypto.sub;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;

final class SecureChannel {
    final int scp;                  // 1, 2, 3 or 11
    int level = -1;                 // security level of EXTERNAL AUTHENTICATE (or SCP11 key usage)
    boolean auth, rmac, implicit;
    byte[] senc, smac, srmac, dek;  // dek: the key the host encrypts keys with
    byte[] icv = new byte[8];       // SCP01/02: last C-MAC; SCP03/11: 16-byte MAC chaining value
    byte[] ricv = new byte[8];      // SCP02 R-MAC chaining value
    byte[] hostCryptogram, response;
    int variant;                    // ICV chaining: 1 = encrypted (SCP01 1.15, SCP02 i=15/1A/1B), 2 = plain
    long counter = 1;

    private SecureChannel(int scp) {
        this.scp = scp;
    }

    /** INITIALIZE UPDATE with the key set ks (key ids 1 ENC, 2 MAC, 3 DEK) of kvn; sets response. */
    static SecureChannel initializeUpdate(Card card, Card.Entry sd, int kvn, Map<Integer, Card.Key> ks, byte[] hc) {
        byte[] kenc = ks.get(1).value, kmac = key(ks, 2), kdek = key(ks, 3);
        SecureChannel s = new SecureChannel(ks.get(1).type == 0x88 ? 3 : card.desScp);
        int seq = sd.seq++;
        byte[] head = cat(card.kdd(), new byte[] {(byte) kvn, (byte) s.scp});
        if (s.scp == 1) {
            byte[] cc = Crypto.random(8);
            byte[] d = cat(sub(cc, 4, 4), sub(hc, 0, 4), sub(cc, 0, 4), sub(hc, 4, 4));
            s.senc = des3(kenc, true, null, d);
            s.smac = des3(kmac, true, null, d);
            s.dek = kdek;
            s.hostCryptogram = Crypto.mac3des(s.senc, new byte[8], pad(cat(cc, hc), 8));
            s.response = cat(head, cc, Crypto.mac3des(s.senc, new byte[8], pad(cat(hc, cc), 8)));
        } else if (s.scp == 2) {
            byte[] sq = {(byte) (seq >> 8), (byte) seq}, cc = Crypto.random(6);
            s.keys02(kenc, kmac, kdek, sq);
            s.hostCryptogram = Crypto.mac3des(s.senc, new byte[8], pad(cat(sq, cc, hc), 8));
            s.response = cat(head, sq, cc, Crypto.mac3des(s.senc, new byte[8], pad(cat(hc, sq, cc), 8)));
        } else {
            byte[] sq = {(byte) (seq >> 16), (byte) (seq >> 8), (byte) seq};
            byte[] cc = kdf(kenc, 2, 64, cat(sq, sd.aid));   // pseudo-random card challenge (i = 70)
            byte[] ctx = cat(hc, cc);
            s.senc = kdf(kenc, 4, kenc.length * 8, ctx);
            s.smac = kdf(kmac, 6, kmac.length * 8, ctx);
            s.srmac = kdf(kmac, 7, kmac.length * 8, ctx);
            s.dek = kdek;
            s.hostCryptogram = kdf(s.smac, 1, 64, ctx);
            s.icv = new byte[16];
            s.response = cat(head, new byte[] {0x70}, cc, kdf(s.smac, 0, 64, ctx), sq);
        }
        return s;
    }

    /** SCP02 implicit initiation (i = 0A/0B/1A/1B): C-MAC level with the current sequence counter. */
    static SecureChannel implicit02(Card.Entry sd, Map<Integer, Card.Key> ks) {
        SecureChannel s = new SecureChannel(2);
        int seq = sd.seq++;
        s.keys02(ks.get(1).value, key(ks, 2), key(ks, 3), new byte[] {(byte) (seq >> 8), (byte) seq});
        s.icv = Crypto.retailMac(s.smac, new byte[8], pad(sd.aid, 8));
        s.ricv = Crypto.retailMac(s.srmac, new byte[8], pad(sd.aid, 8));
        s.auth = s.implicit = true;
        s.level = 1;
        return s;
    }

    private static byte[] key(Map<Integer, Card.Key> ks, int id) {
        return (ks.containsKey(id) ? ks.get(id) : ks.get(1)).value;
    }

    private void keys02(byte[] kenc, byte[] kmac, byte[] kdek, byte[] sq) {
        smac = des3(kmac, true, new byte[8], cat(new byte[] {1, 1}, sq, new byte[12]));
        srmac = des3(kmac, true, new byte[8], cat(new byte[] {1, 2}, sq, new byte[12]));
        senc = des3(kenc, true, new byte[8], cat(new byte[] {1, (byte) 0x82}, sq, new byte[12]));
        dek = des3(kdek, true, new byte[8], cat(new byte[] {1, (byte) 0x81}, sq, new byte[12]));
    }

    /** SCP03 key derivation (NIST SP 800-108 counter mode with AES-CMAC), as SCPversion03 computes it. */
    static byte[] kdf(byte[] key, int constant, int bits, byte[] context) {
        byte[] out = new byte[0];
        for (int i = 1; out.length * 8 < bits; i++) {
            byte[] d = cat(new byte[11], new byte[] {(byte) constant, 0, (byte) (bits >> 8), (byte) bits, (byte) i}, context);
            out = cat(out, cmac(key, d));
        }
        return sub(out, 0, bits / 8);
    }

    /** SCP11a (MUTUAL AUTHENTICATE, oce = PK.OCE.ECKA) or SCP11b (INTERNAL AUTHENTICATE, oce = null). */
    static SecureChannel authenticate11(Card card, byte[] data, byte[] oce) {
        byte[] crt = Tlv.find(data, 0xA6), epkOce = Tlv.find(data, 0x5F49);
        if (crt == null || epkOce == null) return null;
        byte[] usage = Tlv.find(crt, 0x95), len = Tlv.find(crt, 0x81), hostId = Tlv.find(crt, 0x84);
        int keyLen = len == null ? 16 : len[0];
        KeyPair eph = Crypto.ecKeyPair();
        byte[] info = new byte[] {usage[0], (byte) 0x88, (byte) keyLen};
        if (hostId != null)
            info = cat(info, Tlv.lv(hostId), Tlv.lv(card.iin), Tlv.lv(card.cin));
        byte[] z = cat(Crypto.ecdh(eph.getPrivate(), epkOce), Crypto.ecdh(card.sdKey.getPrivate(), oce != null ? oce : epkOce));
        byte[] keys = new byte[0];
        for (int i = 1; keys.length < 5 * keyLen; i++)
            keys = cat(keys, Crypto.sha256(cat(z, new byte[] {0, 0, 0, (byte) i}, info)));
        SecureChannel s = new SecureChannel(11);
        byte[] epkSd = Crypto.point(eph.getPublic());
        byte[] receipt = cmac(sub(keys, 0, keyLen), cat(data, Tlv.tlv(0x5F49, epkSd)));
        s.senc = sub(keys, keyLen, keyLen);
        s.smac = sub(keys, 2 * keyLen, keyLen);
        s.srmac = sub(keys, 3 * keyLen, keyLen);
        s.dek = sub(keys, 4 * keyLen, keyLen);
        s.icv = receipt;
        s.level = usage[0] == 0x3C ? 0x33 : 0x11;
        s.auth = s.rmac = true;
        s.response = cat(Tlv.tlv(0x5F49, epkSd), Tlv.tlv(0x86, receipt));
        return s;
    }

    /**
     * Checks the C-MAC of a command and removes it, decrypting C-DECRYPTION data; returns the plain data or null
     * when the MAC does not verify. Before authentication only EXTERNAL AUTHENTICATE is accepted (ICV zero).
     */
    byte[] unwrap(Card.Apdu a) {
        byte[] d = a.data;
        if (d.length < 8 || (!auth && a.ins != 0x82)) return null;
        byte[] body = sub(d, 0, d.length - 8), mac = sub(d, d.length - 8, 8);
        if (scp == 3 || scp == 11) {
            byte[] full = cmac(smac, cat(icv, sub(a.raw, 0, a.dataOff + body.length)));
            if (!Arrays.equals(sub(full, 0, 8), mac)) return null;
            icv = full;
            if (!auth || (level & 2) == 0) return body;
            byte[] iv = aes(senc, true, null, cat(new byte[8], java.nio.ByteBuffer.allocate(8).putLong(counter++).array()));
            return body.length == 0 ? body : Crypto.unpad(aes(senc, false, iv, body));
        }
        byte[] plain = body;
        if (auth && (level & 2) != 0 && body.length > 0) {
            byte[] dec = des3(senc, false, new byte[8], body);
            plain = scp == 1 ? sub(dec, 1, dec[0] & 0xFF) : Crypto.unpad(dec);
            if (plain == null) return null;
        }
        int cla = scp == 1 ? a.cla : implicit ? a.cla & 0xF8 : a.cla & 0xFC;
        int lc = implicit ? plain.length : plain.length + 8;
        byte[] in = pad(cat(new byte[] {(byte) cla, (byte) a.ins, (byte) a.p1, (byte) a.p2},
                a.dataOff == 7 ? new byte[] {0, (byte) (lc >> 8), (byte) lc} : new byte[] {(byte) lc}, plain), 8);
        byte[] zero = new byte[8];
        for (int v = 1; v <= 2; v++) {
            if (variant != 0 && v != variant) continue;
            byte[] iv = !auth ? zero : v == 2 ? icv : scp == 1 ? des3(smac, true, null, icv)
                    : Crypto.cipher("DES", sub(smac, 0, 8), true, null, icv);
            byte[] m = scp == 1 ? Crypto.mac3des(smac, iv, in) : Crypto.retailMac(smac, iv, in);
            if (Arrays.equals(m, mac)) {
                if (auth) variant = v;
                icv = m;
                return plain;
            }
        }
        return null;
    }

    /** EXTERNAL AUTHENTICATE, after unwrap checked its C-MAC. */
    boolean externalAuthenticate(int p1, byte[] cryptogram) {
        if (!Arrays.equals(cryptogram, hostCryptogram)) return false;
        auth = true;
        level = p1;
        rmac = (p1 & 0x10) != 0;
        if (scp == 2 && rmac) ricv = icv.clone();
        return true;
    }

    /** Adds R-MAC (and R-ENCRYPTION) to the response resp (data || SW) of command a (with its plain data). */
    byte[] wrap(Card.Apdu a, byte[] resp) {
        if (!rmac || scp == 1) return resp;
        byte[] data = sub(resp, 0, resp.length - 2), sw = sub(resp, resp.length - 2, 2);
        if (data.length == 0 && !(sw[0] == (byte) 0x90 && sw[1] == 0)) return resp;
        if (scp == 2) {
            int n = a.data.length;   // Lc of the plain command: 00 Lc1 Lc2 for extended data
            byte[] in = cat(new byte[] {(byte) 0x80, (byte) a.ins, (byte) a.p1, (byte) a.p2},
                    a.dataOff == 7 && n > 0 ? new byte[] {0, (byte) (n >> 8), (byte) n} : new byte[] {(byte) n},
                    a.data, new byte[] {(byte) data.length}, data, sw);
            ricv = Crypto.retailMac(srmac, ricv, pad(in, 8));
            return cat(data, ricv, sw);
        }
        if ((level & 0x20) != 0 && data.length > 0) {
            byte[] block = new byte[16];
            block[0] = (byte) 0x80;
            System.arraycopy(java.nio.ByteBuffer.allocate(8).putLong(counter - 1).array(), 0, block, 8, 8);
            data = aes(senc, true, aes(senc, true, null, block), pad(data, 16));
        }
        return cat(data, sub(cmac(srmac, cat(icv, data, sw)), 0, 8), sw);
    }

    /** Decrypts a key value sent under this session's key encryption key. */
    byte[] decryptKey(byte[] enc) {
        return scp >= 3 ? aes(dek, false, new byte[16], enc) : des3(dek, false, null, enc);
    }
}
