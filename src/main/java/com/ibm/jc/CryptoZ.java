package com.ibm.jc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class CryptoZ {

    ////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////

    // Supported features.
    public static final int DES          = 0x0001;
    public static final int TRNG         = 0x0002;
    public static final int RSA          = 0x0004;
    public static final int PKCS1_PADDING= 0x0008;
    public static final int SHA1         = 0x0020;
    public static final int DSA          = 0x0040;
    public static final int RSA_KEY_GEN  = 0x0080;
    public static final int DSA_KEY_GEN  = 0x0100;
    public static final int DSA_PARAM_GEN= 0x0200;
    public static final int MD5          = 0x0400;

    // For DES.
    public static final int ENCRYPT      = 0x00;
    public static final int DECRYPT      = 0x01;
    public static final int MAC          = 0x02;
    public static final int ZERO_IV      = -128;
    public static final int DES56        = 0x01;
    public static final int DES112       = 0x02;
    public static final int DES168       = 0x03;

    // For RSA.
    public static final int RSA_MOD_EXP  = 0x00;
    public static final int RSA_CRT      = 0x01;

    // For RSA keys.
    public static final int RSA_EXPONENT = 0x00;
    public static final int RSA_MODULUS  = 0x01;
    public static final int RSA_P        = 0x00;
    public static final int RSA_Q        = 0x01;
    public static final int RSA_DP       = 0x02;
    public static final int RSA_DQ       = 0x03;
    public static final int RSA_PQ       = 0x04;

    // For PKCS1 padding.
    public static final int PKCS1_BLOCKTYPE_ANY = -1;
    public static final int PKCS1_BLOCKTYPE_0   =  0;
    public static final int PKCS1_BLOCKTYPE_1   =  1;
    public static final int PKCS1_BLOCKTYPE_2   =  2;

    // Various sizes.
    public static final byte[] RSA_PUB_EXP_3        = { 0x01, 0x03 };
    public static final byte[] RSA_PUB_EXP_F4       = { };
    public static int DSA_SGN_STATE_SIZE    = 20;
    public static int DSA_VFY_STATE_SIZE    = 20;
    public static int DSA_P                 = 0;
    public static int DSA_Q                 = 1;
    public static int DSA_G                 = 2;
    public static int DSA_X                 = 3;
    public static int DSA_Y                 = 3;
    public static int DSA_PARAM_GEN_STATE_SIZE = 0;
    public static int SHA1_STATE_SIZE       = 22;
    public static int MD5_STATE_SIZE        = 18;


    ////////////////////////////////////////////////////////////////////////////
    // Private variables.
    ////////////////////////////////////////////////////////////////////////////

    private static int     features;
    // Upper bound for rotated features.
    private static int     featureMask;
    private static byte    maxDesKeyType;
    private static int     rsaMaxModulusBits;

    private static int[] desTables;
    private static int[] desTableA;
    private static int[] desTableB;


    ////////////////////////////////////////////////////////////////////////////
    // Initializer.
    ////////////////////////////////////////////////////////////////////////////

    static {
        try {
            featureMask = features = Integer.parseInt(System.getProperty("", "ffff"), 16);
            maxDesKeyType = (byte) Integer.parseInt(System.getProperty("", ""));
            rsaMaxModulusBits = Integer.parseInt(System.getProperty("", ""));
        } catch (Exception e) {
            System.err.println("" + e);
        }

        // Set up DES key schedule tables.
        desTables = new int[8 * 64];
        String packedTables = "";
        int table = 0;
        int bri = 0, input = 0;
        while (packedTables.length() > 0) {
            byte b;
            if ((b = readBits(packedTables, input*6, 6)) != 32) {
                for (byte bi = 0; bi < 64; bi++) {
                    if ((bi & (1 << bri)) != 0) {
                        desTables[table + bi] |= 1 << b;
                    }
                }
                if ((bri = (bri + 1) % 6) == 0) {
                    table += 64;
                }
            }
            if (++input >= 56) {
                break;
            }
        }

        // Set up DES S-box tables.
        desTableA = new int[256];
        desTableB = new int[256];

        String packedA = "";

        String packedB = "";
        packedTables = packedA;
        int[] tables = desTableA;
        while (packedTables.length() > 0) {
            int bitb = 0, bit = 63, repeat = 0, byteb = 0;
            long packed = 0;
            for (int j = 3; j >= 0; j--) {
                int i = 0;
                do {
                    if (packed == 0) {
                        byteb = readBits(packedTables, bitb, 8) & 0xff;
                        bitb += 8;
                        if (byteb == 0) {
                            // Skip 64 empty entries.
                            i += 64;
                            continue;
                        }
                        if (byteb == 255) {
                            // The next group is applied three times.
                            repeat = 2;
                            continue;
                        }
                        packed = 0;
                        for (int k = 0; k < 8; k++) {
                            packed = (packed << 8)
                                       | (readBits(packedTables, bitb, 8) & 0xff);
                            bitb += 8;
                        }
                    }
                    if ((packed & (1L << bit)) != 0) {
                        tables[i] |= (byteb << (j*8));
                    }
                    i++;
                    if (--bit < 0) {
                        bit = 63;
                        packed = 0;
                        if (repeat > 0) {
                            repeat--;
                            i -= 64;
                        }
                    }
                } while (i < 256);
            }
            if (tables != desTableA) {
                break;
            }
            tables = desTableB;
            packedTables = packedB;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // API.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the currently supported cryptographic features.
     * For example, if the DES algorithm is supported,
     * the following call will return a nonzero value:
     * (CryptoZ.features() & CryptoZ.DES) != 0
     */
    public static int features() {
        return features;
    }


    // Rotate the features, returns the old features.
    /*package*/static int rotateFeatures(int features) {
        int ret = CryptoZ.features;
        if ((features & 0xfff) < (CryptoZ.featureMask & 0xffff)) {
            CryptoZ.features = features;
        } else {
            CryptoZ.features = CryptoZ.featureMask;
        }
        return ret;
    }

    ////////////////////////////////////////////////////////////////////////////
    // DES.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the maximum supported DES key type (CryptoZ.DES56, etc.)
     * Throws if DES is not supported.
     */
    public static byte maxDESKeyType() {
        if ((features() & DES) == 0) {
            CryptoZException.throwIt((short) 1);
        }
        return maxDesKeyType;
    }

    /**
     * Performs DES ECB/CBC/MAC encryption/decryption.
     * @param   mode    one of ENCRYPT, DECRYPT, or MAC, with or'ed ZERO_IV
     * @param   keyType one of DES56, DES112, DES168
     * @param   key     key buffer
     * @param   keyOff  key buffer offset
     * @param   iv      IV buffer; can be null for ECB
     * @param   ivOff   IV buffer offset
     * @param   data    data buffer
     * @param   dataOff data buffer offset
     * @param   dataLen length in DES blocks
     */
    public static void des(int mode, int keyType, byte[] key, int keyOff,
                           byte[] iv, int ivOff, byte[] data, int dataOff, int dataLen) {

        if ((features() & DES) == 0 || keyType > maxDESKeyType()) {
            CryptoZException.throwIt((short) 1);
        }

        boolean ZERO_IV = (mode & ~0x7f) != 0;
        mode &= 0x7f;
        if (mode < 0 || mode > 2 || keyType <= 0 || keyType > 3 ||
                (mode == 2 && iv == null)) {
            throw new CryptoZException((short) 2);
        }
        if (ZERO_IV && iv != null) {
            for (int i = 0; i < 8; i++) {
                iv[ivOff + i] = 0;
            }
        }

        int keylen = 8;
        if (keyType == 2) {     // DES112 key - convert to DES168.
            keylen = 24;
            byte[] tmpkey = new byte[keylen];
            System.arraycopy(key, keyOff, tmpkey, 0, 16);
            System.arraycopy(key, keyOff, tmpkey, 16, 8);
            key = tmpkey;
            keyOff = 0;
        } else if (keyType == 3) {
            keylen = 24;
        }

        // Encrypt == true, decrypt == false.
        boolean direction = mode != 1;

        // MAC mode only updates the IV.
        byte[] cipherText = mode == 2 ? null : data;

        desCrypt(direction, desKeySchedule(direction, key, keyOff, keylen),
                 iv, ivOff, data, dataOff, dataLen*8, cipherText, dataOff);
    }
    private static int[] desKeySchedule(boolean encryptKeySchedule,
                                        byte[] key, int keyOff, int keyLen) {
        // These are all 32 bits.
        int t, l, r, c, d, rot;
        int[] k = new int[keyLen * 4];
        int keyPtr = 0, i;
        boolean e = encryptKeySchedule;

        do {
            l = readLittleEndian(key, keyOff + keyPtr, 4);
            r = readLittleEndian(key, keyOff + keyPtr + 4, 4);

            t = ((r >>> 4) ^ l) & 0x0f0f0f0f;
            l ^= t;
            r ^= t << 4;
            t = ((l << 18) ^ l) & 0xcccc0000;
            l ^= t ^ (t >>> 18);
            t = ((r << 18) ^ r) & 0xcccc0000;
            r ^= t ^ (t >>> 18);
            t = ((r >>> 1) ^ l) & 0x55555555;
            l ^= t;
            r ^= t << 1;
            t = ((l >>> 8) ^ r) & 0x00ff00ff;
            r ^= t;
            l ^= t << 8;
            t = ((r >>> 1) ^ l) & 0x55555555;
            l ^= t;
            r ^= t << 1;

            c = (((r << 16) & 0xff0000) | (r & 0xff00) | ((r >> 16) & 0xff) |
                    ((l >> 4) & 0xf000000));
            d = (l & 0xfffffff);

            for (int count = 0; count < 16; count++) {
                // Rounds 0, 1, 8 and 15 rotate by one, the others by two.
                if (((0x7efc >> count) & 1) == 1) {
                    rot = 2;
                } else {
                    rot = 1;
                }
                d = ((d >>> rot) | (d << (28 - rot))) & 0xfffffff;
                l = desTables[   (d      ) & 0x3f] |
                        desTables[0x40 | ((d >>  6) & 0x03) |
                                         ((d >>  7) & 0x3c)] |
                        desTables[0x80 | ((d >> 13) & 0x0f) |
                                         ((d >> 14) & 0x30)] |
                        desTables[0xc0 | ((d >> 20) & 0x01) |
                                         ((d >> 21) & 0x06) |
                                         ((d >> 22) & 0x38)];
                c = ((c >>> rot) | (c << (28 - rot))) & 0xfffffff;
                r = desTables[0x100 | ((c >>  0) & 0x3f)] |
                        desTables[0x140 | ((c >>  7) & 0x03) |
                                          ((c >>  8) & 0x3c)] |
                        desTables[0x180 | ((c >> 15) & 0x3f)] |
                        desTables[0x1c0 | ((c >> 21) & 0x0f) |
                                          ((c >> 22) & 0x30)];
                i = (encryptKeySchedule ? keyPtr : keyLen - keyPtr - 8) * 4
                        + (e ? count : (15-count)) * 2;
                k[i] = (r << 16) | (l & 0x0000ffff);
                t = (l >>> 16) | (r & ~0xffff);
                k[i + 1] = (t << 4) | (t >>> 28);
            }


            e = !e;
            keyPtr += 8;
        } while (keyPtr < keyLen);

        return k;
    }
    private static void desCrypt(boolean encrypt,
                                 int[] ks, byte[] iv, int ivOff,
                                 byte[] inData, int inOff, int inLen,
                                 byte[] outData, int outOff) {

        int[] SPtrans = desTableA;
        int[] sptrans = desTableB;

        int l, r, t, u, v;
        int ivL = 0, ivR = 0, savedL = 0, savedR = 0;
        int schSz = ks.length;

        if (iv != null) {
            ivL = readLittleEndian(iv, ivOff + 0, 4);
            ivR = readLittleEndian(iv, ivOff + 4, 4);
        }

        int length = inLen + inOff;
        while (inOff < length) {
            l = readLittleEndian(inData, inOff, 4);
            r = readLittleEndian(inData, inOff+4, 4);

            inOff += 8;
            if (iv != null) {
                if (encrypt) {
                    l ^= ivL;
                    r ^= ivR;
                } else {
                    savedL = l;
                    savedR = r;
                }
            }

            // One pass per single DES key (three passes for 3DES).
            int lim = 32;
            do {
                // Initial permutation.
                t = ((r >>> 4) ^ l) & 0x0f0f0f0f;
                l ^= t;
                r ^= t << 4;
                t = ((l >>> 16) ^ r) & 0x0000ffff;
                r ^= t;
                l ^= t << 16;
                t = ((r >>> 2) ^ l) & 0x33333333;
                l ^= t;
                r ^= t << 2;
                t = ((l >>> 8) ^ r) & 0x00ff00ff;
                r ^= t;
                l ^= t << 8;
                t = ((r >>> 1) ^ l) & 0x55555555;
                l ^= t;
                r ^= t << 1;
                r = (r << 1) | (r >>> 31);
                l = (l << 1) | (l >>> 31);

                int k = lim - 32;
                do {
                    t = l ^ ks[k + 1];
                    u = (t >>> 4) | (t << 28) | 0xc040c040;
                    v = (l ^ ks[k]) | 0x80008000;
                    r ^= SPtrans[u & 0x7f] | SPtrans[(u >>> 8) & 0xff] |
                            sptrans[(u >>> 16) & 0x7f] | sptrans[u >>> 24] |
                            SPtrans[v & 0x3f] | SPtrans[(v >>> 8) & 0xbf] |
                            sptrans[(v >>> 16) & 0x3f] | sptrans[(v >>> 24) & 0xbf];
                    t = r ^ ks[k + 3];
                    u = (t >>> 4) | (t << 28) | 0xc040c040;
                    v = (r ^ ks[k + 2]) | 0x80008000;
                    l ^= SPtrans[u & 0x7f] | SPtrans[(u >>> 8) & 0xff] |
                            sptrans[(u >>> 16) & 0x7f] | sptrans[u >>> 24] |
                            SPtrans[v & 0x3f] | SPtrans[(v >>> 8) & 0xbf] |
                            sptrans[(v >>> 16) & 0x3f] | sptrans[(v >>> 24) & 0xbf];
                    k += 4;
                } while (k < lim);

                r = (r >>> 1) | (r << 31);
                l = (l >>> 1) | (l << 31);

                // Final permutation.
                t = ((l >>> 1) ^ r) & 0x55555555;
                r ^= t;
                l ^= t << 1;
                t = ((r >>> 8) ^ l) & 0x00ff00ff;
                l ^= t;
                r ^= t << 8;
                t = ((l >>> 2) ^ r) & 0x33333333;
                r ^= t;
                l ^= t << 2;
                t = ((r >>> 16) ^ l) & 0x0000ffff;
                l ^= t;
                r ^= t << 16;
                t = ((l >>> 4) ^ r) & 0x0f0f0f0f;
                u = r ^ t;
                r = l ^ (t << 4);
                l = u;

                lim += 32;
            } while (lim <= schSz);

            if (iv != null) {
                if (encrypt) {
                    ivL = l;
                    ivR = r;
                } else {
                    l ^= ivL;
                    r ^= ivR;
                    ivL = savedL;
                    ivR = savedR;
                }
            }

            if (outData != null) {
                writeLittleEndian(l, outData, outOff, 4);
                writeLittleEndian(r, outData, outOff+4, 4);
            }
            outOff += 8;
        }
        if (iv != null) {
            writeLittleEndian(ivL, iv, ivOff + 0, 4);
            writeLittleEndian(ivR, iv, ivOff + 4, 4);
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // TRNG
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Generates random bytes.
     */
    public static void trng(byte[] buf, int offset, int length) {
        if (length > 0) {
            length += offset;
            do {
                buf[offset] = (byte) trng();
            } while (++offset < length);
        }
    }

    /**
     * Generates a random byte (and returns it as int).
     */
    public static int trng() {
        byte[] buf = new byte[1];
        CryptoZ.fillRandomBytes(buf, 0, 1);
        return buf[0];
    }


    ////////////////////////////////////////////////////////////////////////////
    // RSA.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the maximum supported RSA modulus length in bits (such as 1024).
     * Throws if RSA is not supported.
     */
    public static int maxRSAModulusLength() {
        if ((features() & RSA) == 0) {
            CryptoZException.throwIt((short) 1);
        }
        return rsaMaxModulusBits;
    }

    /**
     * RSA cipher operation.
     * Keys can be given in either modulus/exponent mode
     * or in Chinese Remainder Theorem mode.
     * @param   mode    one of RSA_MOD_EXP or RSA_CRT
     * @param   keyData buffer containing the key(s)
     * @param   keyOff  offset to the first key component
     * @param   data    data buffer
     * @param   dataOff data buffer offset
     */
    public static void rsa(int mode, byte[] keyData, int keyOff,
                           byte[] data, int dataOff) {

        if ((features() & RSA) == 0) {
            CryptoZException.throwIt((short) 1);
        }
        if (mode != RSA_MOD_EXP && mode != RSA_CRT) {
            CryptoZException.throwIt((short) 2);
        }

        byte keyCount = (byte)(mode == RSA_MOD_EXP ? 2 : 5);
        BigInteger[] k = new BigInteger[keyCount];
        while (--keyCount >= 0) {
            int len = keyData[keyOff] & 0xff;
            if (len == 0) {
                len = 256;
            }
            byte[] tmp = new byte[len+1];
            System.arraycopy(keyData, keyOff+1, tmp, 1, tmp.length-1);
            k[k.length - keyCount - 1] = new BigInteger(tmp);
            keyOff += tmp.length;
        }

        // Validate key size and components.
        int len;
        if (mode == RSA_MOD_EXP) {
            if ((len = k[RSA_MODULUS].bitLength()) > maxRSAModulusLength() ||
                    len % 8 != 0) {
                CryptoZException.throwIt((short) 2);
            }
        } else {
            if ((len = k[RSA_P].bitLength() + k[RSA_Q].bitLength()) > maxRSAModulusLength() ||
                    k[RSA_P].bitLength() % 8 != 0 ||
                    k[RSA_Q].bitLength() % 8 != 0 ||
                    k[RSA_P].bitLength() != k[RSA_Q].bitLength()) {
                CryptoZException.throwIt((short) 2);
            }
        }
        len = (len + 7) / 8 + 1;
        byte[] tmp = new byte[len];
        System.arraycopy(data, dataOff, tmp, 1, len-1);
        BigInteger val = new BigInteger(tmp);

        BigInteger result;
        if (mode == RSA_MOD_EXP) {
            result = val.modPow(k[RSA_EXPONENT], k[RSA_MODULUS]);
        } else {
            // CRT.
            BigInteger m1, m2, h;
            m1 = val.remainder(k[RSA_P]).modPow(k[RSA_DP], k[RSA_P]);
            m2 = val.remainder(k[RSA_Q]).modPow(k[RSA_DQ], k[RSA_Q]);
            h = (m1.add(k[RSA_P]).subtract(m2)).multiply(k[RSA_PQ]).
                    remainder(k[RSA_P]).multiply(k[RSA_Q]);
            result = h.add(m2);
        }

        tmp = result.toByteArray();
        while (--len > tmp.length) { // Left-pad the result with zeros.
            data[dataOff++] = 0;
        }
        System.arraycopy(tmp, tmp.length - len, data, dataOff, len);
    }


    ////////////////////////////////////////////////////////////////////////////
    // RSA key generation.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Obtains the location of the specified RSA key component.
     */
    public static int keyComponent(int keyNumber, byte[] keyData, int keyOff) {
        if (keyNumber < 0 || keyNumber > RSA_PQ) {
            CryptoZException.throwIt((short) 2);
        }
        while (--keyNumber >= 0) {
            if (keyData[keyOff] == 0) {
                keyOff += 257;
            } else {
                keyOff += 1 + (keyData[keyOff] & 0xff);
            }
        }
        return keyOff;
    }

    /**
     * Returns the key component size at the specified location.
     * Zero is handled as 256.
     */
    public static int keyCompLen(byte[] keyData, int keyOff) {
        return 1 + (((keyData[keyOff] - 1) & 0xff));
    }

    /**
     * Returns the bit length of the key component at the specified location.
     */
    public static int bitLength(byte[] keyData, int keyOff) {
        int bitlen = (keyData[keyOff] & 0xff) * 8;
        if (bitlen == 0) {
            bitlen = 2048;
        }
        while (bitlen > 0) {
            byte b = keyData[keyOff + 1 + keyCompLen(keyData, keyOff) - bitlen / 8];
            if (b == 0) {
                bitlen -= 8;
            } else {
                while (b >= 0) {
                    b <<= 1;
                    --bitlen;
                }
                break;
            }
        }
        return bitlen;
    }

    /**
     * Adds the PKCS1 padding to the given buffer.
     * @param   blocktype   padding type, one of PKCS1_BLOCKTYPE_{0,1,2}
     * @param   data        data buffer
     * @param   dataOff     data buffer offset
     * @param   decryptionLen   decryption length (total modulus length
     *                      of the decryption key)
     * @param   dataLen     data length (without padding)
     */
    public static boolean addPKCS1Padding(int blocktype, byte[] data, int dataOff,
                                          int decryptionLen, int dataLen) {

        if (decryptionLen - dataLen < 11 || blocktype < 0 || blocktype > PKCS1_BLOCKTYPE_2) {
            CryptoZException.throwIt((short) 2);
        }

        int lim = dataOff + decryptionLen - dataLen - 1;
        data[lim] = 0x00;
        data[dataOff] = 0x00;
        data[dataOff + 1] = (byte) blocktype;
        dataOff += 2;

        // Type 0 pads with 0x00, type 1 with 0xff, type 2 with random nonzero bytes.
        int padByte = blocktype * -1;
        for (; dataOff < lim; dataOff++) {
            if (padByte == -2) {
                while ((data[dataOff] = (byte) trng()) == 0) { /* Repeat */ }
            } else {
                data[dataOff] = (byte) padByte;
            }
        }
        return true;
    }


    /**
     * Removes the PKCS1 padding from the given buffer.
     * @param   blocktype   padding type, one of PKCS1_BLOCKTYPE_{0,1,2} or
     *                      PKCS1_BLOCKTYPE_ANY
     * @param   data        data buffer
     * @param   dataOff     data buffer offset
     * @param   dataLen     data length (with padding)
     * @return              offset of stripped data
     */
    public static int stripPKCS1Padding(int blocktype,
                                        byte[] data, int dataOff, int dataLen) {
        if (dataLen < 3 ||
                data[dataOff] != 0x00 ||
                (blocktype != PKCS1_BLOCKTYPE_ANY &&
                        blocktype != data[dataOff+1])) {
            CryptoZException.throwIt((short) 2);
        }
        blocktype = data[dataOff+1];
        int lim = dataOff + dataLen;
        dataOff += 2;
        if (blocktype == 0) {
            // Skip leading zeros.
            while (dataOff < lim && data[dataOff] == 0x00) {
                ++dataOff;
            }
        } else {
            // Skip padding and delimiter.
            if (lim - dataOff < 9) {
                CryptoZException.throwIt((short) 2);
            }
            while (dataOff < lim && data[dataOff] != 0) {
                ++dataOff;
            }
            if (dataOff == lim) {
                CryptoZException.throwIt((short) 2);
            }
            ++dataOff;
        }
        return dataOff;
    }


    /**
     * Generates an RSA key.
     * @param   mode        key generation mode:
     *                          RSA_MOD_EXP: mod/exp key
     *                          RSA_CRT: Chinese Remainder Theorem
     * @param   keyLen      modulus length in bytes, which is 2* the prime size
     * @param   keyData     key buffer to fill in
     * @param   keyOff      offset of key buffer to fill in
     * @param   pubExp      length-prefixed public exponent (3 or F4)
     * @param   pubExpOff   pubExp offset
     */
    public static void rsaKeyGen(int mode, int keyLen,
                                 byte[] keyData, int keyOff,
                                 byte[] pubExp, int pubExpOff) {
        if ((features() & RSA_KEY_GEN) == 0) {
            CryptoZException.throwIt((short) 1);
        }
        keyLen &= 0xff;

        int ptr = pubExpOff;
        int expLen = pubExp[ptr++];
        if (expLen > 5 || expLen <= 0 || pubExp[ptr] == 0 ||
                keyLen <= 8 || (keyLen & 1) != 0 ||
                keyLen * 8 > maxRSAModulusLength() ||
                mode != RSA_MOD_EXP && mode != RSA_CRT) {
            CryptoZException.throwIt((short) 2);
        }

        int pLen = keyLen / 2;

        byte[] expData = new byte[pLen+1];
        System.arraycopy(pubExp, ptr, expData, expData.length-expLen, expLen);
        BigInteger e = new BigInteger(expData);
        BigInteger one = BigInteger.valueOf(1L);

        BigInteger p = null;
        BigInteger q;
        BigInteger modulus;
        BigInteger priv;

        // Generate two primes of pLen bytes.
        while (true) { // For each prime.
            BigInteger prime = null;
            while (true) { // Generate a prime.
                if (prime == null) {
                    new SecureRandom().nextBytes(expData);
                    expData[0] = 0x00;
                    expData[1] |= 0xc0;
                    expData[pLen] |= 0x01;
                    prime = new BigInteger(expData);
                } else {
                    prime = prime.add(BigInteger.valueOf(2L));
                    if (prime.bitLength() > pLen*8) {
                        prime = null;
                        continue;
                    }
                }
                if (prime.isProbablePrime(32) &&
                        e.gcd(prime.subtract(one)).equals(one)) {
                    break;
                }
            }

            if (p == null) {
                p = prime;
                continue;
            }
            q = prime;

            modulus = p.multiply(q);
            if (modulus.bitLength() == pLen * 2 * 8) {
                BigInteger totient = p.subtract(one).multiply(q.subtract(one));
                priv = e.modInverse(totient);
                // Confirm.
                BigInteger confirm = p.modPow(e, modulus).modPow(priv, modulus);
                if (confirm.equals(p)) {
                    break;
                }
            }
            p = null;
        }

        BigInteger[] keys;
        if (mode == CryptoZ.RSA_MOD_EXP) {
            keys = new BigInteger[] { priv, modulus };
            pLen *= 2;
        } else {
            // Ensure p > q.
            if (p.compareTo(q) < 0) {
                BigInteger tmp = p; p = q; q = tmp;
            }
            BigInteger dp = priv.remainder(p.subtract(one));
            BigInteger dq = priv.remainder(q.subtract(one));
            BigInteger qp = q.modInverse(p);
            keys = new BigInteger[] { p, q, dp, dq, qp };
        }

        // Copy into the key buffer.
        for (int i = 0; i < keys.length; i++) {
            keyData[keyOff++] = (byte) pLen;
            writeBigInteger(keys[i], keyData, keyOff, pLen);
            keyOff += pLen;
        }
    }


    /**
     * Computes an RSA modulus.
     * @param   keyData     private key data buffer (to get the parameters from)
     * @param   keyOff      offset of keyData buffer
     * @param   modulus     buffer to put modulus in
     * @param   modulusOff  offset of modulus buffer
     * @return  modulus length in bytes
     */
    public static int rsaGetModulus(byte[] keyData, int keyOff, byte[] modulus, int modulusOff) {
        if ((features() & RSA_KEY_GEN) == 0) {
            CryptoZException.throwIt((short) 1);
        }

        int len = keyCompLen(keyData, keyOff) * 2;
        int[] offs = { keyOff };
        BigInteger p = readLengthPrefixed(keyData, offs);
        BigInteger q = readLengthPrefixed(keyData, offs);
        if (p.bitLength() + q.bitLength() > maxRSAModulusLength() ||
                p.bitLength() % 8 != 0 ||
                q.bitLength() % 8 != 0 ||
                p.bitLength() != q.bitLength()) {
            CryptoZException.throwIt((short) 2);
        }
        modulus[modulusOff++] = (byte) len;
        writeBigInteger(p.multiply(q), modulus, modulusOff, len);
        return len;
    }


    ////////////////////////////////////////////////////////////////////////////
    // DSA signing and verifying.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates or verifies a DSA signature.
     * A 20-byte fourth key component (private key x) selects signing,
     * otherwise it is the public key y and the signature is verified.
     * @param   dsaParms        buffer with p, q, g, and priv/pub key
     * @param   dsaParmsOff     offset into the dsaParms buffer
     * @param   signature       buffer with the 40-byte signature (r, s)
     * @param   signatureOff    offset into the signature buffer
     * @param   hash            buffer with the 20-byte hash
     * @param   hashOff         offset into the hash buffer
     * @return  for verification, whether the signature is valid;
     *          for signing, a random value
     */
    public static boolean dsa(
          byte[] dsaParms, int dsaParmsOff,
          byte[] signature, int signatureOff,
          byte[] hash, int hashOff) {

        if ((features() & CryptoZ.DSA) == 0) {
            CryptoZException.throwIt((short) 1);
        }

        int i = -1, len, pLen = 0;
        boolean isSign = false;
        // p, q, g and x or y.
        BigInteger[] num = new BigInteger[4];
        while (++i < 4) {
            len = dsaParms[dsaParmsOff] & 0xff;
            if (len == 0) {
                len = 256;
            }
            byte[] tmp = new byte[len + 1];
            System.arraycopy(dsaParms, dsaParmsOff + 1, tmp, 1, tmp.length - 1);
            num[i] = new BigInteger(tmp);
            dsaParmsOff += tmp.length;
            if (i == 0) {
                pLen = len;
                if (len < 64 || len > 128 ||
                        len % 8 != 0 || num[0].bitLength() % 64 != 0) {
                    CryptoZException.throwIt((short) 2);
                }
            } else if (i == 1 && (len != 20 || num[1].bitLength() != 160) ||
                    i == 2 && len != pLen ||
                    i == 3 && len != pLen && len != 20) {
                CryptoZException.throwIt((short) 2);
            }
            if (i == 3) {
                isSign = (len == 20);
            }
        }

        byte[] tmp = new byte[21];
        System.arraycopy(hash, hashOff, tmp, 1, 20);
        BigInteger vf = new BigInteger(tmp);

        if (isSign) {
            BigInteger r;
            BigInteger s;

            // Sign.
            try {
                BigInteger k = new BigInteger(159, new SecureRandom());
                BigInteger invRandom = k.modInverse(num[1]);
                r = (num[2].modPow(k, num[0])).remainder(num[1]);
                s = (num[3].multiply(r).add(vf)).multiply(invRandom).
                        remainder(num[1]);
                for (i = 0; i < 20; i++) {
                    signature[signatureOff + 20 + i] = 0;
                    signature[signatureOff + i] = 0;
                }
            } catch (Exception e) {
                throw new CryptoZException((short) 2);
            }
            for (i = 0; i < 40; i++) {
                signature[signatureOff + i] = 0;
            }
            tmp = r.toByteArray();
            len = tmp.length > 20 ? 20 : tmp.length;
            System.arraycopy(tmp, tmp.length - len, signature,
                    signatureOff + 20 - len, len);

            tmp = s.toByteArray();
            len = tmp.length > 20 ? 20 : tmp.length;
            System.arraycopy(tmp, tmp.length - len, signature, signatureOff + 40 - len, len);
            return new Random().nextInt() % 2 != 0;

        } else { // Verify

            System.arraycopy(signature, signatureOff, tmp, 1, 20);
            BigInteger r = new BigInteger(tmp);
            System.arraycopy(signature, signatureOff + 20, tmp, 1, 20);
            BigInteger s = new BigInteger(tmp);

            try {
                BigInteger w = s.modInverse(num[1]);
                BigInteger u1 = vf.multiply(w).remainder(num[1]);
                BigInteger u2 = r.multiply(w).remainder(num[1]);
                BigInteger v = (num[2].modPow(u1, num[0])).
                        multiply(num[3].modPow(u2, num[0])).
                        remainder(num[0]).remainder(num[1]);

                for (i = 0; i < 20; i++) {
                    signature[signatureOff + 20 + i] = 0;
                    signature[signatureOff + i] = 0;
                    hash[hashOff + i] = 0;
                }
                return v.equals(r);

            } catch (Exception e) {
                return false;
            }
        }
    }


    //----------------------------------------------------------------------
    // DSA key generator.
    //----------------------------------------------------------------------

    /**
     * Generates a DSA key pair.
     * @param   keyPrimes    buffer with p, q, and g
     * @param   keyPrimesOff offset into the keyPrimes buffer
     * @param   privKey      buffer to put the length-prefixed private key x in
     * @param   privKeyOff   offset into the privKey buffer
     * @param   pubKey       buffer to put the length-prefixed public key y in
     * @param   pubKeyOff    offset into the pubKey buffer
     */
    public static void dsaKeyGen(
          byte[] keyPrimes, int keyPrimesOff,
          byte[] privKey, int privKeyOff,
          byte[] pubKey, int pubKeyOff) {

        if ((features() & CryptoZ.DSA_KEY_GEN) == 0) {
            CryptoZException.throwIt((short) 1);
        }

        // Check and decode the keyPrimes.
        int i = -1, len, pLen = 0;
        BigInteger[] num = new BigInteger[3];
        int[] offs = { keyPrimesOff };
        while (++i < 3) {
            len = keyPrimes[offs[0]] & 0xff;
            num[i] = readLengthPrefixed(keyPrimes, offs);
            if (i == 0) {
                pLen = len;
                if (len < 64 || len > 128 ||
                        len % 8 != 0 || num[0].bitLength() % 64 != 0) {
                    CryptoZException.throwIt((short) 2);
                }
            } else if (i == 1 && (len != 20 || num[1].bitLength() != 160) ||
                    i == 2 && len != pLen) {
                CryptoZException.throwIt((short) 2);
            }
        }

        // Generate the private key x and the public key y = g^x mod p.
        byte[] x = new byte[20];
        new SecureRandom().nextBytes(x);
        if (x[0] == 0x00) {
            x[0] = 0x01;
        }
        x[0] &= 0x7f;
        privKey[privKeyOff] = (byte) 20;
        System.arraycopy(x, 0, privKey, privKeyOff+1, 20);
        BigInteger y = num[2].modPow(new BigInteger(x), num[0]);
        pubKey[pubKeyOff] = (byte) pLen;
        writeBigInteger(y, pubKey, pubKeyOff+1, pLen);
    }


    /**
     * Generates DSA primes P, Q, and g.
     * Not supported; always throws.
     * @param   numbits     number of bits for the prime P
     * @param   initData    buffer with initialization data
     * @param   initDataOff offset into the initData buffer
     * @param   keyPrimes   buffer to put P, Q, and g
     * @param   keyPrimesOff offset into the keyPrimes buffer
     */
    public static void dsaParamGen(int numbits,
                                   byte[] initData, int initDataOff,
                                   byte[] keyPrimes, int keyPrimesOff) {

        if ((features() & CryptoZ.DSA_PARAM_GEN) == 0) {
            CryptoZException.throwIt((short) 1);
        }

        CryptoZException.throwIt((short) 1);
    }


    ////////////////////////////////////////////////////////////////////////////
    // SHA-1.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes a SHA1 state.
     * Pass an SHA1_STATE_SIZE-size scratchpad buffer to this method.
     */
    public static void sha1Init(byte[] sha1, int sha1Off) {

        if ((features() & SHA1) == 0) {
            CryptoZException.throwIt((short) 1);
        }

        writeBigEndian(0x67452301, sha1, 0 + sha1Off, 4);
        writeBigEndian(0xefcdab89, sha1, 4 + sha1Off, 4);
        writeBigEndian(0x98badcfe, sha1, 8 + sha1Off, 4);
        writeBigEndian(0x10325476, sha1, 12 + sha1Off, 4);
        writeBigEndian(0xc3d2e1f0, sha1, 16 + sha1Off, 4);

        sha1[20 + sha1Off] = sha1[21 + sha1Off] = 0;
    }


    /**
     * Updates the SHA1 engine state for a given segment of data.
     * A segment shorter than 64 bytes finishes the hash.
     * @param sha1  pre-initialized SHA1 state buffer
     * @param sha1Off   sha1 offset
     * @param data  data to digest
     * @param dataStart start position in the buffer containing the data
     * @param dataLen   number of bytes to digest, at most 64
     */
    public static void sha1(
          byte[] sha1, int sha1Off,
          byte[] data, int dataStart,
          int dataLen) {

        if ((features() & SHA1) == 0) {
            CryptoZException.throwIt((short) 1);
        }

        int a, b, c, d, e, t;
        int[] n;
        boolean done = false, padded = false;
        int i, xlen, off;
        n = new int[80];

        a = readBigEndian(sha1, 0 + sha1Off, 4);
        b = readBigEndian(sha1, 4 + sha1Off, 4);
        c = readBigEndian(sha1, 8 + sha1Off, 4);
        d = readBigEndian(sha1, 12 + sha1Off, 4);
        e = readBigEndian(sha1, 16 + sha1Off, 4);
        xlen = dataLen / 4;
        off = dataStart;

        if (dataLen > 64 || dataLen < 0) {
            CryptoZException.throwIt((short) 2);
        }

        // Count full 64-byte blocks.
        if (dataLen == 64 &&
                ++sha1[21+sha1Off] == 0) {
            ++sha1[20+sha1Off];
        }
        do {
            for (i = 0; i < 16; i++) {
                if (xlen > 0) { // read next full 32-bit word from data
                    n[i] =
                    ((data[off + 3] & 0xff) |
                            ((data[off + 2] & 0xff) << 8) |
                            ((data[off + 1] & 0xff) << 16) |
                            ((data[off] & 0xff) << 24));
                    --xlen;
                    off += 4;
                } else {
                    break;
                }
            }
            if (i < 16) {
                if (!padded) {
                    padded = true;
                    // remaining bytes followed by the 0x80 marker
                    t = dataLen % 4;
                    t = (t != 0) ?
                        (0x00000001 << (8*(4-t)-1)) |
                            (readBigEndian(data, off, t) << (8*(4-t))) :
                        Integer.MIN_VALUE;
                    n[i++] = t;
                    if (i == 15) {          // overhang only
                        n[15] = 0;
                    }
                }
                if (i <= 14) {              // add bit count
                    for ( ; i < 14; i++) {
                        n[i] = 0;
                    }
                    n[14] = 0;
                    t = ((sha1[20+sha1Off] & 0xff) << 8) | (sha1[21+sha1Off] & 0xff);
                    n[15] = ((t << 6) + dataLen) << 3;
                    done = true;
                }
            }
            for (i = 16; i <= 79; i++) {
                t = n[i-3] ^ n[i-8] ^ n[i-14] ^ n[i-16];
                n[i] = ((t << 1) | (t >>> 31));
            }

            int aa = a, bb = b, cc = c, dd = d, ee = e;
            i = 0;

            do {
                t = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + n[i]
                        + 1518500249;
                e = d;
                d = c;
                c = ((b << 30) | (b >>> 2));
                b = a;
                a = t;
            } while (++i < 20);
            do {
                t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + n[i] + 1859775393;
                e = d;
                d = c;
                c = ((b << 30) | (b >>> 2));
                b = a;
                a = t;
            } while (++i < 40);
            do {
                t = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e
                        + n[i] - 1894007588;
                e = d;
                d = c;
                c = ((b << 30) | (b >>> 2));
                b = a;
                a = t;
            } while (++i < 60);
            do {
                t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + n[i] - 899497514;
                e = d;
                d = c;
                c = ((b << 30) | (b >>> 2));
                b = a;
                a = t;
            } while (++i < 80);

            // Add the working vars back into a, b, c, d, e.
            a += aa;
            b += bb;
            c += cc;
            d += dd;
            e += ee;

        } while (dataLen >= 64 ? false : (done ? false : true));
        writeBigEndian(a, sha1, 0+sha1Off, 4);
        writeBigEndian(b, sha1, 4+sha1Off, 4);
        writeBigEndian(c, sha1, 8+sha1Off, 4);
        writeBigEndian(d, sha1, 12+sha1Off, 4);
        writeBigEndian(e, sha1, 16+sha1Off, 4);
    }


    ////////////////////////////////////////////////////////////////////////////
    // MD5.
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes a MD5 state.
     * Pass an MD5_STATE_SIZE-size scratchpad buffer to this method.
     */
    public static void md5Init(byte[] md5, int md5Off) {

        if ((features() & MD5) == 0) {
            CryptoZException.throwIt((short) 1);
        }

        writeLittleEndian(0x67452301, md5, 0+md5Off, 4);
        writeLittleEndian(0xefcdab89, md5, 4+md5Off, 4);
        writeLittleEndian(0x98badcfe, md5, 8+md5Off, 4);
        writeLittleEndian(0x10325476, md5, 12+md5Off, 4);

        md5[16+md5Off] = md5[17+md5Off] = 0;
    }

    private static int md5F(int a, int b, int c, int d, int x, int s, int ac) {
        a += (b & c) | ((~b) & d);
        a += x;
        a += ac;
        return ((a << s) | (a >>> (32 - s))) + b;
    }

    private static int md5G(int a, int b, int c, int d, int x, int s, int ac) {
        a += (b & d) | (c & (~d));
        a += x;
        a += ac;
        return ((a << s) | (a >>> (32 - s))) + b;
    }

    private static int md5H(int a, int b, int c, int d, int x, int s, int ac) {
        a += b ^ c ^ d;
        a += x;
        a += ac;
        return ((a << s) | (a >>> (32 - s))) + b;
    }

    private static int md5I(int a, int b, int c, int d, int x, int s, int ac) {
        a += c ^ (b | (~d));
        a += x;
        a += ac;
        return ((a << s) | (a >>> (32 - s))) + b;
    }


    /**
     * Updates the MD5 engine state for a given segment of data.
     * @param md5  pre-initialized MD5 state buffer
     * @param md5Off   md5 offset
     * @param data  data to digest
     * @param dataStart start position in the buffer containing the data
     * @param dataLen   number of bytes to digest, at most 64
     */
    public static void md5(
          byte[] md5, int md5Off,
          byte[] data, int dataStart,
          int dataLen) {

        if ((features() & MD5) == 0) {
            CryptoZException.throwIt((short) 1);
        }

        int a, b, c, d, t;
        int[] n;
        boolean fullyGenerated = false, padded = false;
        int i, xlen, off;
        n = new int[16];

        a = readLittleEndian(md5, 0+md5Off, 4);
        b = readLittleEndian(md5, 4+md5Off, 4);
        c = readLittleEndian(md5, 8+md5Off, 4);
        d = readLittleEndian(md5, 12+md5Off, 4);
        xlen = dataLen / 4;
        off = dataStart;

        if (dataLen > 64 || dataLen < 0) {
            CryptoZException.throwIt((short) 2);
        }

        // Count full 64-byte blocks.
        if (dataLen == 64 &&
                ++md5[16+md5Off] == 0) {
            ++md5[17+md5Off];
        }

        while (!fullyGenerated) {
            for (i = 0; i < 16; i++) {
                if (xlen > 0) { // read next full 32-bit word from data
                    n[i] = readLittleEndian(data, off, 4);
                    --xlen;
                    off += 4;
                } else {
                    break;
                }
            }
            if (i < 16) {
                if (!padded) {
                    padded = true;
                    // remaining bytes followed by the 0x80 marker
                    t = dataLen % 4;
                    t = (t != 0) ?
                        (0X00000080 << (8*t)) |
                            (readLittleEndian(data, off, t)) :
                        0X00000080;
                    n[i++] = t;
                    if (i == 15) {          // overhang only
                        n[15] = 0;
                    }
                }
                if (i <= 14) {              // add bit count
                    for ( ; i < 14; i++) {
                        n[i] = 0;
                    }
                    t = ((md5[17+md5Off] & 0xff) << 8) | (md5[16+md5Off] & 0xff);
                    n[14] = ((t << 6) + dataLen) << 3;
                    n[15] = 0;
                    fullyGenerated = true;
                }
            }

            int aa = a, bb = b, cc = c, dd = d;

            a = md5F(a, b, c, d, n[0], 7, -680876936);
            d = md5F(d, a, b, c, n[1], 12, -389564586);
            c = md5F(c, d, a, b, n[2], 17, 606105819);
            b = md5F(b, c, d, a, n[3], 22, -1044525330);
            a = md5F(a, b, c, d, n[4], 7, -176418897);
            d = md5F(d, a, b, c, n[5], 12, 1200080426);
            c = md5F(c, d, a, b, n[6], 17, -1473231341);
            b = md5F(b, c, d, a, n[7], 22, -45705983);
            a = md5F(a, b, c, d, n[8], 7, 1770035416);
            d = md5F(d, a, b, c, n[9], 12, -1958414417);
            c = md5F(c, d, a, b, n[10], 17, -42063);
            b = md5F(b, c, d, a, n[11], 22, -1990404162);
            a = md5F(a, b, c, d, n[12], 7, 1804603682);
            d = md5F(d, a, b, c, n[13], 12, -40341101);
            c = md5F(c, d, a, b, n[14], 17, -1502002290);
            b = md5F(b, c, d, a, n[15], 22, 1236535329);

            a = md5G(a, b, c, d, n[1], 5, -165796510);
            d = md5G(d, a, b, c, n[6], 9, -1069501632);
            c = md5G(c, d, a, b, n[11], 14, 643717713);
            b = md5G(b, c, d, a, n[0], 20, -373897302);
            a = md5G(a, b, c, d, n[5], 5, -701558691);
            d = md5G(d, a, b, c, n[10], 9, 38016083);
            c = md5G(c, d, a, b, n[15], 14, -660478335);
            b = md5G(b, c, d, a, n[4], 20, -405537848);
            a = md5G(a, b, c, d, n[9], 5, 568446438);
            d = md5G(d, a, b, c, n[14], 9, -1019803690);
            c = md5G(c, d, a, b, n[3], 14, -187363961);
            b = md5G(b, c, d, a, n[8], 20, 1163531501);
            a = md5G(a, b, c, d, n[13], 5, -1444681467);
            d = md5G(d, a, b, c, n[2], 9, -51403784);
            c = md5G(c, d, a, b, n[7], 14, 1735328473);
            b = md5G(b, c, d, a, n[12], 20, -1926607734);

            a = md5H(a, b, c, d, n[5], 4, -378558);
            d = md5H(d, a, b, c, n[8], 11, -2022574463);
            c = md5H(c, d, a, b, n[11], 16, 1839030562);
            b = md5H(b, c, d, a, n[14], 23, -35309556);
            a = md5H(a, b, c, d, n[1], 4, -1530992060);
            d = md5H(d, a, b, c, n[4], 11, 1272893353);
            c = md5H(c, d, a, b, n[7], 16, -155497632);
            b = md5H(b, c, d, a, n[10], 23, -1094730640);
            a = md5H(a, b, c, d, n[13], 4, 681279174);
            d = md5H(d, a, b, c, n[0], 11, -358537222);
            c = md5H(c, d, a, b, n[3], 16, -722521979);
            b = md5H(b, c, d, a, n[6], 23, 76029189);
            a = md5H(a, b, c, d, n[9], 4, -640364487);
            d = md5H(d, a, b, c, n[12], 11, -421815835);
            c = md5H(c, d, a, b, n[15], 16, 530742520);
            b = md5H(b, c, d, a, n[2], 23, -995338651);

            a = md5I(a, b, c, d, n[0], 6, -198630844);
            d = md5I(d, a, b, c, n[7], 10, 1126891415);
            c = md5I(c, d, a, b, n[14], 15, -1416354905);
            b = md5I(b, c, d, a, n[5], 21, -57434055);
            a = md5I(a, b, c, d, n[12], 6, 1700485571);
            d = md5I(d, a, b, c, n[3], 10, -1894986606);
            c = md5I(c, d, a, b, n[10], 15, -1051523);
            b = md5I(b, c, d, a, n[1], 21, -2054922799);
            a = md5I(a, b, c, d, n[8], 6, 1873313359);
            d = md5I(d, a, b, c, n[15], 10, -30611744);
            c = md5I(c, d, a, b, n[6], 15, -1560198380);
            b = md5I(b, c, d, a, n[13], 21, 1309151649);
            a = md5I(a, b, c, d, n[4], 6, -145523070);
            d = md5I(d, a, b, c, n[11], 10, -1120210379);
            c = md5I(c, d, a, b, n[2], 15, 718787259);
            b = md5I(b, c, d, a, n[9], 21, -343485551);

            // Add the working vars back into a, b, c, d.
            a = aa + a;
            b = bb + b;
            c = cc + c;
            d = dd + d;
            // A full 64-byte segment is one block; the padding comes with the last, shorter one.
            fullyGenerated |= dataLen == 64;
        }
        writeLittleEndian(a, md5, 0+md5Off, 4);
        writeLittleEndian(b, md5, 4+md5Off, 4);
        writeLittleEndian(c, md5, 8+md5Off, 4);
        writeLittleEndian(d, md5, 12+md5Off, 4);
    }


    ////////////////////////////////////////////////////////////////////////////
    // Private methods.
    ////////////////////////////////////////////////////////////////////////////

    private CryptoZ() { }

    private static BigInteger readLengthPrefixed(
          byte[] keyData, int offs[]) {
        int len;
        if ((len = keyData[offs[0]++] & 0xff) == 0) {
            len = 256;
        }
        offs[0] += len;
        return toBigInteger(keyData, offs[0]-len, len);
    }

    private static BigInteger toBigInteger(byte[] keyData, int keyOff, int len) {
        byte[] val = new byte[len +1];
        System.arraycopy(keyData, keyOff, val, +1, len);
        return new BigInteger(val);
    }

    private static void writeBigInteger(BigInteger bigNum, byte[] keyData, int keyOff, int len) {
        byte[] b = bigNum.toByteArray();
        int plen = len < b.length ? len : b.length;
        for (int i = plen; i < len; i++) {
            keyData[keyOff++] = 0;
        }
        System.arraycopy(b, b.length - plen, keyData, keyOff, plen);
    }

    // Collects random bytes from the platform's cryptographic random source.
    private static void fillRandomBytes(byte[] data, int off, int len) {
        if (len <= 0) {
            return;
        }
        byte[] bytes = new byte[len];
        new SecureRandom().nextBytes(bytes);
        System.arraycopy(bytes, 0, data, off, len);
    }


    ////////////////////////////////////////////////////////////////////////////
    // Private utilities.
    ////////////////////////////////////////////////////////////////////////////

    // Reads nbits from a string packing 7 bits per character.
    private static byte readBits(String packed, int bitOffset, int nbits) {
        int i, rotby;
        byte b = (byte)(((byte)packed.charAt(i = bitOffset / 7)) &
                (0x7f >>> (rotby = (bitOffset % 7))));
        if ((nbits -= (7 - rotby)) > 0) {
            return (byte)((b << nbits) | (((byte)packed.charAt(i+1)) >>>
                    (7 - nbits)));
        } else if (nbits < 0) {
            return (byte)(b >>> (-nbits));
        } else {
            return b;
        }
    }

    private static int readLittleEndian(byte[] b, int off, int len) {
        int value = 0, ib = 0;
        do {
            value |= (b[off++] & 0xff) << ib;
            ib += 8;
        } while (--len > 0);
        return value;
    }

    private static void writeLittleEndian(int value, byte[] b, int off, int len) {
        int i = 0;
        do {
            b[off+i] = (byte)(value >>> (i * 8));
        } while (++i < len);
    }

    private static int readBigEndian(byte[] b, int off, int len) {
        int value = 0, ib = len;
        do {
            value |= (b[off++] & 0xff) << (--ib * 8);
        } while (ib > 0);
        return value;
    }

    private static void writeBigEndian(int value, byte[] b, int off, int len) {
        do {
            b[off++] = (byte)(value >>> (--len * 8));
        } while (len > 0);
    }

}
