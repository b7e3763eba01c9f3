// Stand-in for a smart card: a GlobalPlatform card with its issuer security domain A000000003000000, a registry
// of load files, applications and security domains, keys, logical channels 0-3 (opened by MANAGE CHANNEL or by a
// SELECT on a closed channel), the card OS identification, and secure channels SCP01/02/03/11.
// Every answer is computed from the commands it gets and the state it keeps. Settings (Properties or system
// properties, prefix "standin."): scp (01|02|03, protocol of DES key sets / 03 makes the initial key set AES),
// key (initial key set FF), gp (GlobalPlatform version), os (OS release level), osdate (OS release date),
// iin and cin (issuer and card image numbers, also the SCP11 SIN/SDIN and the receipts' card unique data), hist
// (the ATR's historical bytes, hex, up to 15).
package standin;

import static standin.Crypto.cat;
import static standin.Crypto.hex;
import static standin.Crypto.sub;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class Card {
    private static final byte[] ISD_AID = hex("A000000003000000");
    /** Its SELECT is the card OS identification probe: fabkey, patch, target and mask IDs, custom ID, mask name,
     *  fuse state and ROM info length, ended by 6A82. */
    static final byte[] IDENTIFY = hex("A000000167413000FF");
    /** Start and size of the heap image that memory reads answer from. */
    static final int HEAP = 0x8000, HEAP_SIZE = 0x2000;

    static final class Key {
        final int type;
        final byte[] value;
        byte[] exponent;   // of an RSA public key (type A1, value the modulus)

        Key(int type, byte[] value) {
            this.type = type;
            this.value = value;
        }
    }

    /** A registry entry: load file (modules != null), application, or security domain (keys != null). */
    static final class Entry {
        byte[] aid;
        int state, crs = 1, priority, updates;
        byte[] priv = new byte[3];
        Entry elf, sd;
        List<byte[]> modules;
        TreeMap<Integer, TreeMap<Integer, Key>> keys;
        int seq = 1;

        Entry(byte[] aid, int state) {
            this.aid = aid;
            this.state = state;
        }

        boolean isSd() {
            return keys != null;
        }
    }

    static final class Apdu {
        int cla, ins, p1, p2, dataOff = 5;
        byte[] raw, data;
    }

    final int desScp;
    final byte[] iin, cin;
    final KeyPair caKey = Crypto.ecKeyPair(), sdKey = Crypto.ecKeyPair();
    private final int scp;
    private final byte[] defaultKey, gp, sdCert, osLevel, osDate;
    private final byte[] hist;
    private final List<Entry> registry = new ArrayList<>();
    private final Entry isd = new Entry(ISD_AID, 0x0F);
    private final boolean[] open = new boolean[4];
    private final Entry[] selected = new Entry[4];
    private final SecureChannel[] sessions = new SecureChannel[4];
    private final byte[][] oce = new byte[4][];
    private final Map<Integer, byte[]> objects = new HashMap<>();
    private Entry loading, personalizing;
    private ByteArrayOutputStream loadData;
    private byte[] loadInfo, keyChain = new byte[0], pin;
    private int nextBlock, receiptCounter, pinLimit = 3;
    private boolean pinBlocked;
    private String lastError = "";

    public Card(Properties settings) {
        scp = Integer.parseInt(setting(settings, "scp", "02"));
        desScp = scp == 1 ? 1 : 2;
        defaultKey = hex(setting(settings, "key", "404142434445464748494A4B4C4D4E4F"));
        gp = version(setting(settings, "gp", "2.2.1"));
        byte[] os = version(setting(settings, "os", "2.1.1"));
        osLevel = new byte[] {os[0], (byte) (os[1] << 4 | os[2])};
        LocalDate d = LocalDate.parse(setting(settings, "osdate", "2002-10-27"));
        int days = d.getDayOfYear();
        osDate = new byte[] {(byte) (d.getYear() % 10 << 4 | days / 100), (byte) (days / 10 % 10 << 4 | days % 10)};
        iin = hex(setting(settings, "iin", "0102030405"));
        cin = hex(setting(settings, "cin", "0000000001"));
        hist = hex(setting(settings, "hist", hex("GP STANDIN".getBytes())));
        isd.priv = new byte[] {(byte) 0x9E, 0, 0};
        initKeys(isd);
        registry.add(isd);
        Entry ssd = new Entry(hex("A0000000035350"), 0x01);
        ssd.modules = new ArrayList<>(List.of(hex("A000000003535041")));
        ssd.sd = isd;
        registry.add(ssd);
        Entry rmiPackage = new Entry(RmiApplet.PACKAGE, 0x01), rmi = new Entry(RmiApplet.AID, 0x07);
        rmiPackage.modules = new ArrayList<>(List.of(RmiApplet.AID));
        rmiPackage.sd = rmi.sd = isd;
        rmi.elf = rmiPackage;
        registry.addAll(List.of(rmiPackage, rmi));
        String today = LocalDate.now().toString().replace("-", "");
        byte[] body = cat(Tlv.tlv(0x93, cin), Tlv.tlv(0x42, iin), Tlv.tlv(0x5F20, cat(iin, cin)),
                Tlv.tlv(0x95, new byte[] {0, (byte) 0x80}), Tlv.tlv(0x5F25, hex(today)),
                Tlv.tlv(0x5F24, hex((Integer.parseInt(today.substring(0, 4)) + 20) + today.substring(4))),
                Tlv.tlv(0x45, cin), Tlv.tlv(0x7F49, cat(Tlv.tlv(0xB0, Crypto.point(sdKey.getPublic())),
                        Tlv.tlv(0xF0, new byte[1]))));
        sdCert = Tlv.tlv(0x7F21, cat(body, Tlv.tlv(0x5F37, Crypto.sign(caKey.getPrivate(), body))));
        powerUp();
    }

    private static String setting(Properties p, String name, String def) {
        return p.getProperty("standin." + name, System.getProperty("standin." + name, def));
    }

    private static byte[] version(String v) {
        String[] s = (v + ".0.0").split("\\.");
        return new byte[] {(byte) Integer.parseInt(s[0]), (byte) Integer.parseInt(s[1]), (byte) Integer.parseInt(s[2])};
    }

    private void initKeys(Entry sd) {
        sd.keys = new TreeMap<>();
        TreeMap<Integer, Key> ks = new TreeMap<>();
        for (int id = 1; id <= 3; id++) ks.put(id, new Key(scp == 3 ? 0x88 : 0x80, defaultKey));
        sd.keys.put(0xFF, ks);
    }

    /** PK.CA-KLCC.ECDSA: public key (04||X||Y, hex) of the CA that signs the card's SCP11 certificate. */
    public String caPublicKey() {
        return hex(Crypto.point(caKey.getPublic()));
    }

    /** The private key of that CA (hex), usable as SK.CA-KLOC.ECDSA: the card trusts OCE certificates it signs. */
    public String caPrivateKey() {
        byte[] s = ((ECPrivateKey) caKey.getPrivate()).getS().toByteArray();
        return hex(sub(cat(new byte[32], s), s.length, 32));
    }

    public String sdIdNumber() {
        return hex(iin);
    }

    public String sdImageNumber() {
        return hex(cin);
    }

    public synchronized String lastError() {
        return lastError;
    }

    /** Power-up: closes channels and sessions and selects the issuer security domain; returns the ATR. */
    public synchronized byte[] powerUp() {
        Arrays.fill(open, false);
        Arrays.fill(selected, null);
        Arrays.fill(sessions, null);
        Arrays.fill(oce, null);
        open[0] = true;
        selected[0] = isd;
        loading = personalizing = null;
        byte[] atr = cat(new byte[] {0x3B, (byte) (0x80 | hist.length)}, hex("8001"), hist, new byte[1]);
        for (int i = 1; i < atr.length - 1; i++) atr[atr.length - 1] ^= atr[i];
        return atr;
    }

    /** Processes one command APDU and returns the response APDU (data || SW). */
    public synchronized byte[] process(byte[] raw) {
        try {
            return dispatch(raw);
        } catch (RuntimeException e) {
            lastError = String.valueOf(e);
            return sw(0x6F00);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] ok(byte[] data) {
        return cat(data, sw(0x9000));
    }

    static Apdu parse(byte[] raw) {
        if (raw.length < 4) return null;
        Apdu a = new Apdu();
        a.raw = raw;
        a.cla = raw[0] & 0xFF;
        a.ins = raw[1] & 0xFF;
        a.p1 = raw[2] & 0xFF;
        a.p2 = raw[3] & 0xFF;
        int lc = 0;
        if (raw.length > 5) {
            lc = raw[4] & 0xFF;
            if (lc == 0 && raw.length >= 7) {
                lc = raw.length == 7 ? 0 : (raw[5] & 0xFF) << 8 | raw[6] & 0xFF;   // 7 bytes: 00 Le1 Le2
                a.dataOff = 7;
            }
            int rest = raw.length - a.dataOff - lc;
            if (rest < 0 || (a.dataOff == 7 ? rest != 0 && rest != 2 : rest > 1)) return null;
        }
        a.data = sub(raw, Math.min(raw.length, a.dataOff), lc);
        return a;
    }

    private byte[] dispatch(byte[] raw) {
        Apdu a = parse(raw);
        if (a == null) return sw(0x6700);
        boolean further = (a.cla & 0x40) != 0;
        int ch = further ? 4 + (a.cla & 0x0F) : a.cla & 3;
        boolean sm = further ? (a.cla & 0x20) != 0 : (a.cla & 0x0C) != 0;
        if (ch >= 4 || !open[ch] && a.ins != 0xA4) return sw(0x6881);
        if (a.ins == 0x70) return manageChannel(a, ch);
        if (a.ins == 0xA4) return select(a, ch);
        if (a.cla == 0x80 && a.ins == 0xB0) return readMemory(a);
        Entry sd = selected[ch];
        if (RmiApplet.isInstance(sd)) return RmiApplet.invoke(a);
        if (sd == null || !sd.isSd()) return sw(0x6D00);
        SecureChannel sc = sessions[ch];
        if (sm && sc == null && desScp == 2 && firstKvn(sd) >= 0 && sd.keys.get(firstKvn(sd)).get(1).type != 0x88)
            sc = sessions[ch] = SecureChannel.implicit02(sd, sd.keys.get(firstKvn(sd)));
        boolean wrapped = sc != null && sc.auth;
        if (sc != null && (sc.auth ? (sc.level & 1) != 0 : sm && a.ins == 0x82)) {
            if (sm) {
                byte[] plain = sc.unwrap(a);
                if (plain == null) {
                    sessions[ch] = null;
                    return sw(0x6982);
                }
                a.data = plain;
            } else if ("50 82 88 2A CA".contains(String.format("%02X", a.ins))) {
                sessions[ch] = sc = null;
                wrapped = false;
            } else {
                sessions[ch] = null;
                return sw(0x6982);
            }
        } else if (sm && (sc == null || !sc.auth)) {
            return sw(0x6982);
        }
        byte[] resp = command(a, ch, sd, sc);
        if (wrapped && sessions[ch] == sc) {
            sc.rmac |= sc.scp == 2 && a.ins == 0x78;   // END R-MAC: its response carries the R-MAC
            resp = sc.wrap(a, resp);
            if (sc.scp == 2 && (a.ins == 0x7A || a.ins == 0x78)) sc.rmac = a.ins == 0x7A && (a.p1 & 0x10) != 0;
        }
        return resp;
    }

    private byte[] command(Apdu a, int ch, Entry sd, SecureChannel sc) {
        switch (a.ins) {
            case 0x50:
                return initializeUpdate(a, ch, sd);
            case 0x82:
                // With an INITIALIZE UPDATE pending this is EXTERNAL AUTHENTICATE, whatever its cryptogram starts with.
                if (a.data.length > 0 && a.data[0] == (byte) 0xA6 && (sc == null || sc.auth)) return authenticate11(a, ch, true);
                if (sc == null || sc.auth) return sw(0x6985);
                if (sc.externalAuthenticate(a.p1, a.data)) return sw(0x9000);
                sessions[ch] = null;
                return sw(0x6300);
            case 0x88:
                return authenticate11(a, ch, false);
            case 0x2A:
                return performSecurityOperation(a, ch, sd);
            case 0xCA:
                return getData(a, sd);
            default:
        }
        if (!"F2 F0 E6 E8 E4 D8 E2 DA 24 7A 78".contains(String.format("%02X", a.ins))) return sw(0x6D00);
        if (sc == null || !sc.auth) return sw(0x6982);
        switch (a.ins) {
            case 0xF2:
                return getStatus(a);
            case 0xF0:
                return setStatus(a);
            case 0xE6:
                return install(a, sd);
            case 0xE8:
                return load(a);
            case 0xE4:
                return delete(a, sd);
            case 0xD8:
                return putKey(a, sd, sc);
            case 0xE2:
                return storeData(a, sd, sc);
            case 0xDA:
                if ((a.p1 << 8 | a.p2) != 0x4F) objects.put(a.p1 << 8 | a.p2, a.data);
                else if (a.data.length < 5 || a.data.length > 16) return sw(0x6A80);
                else sd.aid = a.data;
                return sw(0x9000);
            case 0x24:
                return pin(a);
            default:
                return sw(sc.scp == 1 || sc.scp == 11 ? 0x6D00 : 0x9000);
        }
    }

    // ---------------- selection and channels ----------------

    private Entry find(byte[] aid) {
        for (Entry e : registry) if (Arrays.equals(e.aid, aid)) return e;
        return null;
    }

    private static boolean startsWith(byte[] aid, byte[] prefix) {
        return aid.length >= prefix.length && Arrays.equals(sub(aid, 0, prefix.length), prefix);
    }

    private byte[] select(Apdu a, int ch) {
        if (a.p1 != 0x04) return sw(0x6A86);
        Entry found = a.data.length == 0 ? isd : null;
        boolean passed = (a.p2 & 0x02) == 0;
        for (Entry e : registry) {
            if (found != null) break;
            if (e == selected[ch] && !passed) passed = true;
            else if (passed && e.modules == null && startsWith(e.aid, a.data) && (e == isd || (e.state & 0x87) == 0x07))
                found = e;
        }
        if (found == null && Arrays.equals(a.data, IDENTIFY))
            return cat(hex("0000012A00000000"), "STANDN".getBytes(), hex("0100"), sw(0x6A82));
        if (found == null || isd.state == 0xFF) return sw(0x6A82);
        open[ch] = true;
        selected[ch] = found;
        sessions[ch] = null;
        oce[ch] = null;
        personalizing = null;
        if (RmiApplet.isInstance(found)) return ok(RmiApplet.select(a.p2));
        if (!found.isSd() || (a.p2 & 0x0C) == 0x0C) return sw(0x9000);
        byte[] a5 = cat(Tlv.tlv(0x73, recognition()), Tlv.tlv(0x9F65, new byte[] {(byte) 0xFF}));
        return ok(Tlv.tlv(0x6F, cat(Tlv.tlv(0x84, found.aid), Tlv.tlv(0xA5, a5))));
    }

    private byte[] manageChannel(Apdu a, int ch) {
        int n = a.p2;
        if (a.p1 == 0x00) {
            if (n == 0) for (n = 1; n < 4 && open[n]; n++) ;
            if (n >= 4 || open[n]) return sw(n >= 4 && a.p2 == 0 ? 0x6A81 : 0x6A86);
            open[n] = true;
            selected[n] = ch == 0 ? isd : selected[ch];
            sessions[n] = null;
            oce[n] = null;
            return a.p2 == 0 ? ok(new byte[] {(byte) n}) : sw(0x9000);
        }
        if (a.p1 != 0x80) return sw(0x6A86);
        if (n == 0) n = ch;
        if (n == 0 || n >= 4 || !open[n]) return sw(0x6A86);
        open[n] = false;
        selected[n] = null;
        sessions[n] = null;
        return sw(0x9000);
    }

    // ---------------- data objects ----------------

    private byte[] recognition() {
        byte[] oid = hex("2A864886FC6B"), i = {0, 5, 0x15, 0x70};
        return cat(Tlv.tlv(0x06, cat(oid, new byte[] {1})), Tlv.tlv(0x60, Tlv.tlv(0x06, cat(oid, new byte[] {2}, gp))),
                Tlv.tlv(0x63, Tlv.tlv(0x06, cat(oid, new byte[] {3}))),
                Tlv.tlv(0x64, Tlv.tlv(0x06, cat(oid, new byte[] {4, (byte) scp, i[scp]}))));
    }

    /** CPLC: OS release date and level from the settings os/osdate, IC serial number from cin. */
    private byte[] cplc() {
        byte[] ser = sub(cat(new byte[4], cin), cin.length, 4);
        return cat(hex("000100010001"), osDate, osLevel, osDate, ser, hex("00010001"), osDate, hex("0001"), osDate,
                hex("0001"), osDate, hex("00000001"), hex("0001"), osDate, hex("00000001"));
    }

    byte[] kdd() {
        return sub(cat(iin, cin, new byte[10]), 0, 10);
    }

    private byte[] getData(Apdu a, Entry sd) {
        int tag = a.p1 << 8 | a.p2;
        byte[] v = objects.get(tag);
        if (tag == 0x9F7F) v = cplc();
        else if (tag == 0x66) v = Tlv.tlv(0x73, recognition());
        else if (tag == 0x42) v = iin;
        else if (tag == 0x45) v = cin;
        else if (tag == 0xBF21) v = sdCert;
        else if (tag == 0xC1) return ok(cat(hex("00C102"), new byte[] {(byte) (sd.seq >> 8), (byte) sd.seq}));
        else if (tag == 0xE0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sd.keys.forEach((kvn, ks) -> ks.forEach((id, k) -> out.writeBytes(Tlv.tlv(0xC0,
                    new byte[] {(byte) (int) id, (byte) (int) kvn, (byte) k.type, (byte) k.value.length}))));
            v = out.toByteArray();
        }
        return v == null ? sw(0x6A88) : ok(Tlv.tlv(tag, v));
    }

    // ---------------- memory ----------------

    /** 80 B0 00 00 04 address(4) Le: Le bytes of the heap image (at HEAP). */
    private byte[] readMemory(Apdu a) {
        byte[] heap = heap();
        int addr = a.data.length == 4 ? (int) Long.parseLong(hex(a.data), 16) - HEAP : -1;
        int le = a.raw.length == a.dataOff + 5 ? a.raw[a.raw.length - 1] & 0xFF : -1, n = le == 0 ? 256 : le;
        return addr < 0 || n < 0 || addr + n > heap.length ? sw(0x6B00) : ok(sub(heap, addr, n));
    }

    /**
     * The heap image: per registry entry a package block (load file) or an instance object and its AID
     * (application, security domain), a free block up to the end and the end mark. Block header: state (0x80
     * allocated, low bits the type: 0 Object, 1 byte[], 7 package), length of the data (signed), 2 reserved
     * bytes, owner (1 + the index of the load file in the registry; 0 for the card's own objects).
     */
    private byte[] heap() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Entry e : registry) {
            int owner = e.modules != null ? registry.indexOf(e) + 1 : registry.indexOf(e.elf) + 1;
            if (e.modules != null) out.writeBytes(block(0x87, owner, Tlv.lv(e.aid)));
            else out.writeBytes(cat(block(0x80, owner, cat(new byte[] {(byte) e.state}, e.priv)), block(0x81, owner, e.aid)));
        }
        int free = HEAP_SIZE - out.size() - 7 - 3;
        if (free >= 0) out.writeBytes(block(0x00, 0, new byte[free]));
        return cat(out.toByteArray(), hex("00FFF9"));
    }

    private static byte[] block(int state, int owner, byte[] data) {
        return cat(new byte[] {(byte) state, (byte) (data.length >> 8), (byte) data.length, 0, 0, (byte) (owner >> 8), (byte) owner}, data);
    }

    // ---------------- registry ----------------

    private byte[] getStatus(Apdu a) {
        boolean tagged = (a.p2 & 0x02) != 0;
        byte[] filter = Tlv.find(a.data, 0x4F), tags = Tlv.find(a.data, 0x5C);
        boolean crs = a.p1 == 0x40 && !tagged && (tags != null || filter != null && filter.length > 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Entry e : registry) {
            boolean elf = e.modules != null;
            if (a.p1 == 0x80 ? e != isd : a.p1 == 0x40 ? e == isd || elf : a.p1 != 0x20 && a.p1 != 0x10 || !elf) continue;
            if (filter != null && !startsWith(e.aid, filter)) continue;
            if (crs) {
                out.writeBytes(Tlv.tlv(0x61, crsStatus(e, tags)));
            } else if (tagged) {
                byte[] t = cat(Tlv.tlv(0x4F, e.aid), Tlv.tlv(0x9F70, new byte[] {(byte) e.state}));
                if (!elf) t = cat(t, Tlv.tlv(0xC5, sub(e.priv, 0, (gp[0] << 8 | gp[1]) >= 0x202 ? 3 : 1)));
                if (e.elf != null) t = cat(t, Tlv.tlv(0xC4, e.elf.aid));
                if (elf && a.p1 == 0x10) for (byte[] m : e.modules) t = cat(t, Tlv.tlv(0x84, m));
                if (e.sd != null) t = cat(t, Tlv.tlv(0xCC, e.sd.aid));
                out.writeBytes(Tlv.tlv(0xE3, t));
            } else {
                out.writeBytes(cat(Tlv.lv(e.aid), new byte[] {(byte) e.state, e.priv[0]}));
                if (elf && a.p1 == 0x10) out.write(e.modules.size());
                if (elf && a.p1 == 0x10) for (byte[] m : e.modules) out.writeBytes(Tlv.lv(m));
            }
        }
        return out.size() == 0 ? sw(0x6A88) : ok(out.toByteArray());
    }

    /** A CRS status template: the tags asked for in 5C, else 4F, 9F70, 80 and 81. */
    private byte[] crsStatus(Entry e, byte[] tags) {
        List<Integer> want = new ArrayList<>(List.of(0x4F, 0x9F70, 0x80, 0x81));
        if (tags != null) want.clear();
        for (int i = 0; tags != null && i < tags.length; i++)
            want.add((tags[i] & 0x1F) == 0x1F && i + 1 < tags.length ? (tags[i] & 0xFF) << 8 | tags[++i] & 0xFF : tags[i] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int t : want) {
            byte[] v = t == 0x4F ? e.aid : t == 0x9F70 ? new byte[] {(byte) e.state, (byte) e.crs}
                    : t == 0x80 ? new byte[] {(byte) (e.updates >> 8), (byte) e.updates}
                    : t == 0x81 ? new byte[] {(byte) e.priority} : t == 0xC4 && e.elf != null ? e.elf.aid : null;
            if (v != null) out.writeBytes(Tlv.tlv(t, v));
        }
        return out.toByteArray();
    }

    private byte[] setStatus(Apdu a) {
        if (a.p1 == 0x80) {
            // Any P2 becomes the issuer security domain's life cycle state with no check of the
            // transition, whereas a GlobalPlatform card refuses to move back to an earlier state;
            // FF makes every later SELECT answer 6A82.
            isd.state = a.p2;
            return sw(0x9000);
        }
        if (a.p1 == 0x40 || a.p1 == 0x60) {
            Entry e = find(a.data);
            if (e == null || e.modules != null) return sw(0x6A88);
            for (Entry x : registry)
                if (x == e || a.p1 == 0x60 && x.sd == e && x.modules == null)
                    x.state = a.p2 == 0x80 ? x.state | 0x80 : a.p2 == 0 ? x.state & 0x7F : a.p2;
            return sw(0x9000);
        }
        if (a.p1 != 1 && a.p1 != 2 && a.p1 != 4) return sw(0x6A86);
        for (Object[] t : Tlv.parse(a.data)) {
            Entry e = (Integer) t[0] == 0x4F ? find((byte[]) t[1]) : null;
            if ((Integer) t[0] == 0x4F && e == null) return sw(0x6A88);
            if (e == null) continue;
            if (a.p1 == 1) e.crs = (a.p2 & 1) != 0 ? 1 : 0x80;
            if (a.p1 == 2) e.priority = a.p2;
            e.updates++;
        }
        return sw(0x9000);
    }

    private byte[] install(Apdu a, Entry sd) {
        List<byte[]> f = Tlv.lvs(a.data);
        int p1 = a.p1 & 0x7F;
        byte[] info, token = f.get(5);
        int n = p1 == 0x02 ? 4 : 5, off = 0;
        for (int i = 0; i < n; i++) off += 1 + f.get(i).length;
        // Personalization has no token; registry update tokens (no command makes them) are taken as they come.
        if (p1 != 0x20 && p1 != 0x40 && !tokenValid(a, sd, off, f.get(n))) return sw(0x6982);
        if (p1 == 0x02) {
            if (find(f.get(0)) != null) return sw(0x6985);
            Entry elf = new Entry(f.get(0), 0x01);
            elf.modules = new ArrayList<>();
            elf.sd = f.get(1).length > 0 ? find(f.get(1)) : sd;
            if (elf.sd == null || !elf.sd.isSd()) return sw(0x6A88);
            if (f.get(3).length > 0 && f.get(3)[0] == 0x35) {
                registry.add(elf);
                return ok(new byte[1]);
            }
            loading = elf;
            loadData = new ByteArrayOutputStream();
            nextBlock = 0;
            loadInfo = f.get(4).length > 0 ? cat(Tlv.lv(f.get(0)), Tlv.lv(f.get(1))) : null;
            return ok(new byte[1]);
        }
        Entry app = find(f.get(2));
        if ((p1 & 0x04) != 0) {
            Entry elf = find(f.get(0));
            byte[] aid = f.get(2).length > 0 ? f.get(2) : f.get(1);
            if (elf == null || elf.modules == null || !elf.modules.isEmpty()
                    && elf.modules.stream().noneMatch(m -> Arrays.equals(m, f.get(1)))) return sw(0x6A88);
            if (find(aid) != null) return sw(0x6985);
            app = new Entry(aid, (p1 & 0x08) != 0 ? 0x07 : 0x03);
            app.priv = sub(cat(f.get(3), new byte[3]), 0, 3);
            app.elf = elf;
            app.sd = sd;
            if ((app.priv[0] & 0x80) != 0) initKeys(app);
            registry.add(app);
            info = cat(Tlv.lv(f.get(0)), Tlv.lv(aid));
        } else if (app == null || app.modules != null && p1 != 0x10) {
            return sw(p1 == 0x08 || p1 == 0x10 || p1 == 0x20 || p1 == 0x40 ? 0x6A88 : 0x6A86);
        } else if (p1 == 0x08) {
            app.state |= 0x07;
            if (f.get(3).length > 0) app.priv[0] |= f.get(3)[0];
            info = null;
        } else if (p1 == 0x10 || p1 == 0x40) {
            Entry to = f.get(0).length > 0 ? find(f.get(0)) : null;
            if (f.get(0).length > 0 && (to == null || !to.isSd())) return sw(0x6A88);
            if (to != null) app.sd = to;
            if (p1 == 0x40 && f.get(3).length > 0) app.priv = sub(cat(f.get(3), new byte[3]), 0, 3);
            info = p1 == 0x10 ? cat(Tlv.lv(sd.aid), Tlv.lv(app.aid), Tlv.lv(f.get(0)))
                    : cat(Tlv.lv(f.get(0)), Tlv.lv(app.aid));
        } else if (p1 == 0x20) {
            personalizing = app;
            info = null;
        } else {
            return sw(0x6A86);
        }
        return confirm(token.length > 0 ? info : null);
    }

    private byte[] load(Apdu a) {
        if (loading == null) return sw(0x6985);
        if (a.p2 != (nextBlock++ & 0xFF)) return sw(0x6A86);
        loadData.writeBytes(a.data);
        if ((a.p1 & 0x80) == 0) return ok(new byte[1]);
        Entry elf = loading;
        loading = null;
        if (!loadFile(loadData.toByteArray(), elf)) return sw(0x6A80);
        registry.add(elf);
        return confirm(loadInfo);
    }

    /** Registers the package of a load file (Header component) and its applets (Applet component). */
    private static boolean loadFile(byte[] f, Entry elf) {
        int i = 0;
        while (i < f.length && f[i] == (byte) 0xE2) i = Tlv.len(f, i + 1)[1] + Tlv.len(f, i + 1)[0];
        // A ciphered load file data block (D4) is accepted without being decrypted, so the load
        // file is registered with no modules.
        if (i < f.length && f[i] == (byte) 0xD4) return true;
        if (i >= f.length || f[i] != (byte) 0xC4) return false;
        int[] l = Tlv.len(f, i + 1);
        int end = Math.min(f.length, l[1] + l[0]);
        boolean header = false;
        for (i = l[1]; i + 3 <= end; ) {
            int tag = f[i], b = i + 3;
            i = b + ((f[i + 1] & 0xFF) << 8 | f[i + 2] & 0xFF);
            if (i > end) return false;
            if (tag == 1) {
                if (!Crypto.hex(sub(f, b, 4)).equals("DECAFFED") || !Arrays.equals(sub(f, b + 10, f[b + 9]), elf.aid))
                    return false;
                header = true;
            }
            for (int k = 0, p = b + 1; tag == 3 && k < (f[b] & 0xFF); k++, p += 3 + (f[p] & 0xFF))
                elf.modules.add(sub(f, p + 1, f[p] & 0xFF));
        }
        return header;
    }

    private byte[] delete(Apdu a, Entry sd) {
        byte[] aid = Tlv.find(a.data, 0x4F), token = Tlv.find(a.data, 0x9E), b6 = Tlv.find(a.data, 0xB6);
        if (aid == null) {
            byte[] id = Tlv.find(a.data, 0xD0), kvn = Tlv.find(a.data, 0xD2);
            boolean any = false;
            for (Map.Entry<Integer, TreeMap<Integer, Key>> ks : sd.keys.entrySet())
                if (kvn == null || ks.getKey() == (kvn[0] & 0xFF))
                    any |= id == null ? ks.getValue().keySet().removeIf(x -> true) : ks.getValue().remove(id[0] & 0xFF) != null;
            sd.keys.values().removeIf(Map::isEmpty);
            return any && (id != null || kvn != null) ? ok(new byte[1]) : sw(0x6A88);
        }
        int off = a.data.length;
        for (Object[] t : Tlv.parse(a.data)) if ((Integer) t[0] == 0x9E) off = (Integer) t[2];
        if (!tokenValid(a, sd, off, token == null ? new byte[0] : token)) return sw(0x6982);
        Entry e = find(aid);
        if (e == null) return sw(0x6A88);
        if (e == isd) return sw(0x6985);
        List<Entry> gone = new ArrayList<>(List.of(e));
        for (Entry x : registry) {
            if (x == e || x.elf != e && x.sd != e) continue;
            if ((a.p2 & (e.isSd() ? 0xC0 : 0x80)) == 0) return sw(0x6985);
            gone.add(x);
        }
        registry.removeAll(gone);
        for (int c = 0; c < 4; c++) if (gone.contains(selected[c])) selected[c] = isd;
        byte[] info = Tlv.lv(aid);
        if (b6 != null) {
            for (int t : new int[] {0x42, 0x45, 0x93}) if (Tlv.find(b6, t) != null) info = cat(info, Tlv.lv(Tlv.find(b6, t)));
        }
        return confirm(token != null && token.length > 0 ? info : null);
    }

    /**
     * A delegated management token: needed unless the security domain is the issuer security domain or has the
     * Authorized Management privilege; it must verify over the command from P1 up to the token field (off bytes of
     * data) with a public key of key set 70 of the issuer security domain: RSA (SHA-1, PKCS#1) or EC (SHA-256).
     */
    private boolean tokenValid(Apdu a, Entry sd, int off, byte[] token) {
        if (token.length == 0) return sd == isd || (sd.priv[1] & 0x40) != 0;
        byte[] data = cat(new byte[] {(byte) a.p1, (byte) a.p2, (byte) off}, sub(a.data, 0, off));
        for (Key k : isd.keys.getOrDefault(0x70, new TreeMap<>()).values())
            if (k.type == 0xA1 ? Crypto.verifyRsa(k.value, k.exponent, data, token)
                    : k.type == 0xB0 && Crypto.verify(k.value.length == 64 ? cat(new byte[] {4}, k.value) : k.value, data, token))
                return true;
        return false;
    }

    /** "00" or a delegated management receipt over the confirmation counter, card unique data and info. */
    private byte[] confirm(byte[] info) {
        if (info == null) return ok(new byte[1]);
        receiptCounter++;
        byte[] tail = cat(new byte[] {2, (byte) (receiptCounter >> 8), (byte) receiptCounter}, Tlv.lv(kdd()));
        TreeMap<Integer, Key> ks = isd.keys.get(0x71);
        byte[] key = ks != null && ks.containsKey(1) ? ks.get(1).value : defaultKey;
        byte[] conf = cat(new byte[] {8}, Crypto.retailMac(key, new byte[8], Crypto.pad(cat(tail, info), 8)), tail);
        return ok(cat(new byte[] {(byte) conf.length}, conf));
    }

    // ---------------- keys ----------------

    private int firstKvn(Entry sd) {
        for (Map.Entry<Integer, TreeMap<Integer, Key>> ks : sd.keys.entrySet())
            if (ks.getValue().keySet().containsAll(List.of(1, 2, 3)) && (ks.getValue().get(1).type & 0xF0) == 0x80)
                return ks.getKey();
        return -1;
    }

    private byte[] initializeUpdate(Apdu a, int ch, Entry sd) {
        sessions[ch] = null;
        if (a.data.length != 8) return sw(0x6700);
        int kvn = a.p1 == 0 ? firstKvn(sd) : a.p1;
        TreeMap<Integer, Key> ks = sd.keys.get(kvn);
        if (ks == null || !ks.containsKey(1) || (ks.get(1).type & 0xF0) != 0x80) return sw(0x6A88);
        sessions[ch] = SecureChannel.initializeUpdate(this, sd, kvn, ks, a.data);
        return ok(sessions[ch].response);
    }

    private byte[] putKey(Apdu a, Entry sd, SecureChannel sc) {
        byte[] d = cat(keyChain, a.data);
        keyChain = (a.p1 & 0x80) != 0 ? d : new byte[0];
        if ((a.p1 & 0x80) != 0) return sw(0x9000);
        int i = 0, kvn = a.p1, id = a.p2 & 0x7F;
        if (d.length > 0 && (d[0] & 0x80) == 0) kvn = d[i++];
        TreeMap<Integer, Key> ks = a.p1 == 0 ? sd.keys.getOrDefault(kvn, new TreeMap<>()) : sd.keys.get(a.p1);
        if (ks == null) return sw(0x6A88);
        ks = new TreeMap<>(ks);   // the card's keys change only once the whole command is taken
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(kvn);
        while (i + 2 <= d.length && d[i] != 0) {
            int type = d[i] & 0xFF;
            int[] l = Tlv.len(d, i + 1);
            byte[] v = sub(d, l[1], l[0]);
            i = l[1] + l[0];
            if ((type & 0xF0) == 0x80) {
                // AES: key length, then the key padded to whole blocks and encrypted
                byte[] key = type == 0x88 && v.length % 16 == 1 ? sub(sc.decryptKey(sub(v, 1, v.length - 1)), 0, v[0] & 0xFF) : sc.decryptKey(v);
                if (i < d.length) i += 1 + (d[i] & 0xFF);
                out.writeBytes(Crypto.kcv(key, type == 0x88));
                ks.put(id++, new Key(type, key));
            } else {
                if (type == 0xA1 || type == 0xB0 || type == 0xC2) ks.put(id, new Key(type, v));
                if (type == 0xA0 && ks.containsKey(id)) ks.get(id).exponent = v;
                if (i < d.length && d[i] == 0) i++;   // the empty check value of a public key component
            }
        }
        if (a.p1 != 0) sd.keys.remove(a.p1);
        sd.keys.put(kvn, ks);
        return ok(out.toByteArray());
    }

    private byte[] storeData(Apdu a, Entry sd, SecureChannel sc) {
        byte[] d = a.data;
        // While an INSTALL [for personalization] is pending, the data is answered with 9000 and
        // dropped, whereas a GlobalPlatform card passes it to the application being personalized.
        if (personalizing != null) return sw(0x9000);
        if (d.length >= 66 && d[0] == (byte) 0x8F) {
            TreeMap<Integer, Key> ks = new TreeMap<>();
            for (int k = 0; k < 3; k++) ks.put(k + 1, new Key(d[56] & 0xFF, sc.decryptKey(sub(d, 3 + 16 * k, 16))));
            sd.keys.remove(d[54] & 0xFF);   // 54: key set replaced (0 = add), 55: new key set version
            sd.keys.put(d[55] & 0xFF, ks);
        } else if (d.length > 131 && d[0] == (byte) 0x91 && d[1] == 2) {   // DAP key: key set 73, key 1, modulus at 3
            sd.keys.computeIfAbsent(0x73, x -> new TreeMap<>()).put(1, new Key(0xA1, sub(d, 3, 128)));
        } else if (d.length > 3 && d[1] == (byte) 0xB9) {
            sd.keys.remove(d[0] & 0xFF);   // the key set replaced (0 adds)
            int[] l = Tlv.len(d, 2);
            int p = l[1] + l[0];
            for (Object[] t : Tlv.parse(sub(d, l[1], l[0]))) {
                byte[] b9 = (byte[]) t[1];
                int n = d[p + 2] & 0xFF, kvn = Tlv.find(b9, 0x83)[0] & 0xFF;
                sd.keys.computeIfAbsent(kvn, x -> new TreeMap<>()).put(Tlv.find(b9, 0x82)[0] & 0xFF,
                        new Key(Tlv.find(b9, 0x80)[0] & 0xFF, sub(sc.decryptKey(sub(d, p + 3, n)), 0, Tlv.find(b9, 0x81)[0] & 0xFF)));
                p += 3 + n;
            }
        } else {
            int o = d.length > 2 && d[0] == 0 && d[1] == 0x70 ? 2 : 0;
            if (d.length > o + 1 && d[o] == 0x4F && o + 2 + d[o + 1] == d.length) sd.aid = sub(d, o + 2, d[o + 1]);
        }
        return sw(0x9000);
    }

    private byte[] pin(Apdu a) {
        if (a.p1 == 0 && a.data.length > 0) pin = a.data;
        if (a.p1 == 0) pinBlocked = false;
        else if (a.p1 == 1 && (a.p2 & 0x80) != 0) pinLimit = a.p2 & 0x0F;
        if (a.p1 == 1 && (a.p2 & 0x40) != 0) pin = a.data;
        if (a.p1 == 2) pinBlocked = a.p2 == 0x80;
        return sw(a.p1 > 2 ? 0x6A86 : 0x9000);
    }

    // ---------------- SCP11 ----------------

    private byte[] performSecurityOperation(Apdu a, int ch, Entry sd) {
        byte[] cert = Tlv.find(a.data, 0x7F21);
        byte[] pk = cert == null ? null : Tlv.find(cert, 0x7F49);
        byte[] pub = pk == null ? null : Tlv.find(pk, 0xB0);
        if (pub == null) return sw(0x6A80);
        byte[] body = null, sig = null;
        for (Object[] t : Tlv.parse(cert))
            if ((Integer) t[0] == 0x5F37) {
                body = sub(cert, 0, (Integer) t[2]);
                sig = (byte[]) t[1];
            }
        List<byte[]> trusted = new ArrayList<>(List.of(Crypto.point(caKey.getPublic())));
        sd.keys.values().forEach(ks -> ks.values().forEach(k -> {
            if (k.type == 0xB0 || k.type == 0xC2) trusted.add(k.value.length == 64 ? cat(new byte[] {4}, k.value) : k.value);
        }));
        for (byte[] t : trusted) {
            if (body != null && Crypto.verify(t, body, sig)) {
                oce[ch] = pub.length == 64 ? cat(new byte[] {4}, pub) : pub;
                return sw(0x9000);
            }
        }
        return sw(0x6600);
    }

    private byte[] authenticate11(Apdu a, int ch, boolean mutual) {
        if (mutual && oce[ch] == null) return sw(0x6A88);
        SecureChannel s = SecureChannel.authenticate11(this, a.data, mutual ? oce[ch] : null);
        if (s == null) return sw(0x6A80);
        sessions[ch] = s;
        return ok(s.response);
    }
}
