/*
 * Computes a 16-bit CRC over a whole byte array with polynomial 0x1021, bit-reversing each input
 * byte and the final register. generateCRC turns the 0xFFFF start value into a register value.
 * computeCrc then shifts the data bits in, appends 16 zero bits and reverses the result.
 */
package com.ibm.jc;

/**
 * CRC16 algorithm
 */
public class CCITT {

    private static final long WIDTH = 16; // CRC width in bits
    private static final long POLYNOMIAL = 0x1021; // CRC-CCITT (x^16 + x^12 + x^5 + 1)
    private static final long MASK_16 = 0xFFFF;
    private static final long ZERO = 0;

    public short generateCRC(byte[] data) {
        if (data == null) {
            return 0;
        } else {
            // Undoes 16 forward shift steps from 0xFFFF, so the value reached after the 16
            // appended zero bits matches that start value.
            long initial = computeInitialCrc(0xFFFF, WIDTH, POLYNOMIAL);

            return computeCrc(data, 0, data.length, initial);
        }
    }

    private long lowBitMask(long n) {
        // For n = 16: highBit gives 0x8000, minus 1 is 0x7FFF, shifted and ORed with 1 gives
        // 0xFFFF.
        return (highBit(n) - 1) << 1 | 1L;
    }

    private long highBit(long n) {
        return (1 << (n - 1));
    }

    private long computeInitialCrc(long init, long width, long poly) {
        long crc = init;
        long mask = highBit(width);

        for (int i = 0; i < width; i++) {
            long bit = crc & 1;

            if (bit != 0) {
                crc ^= poly;
            }
            crc >>= 1;

            if (bit != 0) {
                crc |= mask;
            }
        }

        return crc & lowBitMask(width);
    }

    private long reverseBits(long crc, long bitnum) {
        long i, j = 1, crcout = 0;

        for (i = highBit(bitnum); i != 0; i >>= 1) {
            if ((crc & i) == i) {
                crcout |= j;
            }

            j <<= 1;
        }

        return crcout & lowBitMask(bitnum);
    }

    private short computeCrc(byte[] data, int offset, int length, long initial) {
        long crc = initial;

        // process each byte in data
        for (int c = 0; c < length; c++) {
            // Reversing the byte makes its least significant bit enter the register first.
            long byt = reverseBits(data[c] & 0xff, 8);

            for (long i = highBit(8); i > 0; i >>= 1) {
                // The register is never masked, so bits pile up above bit 15; only bit 15 and the
                // low 16 bits are ever read.
                long bit = crc & highBit(WIDTH);

                crc <<= 1;

                if ((byt & i) == i) {
                    crc |= 1;
                }

                if (bit != 0) {
                    crc ^= POLYNOMIAL;
                }
            }
        }

        // process crc bits
        for (int i = 0; i < WIDTH; i++) {
            long bit = crc & highBit(WIDTH);

            crc <<= 1;

            if (bit != 0) {
                crc ^= POLYNOMIAL;
            }
        }

        // reverseBits reads only bits 15 down to 0, which drops any higher bits.
        crc = reverseBits(crc, WIDTH);

        return (short) ((crc ^ ZERO) & lowBitMask(WIDTH) & MASK_16);
    }

}
