/*
 * Static cryptographic primitives that work on byte arrays at given offsets: byte-order helpers, a
 * timer-jitter entropy collector (trng), SHA-1, MD5 and MD2 hashing, RC4, RC2 and single or triple
 * DES with CBC chaining, RSA with PKCS#1 padding and key generation, and DER encoding and parsing
 * of keys held as BigInteger arrays. trng seeds and now and then reseeds an MD5-hashed pool, and
 * random XORs each pool byte with a SecureRandom byte. The static block builds the DES and sbox
 * tables once, when the class loads. Key schedules from rc4InitState, rc2KeySchedule and
 * desKeySchedule must exist before the matching process or crypt call. The poolBuffer lock guards
 * all pool state, while trng takes no lock of its own.
 */
package com.ibm.jc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public final class CL {
	
	public static final String VERSION = "";

	// Small odd primes used to sieve prime candidates, built on first use.
	private static int[] primes;

	// Fractional part of log2(64..127) in thousandths, used for entropy scoring.
	private static final short logTable[] = {
			0, 22, 44, 66, 87, 109, 129, 150, 
			170, 190, 209, 229, 248, 267, 285, 304, 
			322, 340, 358, 375, 392, 409, 426, 443, 
			459, 476, 492, 508, 524, 539, 555, 570, 
			585, 600, 615, 629, 644, 658, 672, 687, 
			700, 714, 728, 741, 755, 768, 781, 794, 
			807, 820, 833, 845, 858, 870, 883, 895, 
			907, 919, 931, 943, 954, 966, 977, 989
	};
	private static BigInteger mixModulus; // = 2^64 + 13

	/**
	 * Histogram of jitter sample counts modulo 16; trng clears it on each refill and scores it to
	 * decide when enough entropy has been gathered.
	 */
	private static final int sampleCounts[] = new int[16];

	// Entropy pool state.
	private static final byte entropyPool[] = new byte[256];
	/**
	 * Holds up to 64 harvested bits. trng hands them out 8 at a time, top byte first, while
	 * entropyBitsLeft counts down, and refills only when fewer than 8 remain.
	 */
	private static long entropyState;
	private static int entropyBitsLeft;
	/**
	 * Number of samples before the next entropy check; it starts at 64, trng recomputes it from
	 * the histogram, and the new value carries over to later calls.
	 */
	private static int reseedThreshold;

	/**
	 * Has room for the MD5 chaining words plus the 16 message words, so md5Compress uses this
	 * array as its scratch buffer; in finishing mode it writes only words 5 to 20 and leaves the
	 * chaining words as set here.
	 */
	private static int[] prngState = initMd5State(new int[21]);
	/**
	 * The 32-byte pool, also used as the lock for all pool access; random emits only bytes 0..7,
	 * and the MD5 digest of all 32 bytes is written back over bytes 0..15.
	 */
	private static byte[] poolBuffer;
	/**
	 * -1 means not yet seeded; otherwise it counts bytes produced, which drives both the pool
	 * index and the reseed cadence.
	 */
	private static int poolPosition;
	private static long lastReseedTime;

	// random() tuning values
	static int reseedIntervalMillis;
	/**
	 * random considers a one-byte entropy reseed only at positions that are multiples of this, and
	 * then only if bits are buffered or reseedIntervalMillis has passed since the last timed
	 * reseed.
	 */
	static int reseedByteCount;

	private static final byte[] md2Sbox;
	private static final byte[] rc2Sbox;
	private static final int spTable[] = new int[512]; // DES key schedule table
	private static final int sp1Table[] = new int[256]; // DES substitution-permutation table
	private static final int sp2Table[] = new int[256];

	/**
	 * Shared SecureRandom, used for RSA padding bytes and key candidates and XORed into every byte
	 * random produces.
	 */
	static final Random random;

	// Constants
	public static final int SHA = 0;
	public static final int MD5 = 1;

	/**
	 * Header bytes shared by encodeKey and readPKCS8: 13 bytes from offset 2 serve the eight- or
	 * two-element key forms (readPKCS8 matches the first 11 of them), and 9 bytes from offset 17
	 * serve the three-parameter form.
	 */
	static final byte[] derPrefixes;

	/**
	 * Field initializers and this block run in textual order, so prngState is already set by its
	 * initializer before this block runs.
	 */
	static 
	{
		byte bByte1[] = new byte[9];
		bByte1[0] = 1;
		bByte1[8] = 13;
		mixModulus = new BigInteger(1, bByte1);
		reseedThreshold = 64;
		poolBuffer = new byte[32];
		// This marker makes the first mixIntoPool or random call seed the pool from trng.
		poolPosition = -1;
		reseedIntervalMillis = 30000;
		reseedByteCount = 128;
		md2Sbox = unpackBytes("");
		rc2Sbox = unpackBytes("");

		// 56 six-bit entries, six of them per group of 64 table words
		String s2 = "";
		int k = 0;
		int i1 = 0;
		// Each accepted six-bit value is a bit position. Entry i of the current 64-word group
		// gains that bit when bit k of i is set, so a group maps a six-bit input to the OR of up
		// to six output bits. A value of 32 is skipped without advancing k, and after six accepted
		// values k wraps to 0 and the next group begins.
		for(int j = 0; j < 56 && s2.length() > 0; j++)
		{
			byte byte1 = unpackBits(s2, j * 6, 6);
			if(byte1 != 32)
			{
				for(int i = 0; i < 64; i++)
					if((1 << k & i) != 0)
						spTable[i1 + i] |= 1 << byte1;
				if((k = (k + 1) % 6) == 0)
					i1 += 64;
			}
		}

		// Each table is built from four byte planes of 256 bit masks;
		// a zero byte skips 64 entries and 0xff repeats the next mask.
		String s4 = "";
		String s5 = "";
		int[] ai = sp1Table;
		// Runs once per table while its string is non-empty: first sp1Table from s4, then sp2Table
		// from s5, and the break at the bottom ends the loop after the second table.
		while(s4.length() > 0)
		{
			int j1 = 0;
			int k1 = 63;
			int repeat = 0;
			int value = 0;
			long l2 = 0L;
			// shift counts down from 3 to 0, so the first pass fills the top byte of every word
			// and the last pass fills the low byte.
			int shift = 3;
			do
			{
				int l1 = 0;
				do
				{
					if(l2 == 0L)
					{
						// A zero value means this 64-entry block gets nothing, so l1 skips 64
						// entries without reading a bitmap.
						if((value = unpackBits(s4, j1, 8) & 0xff) == 0)
						{
							j1 += 8;
							l1 += 64;
							continue;
						}
						j1 += 8;
						// 255 is a marker, not a value. Setting repeat to 2 makes the next three
						// value/bitmap pairs land on the same 64 entries, because l1 is stepped
						// back by 64 twice below.
						if(value == 255)
						{
							repeat = 2;
							continue;
						}
						l2 = 0L;
						// Reads the 64-bit bitmap that follows the value; bit k1, counting down
						// from 63, says whether entry l1 takes the value in the current byte
						// plane.
						for(int j = 0; j < 8; j++)
						{
							l2 = l2 << 8 | unpackBits(s4, j1, 8) & 0xff;
							j1 += 8;
						}
					}
					if((l2 & 1L << k1) != 0L)
						ai[l1] |= value << shift * 8;
					l1++;
					if(--k1 < 0)
					{
						k1 = 63;
						l2 = 0L;
						if(repeat > 0)
						{
							repeat--;
							l1 -= 64;
						}
					}
				} while(l1 < 256);
			} while(--shift >= 0);
			if(ai != sp1Table)
				break;
			ai = sp2Table;
			s4 = s5;
		}
		random = new SecureRandom();
		derPrefixes = unpackBytes("");
	}

	/**
	 * Compares k bytes. k is decremented before each compare, so it drops below zero only after
	 * all k bytes match, and k = 0 returns true at once.
	 */
	static boolean regionEquals(byte abyte0[], int i, byte abyte1[], int j, int k) {
		do
			if(--k < 0)
				break;
		while(abyte0[i++] == abyte1[j++]);
		return k < 0;
	}

	// Compute a big-endian n-byte integer
	static int readIntN(byte abyte0[], int i, int j) {
		// Packs j bytes (1 to 4) big-endian; for example, bytes 02 01 00 with j = 3 give 0x020100
		// = 131328, the value readPKCS8 checks for.
		int k = 0;
		do { 
			k |= (abyte0[i++] & 0xff) << (--j * 8);
		} while(j > 0);
		return k;
	}

	static int readShortBE(byte abyte0[], int i) {
		return ((abyte0[i] & 255) << 8 | abyte0[i + 1] & 255);
	}

	// Write a big-endian n-byte integer
	static void writeIntN(int i, byte abyte0[], int j, int k) {
		do
			abyte0[j++] = (byte)(i >>> (--k * 8));
		while(k > 0);
	}

	// write int, big-endian, into byte array at offset.
	static void writeIntBE(int i, byte abyte0[], int j) {
		abyte0[j] = (byte)(i >>> 24);
		abyte0[j + 1] = (byte)(i >>> 16);
		abyte0[j + 2] = (byte)(i >>> 8);
		abyte0[j + 3] = (byte)i;
	}

	static void writeShortBE(int i, byte abyte0[], int j) {
		abyte0[j] = (byte)(i >>> 8);
		abyte0[j + 1] = (byte)i;
	}

	// Compute a little-endian n-byte integer
	static int readIntLEN(byte abyte0[], int i, int j) {
		// The byte at the highest offset lands in the top position, so bytes 34 12 with j = 2 give
		// 0x1234.
		int k = 0;
		do
			k |= (abyte0[i + --j] & 0xff) << j * 8;
		while(j > 0);
		return k;
	}

	static int readIntLE(byte abyte0[], int i) {
		// The last byte is not masked, but the shift left by 24 discards its sign extension, so
		// the result is the plain little-endian word.
		return abyte0[i] & 255 | (abyte0[i + 1] & 255) << 8
		    | (abyte0[i + 2] & 255) << 16 | abyte0[i + 3] << 24;
	}

	static void writeIntLE(int i, byte abyte0[], int j) {
		abyte0[j] = (byte)i;
		abyte0[j + 1] = (byte)(i >>> 8);
		abyte0[j + 2] = (byte)(i >>> 16);
		abyte0[j + 3] = (byte)(i >>> 24);
	}

	static void writeShortLE(int i, byte abyte0[], int j) {
		abyte0[j] = (byte)i;
		abyte0[j + 1] = (byte)(i >>> 8);
	}

	// Next probable prime from biginteger upwards; with flag, a prime q such that 2q+1 is prime too,
	// returning 2q+1.
	private static BigInteger generatePrime(BigInteger biginteger, boolean flag) {
		BigInteger biginteger1 = BigInteger.valueOf(1L);
		BigInteger.valueOf(2L);
		// Builds the first 512 odd primes from 3, once. ai[k] tracks the current odd j modulo the
		// k-th prime found so far, and j is accepted when no residue reaches zero; a newly added
		// prime starts at residue 0, which is j modulo itself.
		if(primes == null)
		{
			int ai[] = new int[512];
			int j = 3;
			int ai1[] = new int[512];
			int i = 0;
			while(i < 512)
			{
				boolean nokay = true;
				for(int k = 0; k < i; k++)
					if((ai[k] = (ai[k] + 2) % ai1[k]) == 0)
						nokay = false;

				if(nokay) ai1[i++] = j;
				j += 2;
			}
			primes = ai1;
		}
		
		// Residues of the start value modulo each small prime, so each candidate start + k can be
		// sieved with int arithmetic. k steps by 2, so the start should be odd, which
		// generateRsaKeys arranges by setting the low bit.
		int ai1[] = new int[512];
		for(int k = 0; k < 512; k++)
			ai1[k] = biginteger.remainder(BigInteger.valueOf(primes[k])).intValue();

		for(int k = 0; ; k += 2)
		{
			int i1 = 0;
			// Stops at the first small prime that divides start + k, or, in flag mode, that
			// divides 2(start + k) + 1; reaching 512 means no small factor was found.
			while(i1 < 512 && (ai1[i1] + k) % primes[i1] != 0 && (!flag || (2 * (ai1[i1] + k) + 1) % primes[i1] != 0))
				i1++;
			if(i1 >= 512)
			{
				BigInteger biginteger2 = biginteger.add(BigInteger.valueOf(k));
				BigInteger biginteger3 = flag ? biginteger2.shiftLeft(1).add(biginteger1) : biginteger2;
				// Certainty is 80 below 512 bits and 12 from there up. In the plain case
				// biginteger3 is the same object as biginteger2, so the identity test skips a
				// second primality check.
				int j1 = biginteger2.bitLength() < 512 ? 80 : 12;
				if(biginteger3.isProbablePrime(j1) && (biginteger3 == biginteger2 || biginteger2.isProbablePrime(j1))) return biginteger3;
			}
		}
	}

	// ------------- TrueRandom methods

	private static int entropyScore(int i) {
		// Returns about 1000 * log2(i): i is shifted into 64..127 while j counts the shifts from
		// 6, and the table adds the fraction. For i = 100, j stays 6 and logTable[36] = 644,
		// giving 6644; for i = 200, one right shift gives 100 and j = 7, giving 7644.
		int j = 6;
		if(i == 0) return 0; // nothing to score
		for(; i < 64; j--)
			i <<= 1;
		for(; i >= 128; j++)
			i >>= 1;
		return j * 1000 + logTable[i & 63];
	}

	// Fills abyte0[i..i+j) from the back with bits gathered from timer jitter.
	public static void trng(byte abyte0[], int i, int j) {
		label0:
		while(true)
		{
			if(j <= 0) return;
			// Buffered bits are served first, filling the destination from its end backwards.
			if(entropyBitsLeft >= 8)
			{
				abyte0[i + --j] = (byte)(entropyState >>> (entropyBitsLeft -= 8));
				continue;
			}
			// Refill: the state and the histogram are cleared before gathering starts.
			entropyState = 0L;
			for(int k = 0; k < 16; k++)
				sampleCounts[k] = 0;

			int l = entropyPool.length - 1;
			int i1 = 0;
			int j1 = 0;
			int k1 = 0;
			int l1 = 0;
			while(true)
			{
				// One sample: spin until the millisecond clock ticks and count the spins. A zero
				// count means the tick was missed before spinning began, so the sample is dropped.
				long time = System.currentTimeMillis();
				int i2 = 0;
				while(time == System.currentTimeMillis())
					i2++;
				if(i2 == 0)
					continue;
				// The low four bits of the count are shifted into the current pool byte. l moves
				// down only on every second sample, so each byte collects two nibbles.
				entropyPool[l] = (byte)(entropyPool[l] << 4 | i2 % 16);
				l -= l1;
				l1 ^= 1;
				// A count that differs from the last kept one by exactly 1 is treated as the same
				// value, so off-by-one jitter does not spread across histogram buckets.
				if((i1 - i2) * (i1 - i2) != 1) i1 = i2;
				// k1 is 0 for the first sample after a start or a pool wrap, so that sample adds
				// nothing to the histogram.
				sampleCounts[i1 % 16] += k1;
				k1 |= 1;
				// Once all 256 bytes have been written, the pool is folded into the state and l
				// wraps back to 255.
				if(l < 0)
				{
					//XOR in square mod mixModulus
					BigInteger tempbi = new BigInteger(1, entropyPool);
					entropyState ^= tempbi.multiply(tempbi).remainder(mixModulus).longValue();
					l += entropyPool.length;
					k1 = 0;
				}
				if(++j1 >= reseedThreshold)
				{
					// Scores the histogram: with n = j1 samples and bucket counts c, total is the
					// sum of c * 1000 * log2(n / c), the sample entropy in thousandths of bits.
					int score = entropyScore(j1);
					int total = 0;
					for(int k = 0; k < 16; k++)
					{
						int tempi = sampleCounts[k];
						total += tempi * (score - entropyScore(tempi));
					}
					// 96000 * j1 / total exceeds j1 roughly when total is under 96000, meaning
					// fewer than 96 estimated bits. Example: j1 = 64 and total = 48000 give 128 >
					// 64, so sampling goes on, and because total exceeds j1 the next check comes
					// at 131.
					if((reseedThreshold = 96000 * j1 / total) > j1)
					{
						// not enough entropy yet: keep sampling
						reseedThreshold = total > j1 ? reseedThreshold + 3 : j1 + 32;
						k1 = 0;
					} else
					{
						// Enough entropy: the pool's square and the clock are folded into the
						// state, which then supplies 64 fresh bits, and the outer loop resumes
						// serving bytes.
						BigInteger tempbi2 = new BigInteger(1, entropyPool);
						entropyState ^= tempbi2.multiply(tempbi2).remainder(mixModulus).longValue() ^ time;
						entropyBitsLeft = 64;
						continue label0;
					}
				}
			}
		}
	}

	// ------------- Pseudo-random device methods

	static void mixIntoPool(byte abyte0[], int i, int j) {
		// The lock is held through both seeding and mixing, so these updates cannot interleave
		// with random, which takes the same lock.
		synchronized(poolBuffer)
		{
			if(poolPosition < 0)
			{
				// First use seeds the pool with 32 jitter bytes, then replaces bytes 0..15 with
				// their MD5 digest and leaves bytes 16..31 raw.
				trng(poolBuffer, 0, 32);
				md5Compress(prngState, poolBuffer, 0, 32, poolBuffer, 0);
				poolPosition = 0;
				lastReseedTime = System.currentTimeMillis();		
			}
			// Caller bytes are XORed in cyclically, so longer input wraps; for example, input byte
			// 32 lands on pool byte 0.
			for(int k = 0; k < j; k++)
				poolBuffer[k % 32] = (byte)(poolBuffer[k % 32] ^ abyte0[i++]);
		}
	}

	static void random(byte abyte0[], int i, int j) 
	{
		synchronized(poolBuffer)
		{
			// The lock is reentrant, so seeding through mixIntoPool while already holding it is
			// allowed.
			if(poolPosition < 0) CL.mixIntoPool(null, 0, 0);
			byte extra[] = new byte[j];
			CL.random.nextBytes(extra);
			for(int k = 0; k < j; k++)
			{
				// Only pool bytes 0..7 are emitted, and the digest is refreshed whenever l returns
				// to 0. After seeding at position 0, the first seven bytes come from pool bytes
				// 1..7, and the eighth triggers a rehash.
				int l = ++poolPosition & 7;
				// Every reseedByteCount-th byte (128 by default), one jitter byte is XORed into
				// pool[l], but only if bits are already buffered or the interval has passed; this
				// limits how often trng has to sample.
				if(poolPosition % reseedByteCount == 0 && (entropyBitsLeft >= 8 || System.currentTimeMillis() > lastReseedTime + reseedIntervalMillis))
				{
					// The timer restarts only when trng has to sample fresh jitter, not when it
					// serves buffered bits.
					if(entropyBitsLeft < 8) lastReseedTime = System.currentTimeMillis();

					byte byte0 = poolBuffer[l];
					trng(poolBuffer, l, 1);
					poolBuffer[l] = (byte)(poolBuffer[l] ^ byte0);
				}
				if(l == 0) md5Compress(prngState, poolBuffer, 0, 32, poolBuffer, 0);
				// Each output byte combines the pool byte with a SecureRandom byte by XOR.
				abyte0[i++] = (byte)(poolBuffer[l] ^ extra[k]);
			}
		}
	}

	// ------- MD5/SHA-1 primitives.

	static int[] initSha1State(int[] ai) {
		// Word 5 holds the running byte count, which sha1Compress adds to the next call's length.
		if(ai == null) ai = new int[6];
		ai[0] = 0x67452301;
		ai[1] = 0xefcdab89;
		ai[2] = 0x98badcfe;
		ai[3] = 0x10325476;
		ai[4] = 0xc3d2e1f0;
		ai[5] = 0;
		return ai;
	}

	/**
	 * Hashes j bytes from abyte0[i]. With abyte1 null, it absorbs only whole 64-byte blocks into
	 * ai and stores the running count in ai[5]. With abyte1 given, it pads, appends the bit length
	 * and writes the 20-byte big-endian digest at abyte1[k]; ai may be null there to start from
	 * the standard values. A state array of 86 or more ints doubles as the schedule buffer.
	 */
	static void sha1Compress(int[] ai, byte abyte0[], int i, int j, byte abyte1[], int k) {
		int l = j / 4;
		boolean flag = false;
		boolean flag2 = false;

		int l1;
		int i2;
		int j2;
		int k2;
		int l2;
		if(ai != null)
		{
			l1 = ai[0];
			i2 = ai[1];
			j2 = ai[2];
			k2 = ai[3];
			l2 = ai[4];
			// The running total makes the final length field cover every byte seen across calls;
			// it is kept in an int.
			j += ai[5];
		} else
		{
			l1 = 0x67452301;
			i2 = 0xefcdab89;
			j2 = 0x98badcfe;
			k2 = 0x10325476;
			l2 = 0xc3d2e1f0;
		}
		int ai1[] = ai != null && ai.length >= 80 + 6 ? ai : new int[80 + 6];
		do
		{
			int i1;
			for(i1 = 6; i1 < 22 && l > 0; i1++)
			{
				ai1[i1] = (abyte0[i + 3] & 0xff | (abyte0[i + 2] & 0xff) << 8 | (abyte0[i + 1] & 0xff) << 16 | abyte0[i] << 24);
				l--;
				i += 4;
			}

			// Fewer than 16 words read means this is the final, partial block.
			if(i1 < 22)
			{
				if(abyte1 == null)
					break;
				if(!flag2)
				{
					int j3 = j % 4;
					// The 0x80 marker goes right after the j % 4 trailing bytes in big-endian
					// order; for example, two trailing bytes AB CD give 0xABCD8000.
					ai1[i1++] = (j3 != 0 ? 1 << (31 - j3 * 8) | readIntN(abyte0, i, j3) << (4 - j3) * 8 : 0x80000000);
					if(i1 == 21) ai1[21] = 0;
					flag2 = true;
				}
				// If the marker leaves room, the 64-bit bit length goes into words 20 and 21 and
				// this is the last block. Otherwise flag stays false and one more block of zeros
				// and the length follows.
				if(i1 <= 20)
				{
					for(; i1 < 20; i1++) ai1[i1] = 0;

					ai1[20] = j >>> 29;
					ai1[21] = j << 3;
					flag = true;
				}
				i1 = 22;
			}
			do
			{
				// Expands the 16 message words into 80 schedule words; index 6 holds schedule word
				// 0.
				int k3 = ai1[i1 - 3] ^ ai1[i1 - 8] ^ ai1[i1 - 14] ^ ai1[i1 - 16];
				//left rotation of 1 bit
				ai1[i1] = k3 << 1 | k3 >>> 31;
			} while(++i1 < 80 + 6);

			int i3 = l1;
			int j3 = i2;
			int k3 = j2;
			int l3 = k2;
			int i4 = l2;
			int j4 = 6;
			// 80 rounds in four groups of 20, each round shifting the five working words along.
			for(; j4 < 26; j4++)
			{   // f = (b & c) | (~b & d)
				int k4 = (l1 << 5 | l1 >>> 27) + (i2 & j2 | ~i2 & k2) + l2 + ai1[j4] + 0x5a827999;
				l2 = k2;
				k2 = j2;
				j2 = i2 << 30 | i2 >>> 2;
				i2 = l1;
				l1 = k4;
			}

			for(; j4 < 46; j4++)
			{					// f = b ^ c ^ d
				int l4 = (l1 << 5 | l1 >>> 27) + (i2 ^ j2 ^ k2) + l2 + ai1[j4] + 0x6ed9eba1;
				l2 = k2;
				k2 = j2;
				j2 = i2 << 30 | i2 >>> 2;
				i2 = l1;
				l1 = l4;
			}

			for(; j4 < 66; j4++)
			{			// f = (b & c) | ((b | c) & d)
				int i5 = (l1 << 5 | l1 >>> 27) + (i2 & j2 | (i2 | j2) & k2) + l2 + ai1[j4] + 0x8f1bbcdc;
				l2 = k2;
				k2 = j2;
				j2 = i2 << 30 | i2 >>> 2;
				i2 = l1;
				l1 = i5;
			}

			for(; j4 < 86; j4++)
			{ // f = b ^ c ^ d
				int j5 = (l1 << 5 | l1 >>> 27) + (i2 ^ j2 ^ k2) + l2 + ai1[j4] + 0xca62c1d6;
				l2 = k2;
				k2 = j2;
				j2 = i2 << 30 | i2 >>> 2;
				i2 = l1;
				l1 = j5;
			}

			l1 += i3;
			i2 += j3;
			j2 += k3;
			k2 += l3;
			l2 += i4;
		} while(!flag);
		if(abyte1 == null)
		{
			ai[0] = l1;
			ai[1] = i2;
			ai[2] = j2;
			ai[3] = k2;
			ai[4] = l2;
			ai[5] = j;
		} else
		{
			writeIntBE(l1, abyte1, k);
			writeIntBE(i2, abyte1, k + 4);
			writeIntBE(j2, abyte1, k + 8);
			writeIntBE(k2, abyte1, k + 12);
			writeIntBE(l2, abyte1, k + 16);
		}
		return;
	}

	private static int md5F(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
		i += (j & k | ~j & l) + i1 + l1;
		return (i << j1 | i >>> k1) + j;
	}

	private static int md5G(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
		i += (j & l | k & ~l) + i1 + l1;
		return (i << j1 | i >>> k1) + j;
	}

	private static int md5H(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
		i += (j ^ k ^ l) + i1 + l1;
		return (i << j1 | i >>> k1) + j;
	}

	private static int md5I(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
		i += (k ^ (j | ~l)) + i1 + l1;
		return (i << j1 | i >>> k1) + j;
	}

	/**
	 * Word 4 is the running byte count; an array of 21 ints also gives md5Compress room for the 16
	 * message words at 5..20.
	 */
	static int[] initMd5State(int[] ai) {
		if(ai == null) ai = new int[5];
		ai[0] = 0x67452301;
		ai[1] = 0xefcdab89;
		ai[2] = 0x98badcfe;
		ai[3] = 0x10325476;
		ai[4] = 0;
		return ai;
	}

	/**
	 * Same contract as sha1Compress but little-endian: words 5..20 hold the block, the 16-byte
	 * digest is written little-endian, and the bit length goes low word first at 19 and high word
	 * at 20.
	 */
	static void md5Compress(int[] ai, byte abyte0[], int i, int j, byte abyte1[], int k) {
		int l = j / 4;
		boolean flag = false;
		boolean flag2 = false;

		int i1;
		int j1;
		int k1;
		int l1;
		if(ai != null)
		{
			i1 = ai[0];
			j1 = ai[1];
			k1 = ai[2];
			l1 = ai[3];
			j += ai[4];
		} else
		{
			i1 = 0x67452301;
			j1 = 0xefcdab89;
			k1 = 0x98badcfe;
			l1 = 0x10325476;
		}
		int ai1[] = ai != null && ai.length >= 16 + 5 ? ai : new int[16 + 5];
		do
		{
			int i2;
			for(i2 = 5; i2 < 21 && l > 0; i2++)
			{
				ai1[i2] = readIntLE(abyte0, i);
				l--;
				i += 4;
			}

			if(i2 < 21)
			{
				if(abyte1 == null)
					break;
				if(!flag2)
				{
					int k2 = j % 4;
					// Example: three trailing bytes 01 02 03 give 0x80030201, with the marker
					// placed after them in little-endian order.
					ai1[i2++] = k2 != 0 ? 128 << k2 * 8 | readIntLEN(abyte0, i, k2) : 128;
					if(i2 == 20) ai1[20] = 0;
					flag2 = true;
				}
				if(i2 <= 19)
				{
					for(; i2 < 19; i2++) ai1[i2] = 0;

					ai1[19] = j << 3;
					ai1[20] = j >>> 29;
					flag = true;
				}
			}
			int l2 = i1;
			int j2 = k1;
			int l3 = j1;
			int i3 = l1;
			// Four rounds of 16 steps with the standard MD5 constants. In every call the two shift
			// arguments sum to 32, which makes them a left rotation.
			int k2 = md5F(i1, j1, k1, l1, ai1[5], 7, 25, 0xd76aa478);
			l1 = md5F(l1, k2, j1, k1, ai1[5 + 1], 12, 20, 0xe8c7b756);
			k1 = md5F(k1, l1, k2, j1, ai1[5 + 2], 17, 15, 0x242070db);
			j1 = md5F(j1, k1, l1, k2, ai1[5 + 3], 22, 10, 0xc1bdceee);
			k2 = md5F(k2, j1, k1, l1, ai1[5 + 4], 7, 25, 0xf57c0faf);
			l1 = md5F(l1, k2, j1, k1, ai1[5 + 5], 12, 20, 0x4787c62a);
			k1 = md5F(k1, l1, k2, j1, ai1[5 + 6], 17, 15, 0xa8304613);
			j1 = md5F(j1, k1, l1, k2, ai1[5 + 7], 22, 10, 0xfd469501);
			k2 = md5F(k2, j1, k1, l1, ai1[5 + 8], 7, 25, 0x698098d8);
			l1 = md5F(l1, k2, j1, k1, ai1[5 + 9], 12, 20, 0x8b44f7af);
			k1 = md5F(k1, l1, k2, j1, ai1[5 + 10], 17, 15, 0xffff5bb1);
			j1 = md5F(j1, k1, l1, k2, ai1[5 + 11], 22, 10, 0x895cd7be);
			k2 = md5F(k2, j1, k1, l1, ai1[5 + 12], 7, 25, 0x6b901122);
			l1 = md5F(l1, k2, j1, k1, ai1[5 + 13], 12, 20, 0xfd987193);
			k1 = md5F(k1, l1, k2, j1, ai1[5 + 14], 17, 15, 0xa679438e);
			j1 = md5F(j1, k1, l1, k2, ai1[5 + 15], 22, 10, 0x49b40821);
			k2 = md5G(k2, j1, k1, l1, ai1[5 + 1], 5, 27, 0xf61e2562);
			l1 = md5G(l1, k2, j1, k1, ai1[5 + 6], 9, 23, 0xc040b340);
			k1 = md5G(k1, l1, k2, j1, ai1[5 + 11], 14, 18, 0x265e5a51);
			j1 = md5G(j1, k1, l1, k2, ai1[5], 20, 12, 0xe9b6c7aa);
			k2 = md5G(k2, j1, k1, l1, ai1[5 + 5], 5, 27, 0xd62f105d);
			l1 = md5G(l1, k2, j1, k1, ai1[5 + 10], 9, 23, 0x2441453);
			k1 = md5G(k1, l1, k2, j1, ai1[5 + 15], 14, 18, 0xd8a1e681);
			j1 = md5G(j1, k1, l1, k2, ai1[5 + 4], 20, 12, 0xe7d3fbc8);
			k2 = md5G(k2, j1, k1, l1, ai1[5 + 9], 5, 27, 0x21e1cde6);
			l1 = md5G(l1, k2, j1, k1, ai1[5 + 14], 9, 23, 0xc33707d6);
			k1 = md5G(k1, l1, k2, j1, ai1[5 + 3], 14, 18, 0xf4d50d87);
			j1 = md5G(j1, k1, l1, k2, ai1[5 + 8], 20, 12, 0x455a14ed);
			k2 = md5G(k2, j1, k1, l1, ai1[5 + 13], 5, 27, 0xa9e3e905);
			l1 = md5G(l1, k2, j1, k1, ai1[5 + 2], 9, 23, 0xfcefa3f8);
			k1 = md5G(k1, l1, k2, j1, ai1[5 + 7], 14, 18, 0x676f02d9);
			j1 = md5G(j1, k1, l1, k2, ai1[5 + 12], 20, 12, 0x8d2a4c8a);
			k2 = md5H(k2, j1, k1, l1, ai1[5 + 5], 4, 28, 0xfffa3942);
			l1 = md5H(l1, k2, j1, k1, ai1[5 + 8], 11, 21, 0x8771f681);
			k1 = md5H(k1, l1, k2, j1, ai1[5 + 11], 16, 16, 0x6d9d6122);
			j1 = md5H(j1, k1, l1, k2, ai1[5 + 14], 23, 9, 0xfde5380c);
			k2 = md5H(k2, j1, k1, l1, ai1[5 + 1], 4, 28, 0xa4beea44);
			l1 = md5H(l1, k2, j1, k1, ai1[5 + 4], 11, 21, 0x4bdecfa9);
			k1 = md5H(k1, l1, k2, j1, ai1[5 + 7], 16, 16, 0xf6bb4b60);
			j1 = md5H(j1, k1, l1, k2, ai1[5 + 10], 23, 9, 0xbebfbc70);
			k2 = md5H(k2, j1, k1, l1, ai1[5 + 13], 4, 28, 0x289b7ec6);
			l1 = md5H(l1, k2, j1, k1, ai1[5], 11, 21, 0xeaa127fa);
			k1 = md5H(k1, l1, k2, j1, ai1[5 + 3], 16, 16, 0xd4ef3085);
			j1 = md5H(j1, k1, l1, k2, ai1[5 + 6], 23, 9, 0x4881d05);
			k2 = md5H(k2, j1, k1, l1, ai1[5 + 9], 4, 28, 0xd9d4d039);
			l1 = md5H(l1, k2, j1, k1, ai1[5 + 12], 11, 21, 0xe6db99e5);
			k1 = md5H(k1, l1, k2, j1, ai1[5 + 15], 16, 16, 0x1fa27cf8);
			j1 = md5H(j1, k1, l1, k2, ai1[5 + 2], 23, 9, 0xc4ac5665);
			k2 = md5I(k2, j1, k1, l1, ai1[5], 6, 26, 0xf4292244);
			l1 = md5I(l1, k2, j1, k1, ai1[5 + 7], 10, 22, 0x432aff97);
			k1 = md5I(k1, l1, k2, j1, ai1[5 + 14], 15, 17, 0xab9423a7);
			j1 = md5I(j1, k1, l1, k2, ai1[5 + 5], 21, 11, 0xfc93a039);
			k2 = md5I(k2, j1, k1, l1, ai1[5 + 12], 6, 26, 0x655b59c3);
			l1 = md5I(l1, k2, j1, k1, ai1[5 + 3], 10, 22, 0x8f0ccc92);
			k1 = md5I(k1, l1, k2, j1, ai1[5 + 10], 15, 17, 0xffeff47d);
			j1 = md5I(j1, k1, l1, k2, ai1[5 + 1], 21, 11, 0x85845dd1);
			k2 = md5I(k2, j1, k1, l1, ai1[5 + 8], 6, 26, 0x6fa87e4f);
			l1 = md5I(l1, k2, j1, k1, ai1[5 + 15], 10, 22, 0xfe2ce6e0);
			k1 = md5I(k1, l1, k2, j1, ai1[5 + 6], 15, 17, 0xa3014314);
			j1 = md5I(j1, k1, l1, k2, ai1[5 + 13], 21, 11, 0x4e0811a1);
			k2 = md5I(k2, j1, k1, l1, ai1[5 + 4], 6, 26, 0xf7537e82);
			l1 = md5I(l1, k2, j1, k1, ai1[5 + 11], 10, 22, 0xbd3af235);
			k1 = md5I(k1, l1, k2, j1, ai1[5 + 2], 15, 17, 0x2ad7d2bb);
			j1 = md5I(j1, k1, l1, k2, ai1[5 + 9], 21, 11, 0xeb86d391);
			// k2 carries the updated first word, so here it is added to the saved first word.
			i1 = k2 + l2;
			j1 += l3;
			k1 += j2;
			l1 += i3;
		} while(!flag);
		if(abyte1 == null)
		{
			ai[0] = i1;
			ai[1] = j1;
			ai[2] = k1;
			ai[3] = l1;
			ai[4] = j;
		} else
		{
			writeIntLE(i1, abyte1, k);
			writeIntLE(j1, abyte1, k + 4);
			writeIntLE(k1, abyte1, k + 8);
			writeIntLE(l1, abyte1, k + 12);
		}
		return;
	}

	// MD2-style digest of abyte1[i..i+j) into abyte2[k..k+16).
	static void md2Digest(byte abyte0[], byte abyte1[], int i, int j, byte abyte2[], int k) {
		int i1 = 3;
		byte byte0 = 0;
		byte abyte3[] = md2Sbox;
		byte abyte4[] = new byte[66];
		do
		{
			// Checksum chaining starts from the last checksum byte of the previous block.
			byte byte1 = abyte4[15];
			int l = 0;
			do
			{
				if(j > 0)
				{
					byte0 = abyte1[i++];
					j--;
				} else if(i1 == 3)
				{
					// padding byte
					byte0 = (byte)(16 - l);
					i1 = 2;
				} else if(i1 == 1)
				{
					// checksum block
					byte0 = abyte4[l];
				}
				byte byte2 = abyte4[l + 16];
				abyte4[l + 32] = byte0;
				abyte4[l + 48] = (byte)(byte2 ^ byte0);
				byte1 = abyte4[l] ^= abyte3[(byte0 ^ byte1) & 255];
			} while(++l < 16);
			// Moves from padding to checksum and from checksum to done; phase 3 ends only inside
			// the inner loop.
			if(j == 0 && i1 != 3) i1--;

			byte byte2 = 0;
			int i2 = 0;
			// 18 passes over the 48 state bytes, two bytes per step, carrying t (byte2) between
			// steps and adding the pass number after each pass.
			do
			{
				int j1 = 16;
				do
				{
					byte2 = abyte4[j1 + 1] ^= abyte3[(abyte4[j1] ^= abyte3[byte2 & 255]) & 255];
					j1 += 2;
				} while(j1 < 64);
				byte2 += i2;
			} while(++i2 < 18);
		} while(i1 != 0);
		// The digest is the first 16 state bytes.
		System.arraycopy(abyte4, 16, abyte2, k, 16);
	}

	// ------------- RC4 primitives

	static byte[] rc4InitState(byte abyte0[], int i, int j) {
		// 258 bytes: the permutation at 0..255 plus the two stream indices at 256 and 257, both
		// zero here. j is the key length and must be at least 1.
		byte abyte1[] = new byte[256 + 2];
		int k = 0;
		int t = 0;
		do
			abyte1[k] = (byte)k;
		while(++k < 256);
		k = 0;
		do
		{
			// + binds before &, so t = (t + S[k] + key[k mod j]) mod 256 even with signed bytes.
			t = t + abyte1[k] + abyte0[i + k % j] & 0xff;
			byte byte0 = abyte1[k];
			abyte1[k] = abyte1[t];
			abyte1[t] = byte0;
		} while(++k < 256);
		return abyte1;
	}

	/**
	 * Encrypts or decrypts (the same operation) j bytes from abyte1[i] into abyte2[k]. It saves
	 * the indices back into the state, so consecutive calls continue one key stream.
	 */
	static void rc4Process(byte abyte0[], byte abyte1[], int i, int j, byte abyte2[], int k) {
		int end;
		if((end = j + i) == i) return;
		int l = abyte0[256] & 255;
		int i1 = abyte0[256 + 1] & 255;
		// When the offsets match, i alone indexes both arrays, which also covers in-place use with
		// the same array.
		if(i == k)
		{
			do
			{
				l = l + 1 & 255;
				byte byte0 = abyte0[l];
				i1 = i1 + byte0 & 255;
				byte byte1 = abyte0[i1];
				byte byte2 = abyte1[i];
				abyte0[i1] = byte0;
				abyte0[l] = byte1;
				// Summing signed bytes and masking with 255 still gives the correct unsigned
				// index.
				abyte2[i] = (byte)(byte2 ^ abyte0[byte0 + byte1 & 255]);
			} while(++i < end);
		} else
		{
			do
			{
				l = l + 1 & 255;
				byte byte0 = abyte0[l];
				i1 = i1 + byte0 & 255;
				byte byte1 = abyte0[i1];
				int j1 = k++;
				byte byte2 = abyte1[i];
				abyte0[i1] = byte0;
				abyte0[l] = byte1;
				abyte2[j1] = (byte)(byte2 ^ abyte0[byte0 + byte1 & 255]);
			} while(++i < end);
		}
		abyte0[256] = (byte)l;
		abyte0[256 + 1] = (byte)i1;
	}

	// RC2 key schedule: j key bytes at abyte0[i], effective key length k bits.
	static int[] rc2KeySchedule(boolean flag, byte abyte0[], int i, int j, int k) {
		int ai[] = new int[64];
		byte abyte1[] = new byte[128];
		int i1 = (k + 7) / 8;
		System.arraycopy(abyte0, i, abyte1, 0, j);
		int l = j;
		do
			abyte1[l] = rc2Sbox[abyte1[l - 1] + abyte1[l - j] & 255];
		while(++l < 128);

		// % binds before &, so the mask is 255 % 2^(8 + k - 8 * T8) with T8 = (k + 7) / 8: k = 40
		// gives 255 % 256 = 255, and k = 63 gives 255 % 128 = 127.
		abyte1[128 - i1] = rc2Sbox[abyte1[128 - i1] & 255 % (1 << 8 + k - 8 * i1)];
		int j1 = 127 - i1;
		do
			abyte1[j1] = rc2Sbox[(abyte1[j1 + 1] ^ abyte1[j1 + i1]) & 255];
		while(--j1 >= 0);
		for(int k1 = 0; k1 < 128; k1 += 2)
			ai[k1 / 2] = (abyte1[k1] & 255) + 256 * (abyte1[k1 + 1] & 255);

		return ai;
	}

	// -------------- RC2 block cipher, CBC-chained through abyte0 when given

	static void rc2Crypt(boolean flag, int ai[], byte abyte0[], byte abyte1[], int i, int j, byte abyte2[], int k) {
		int l = 0;
		int i1 = 0;
		int j1 = 0;
		int k1 = 0;
		int l1 = 0;
		int i2 = 0;
		int j2 = 0;
		int k2 = 0;
		// abyte0, when given, is the 8-byte chaining value; it is read here and written back at
		// the end.
		if(abyte0 != null)
		{
			l = readIntLEN(abyte0, 0, 2);
			i1 = readIntLEN(abyte0, 2, 2);
			j1 = readIntLEN(abyte0, 4, 2);
			k1 = readIntLEN(abyte0, 6, 2);
		}
		for(int l2 = i + j; i < l2;)
		{
			int i3 = (abyte1[i] & 0xff) | ((abyte1[i + 1] & 0xff) << 8);
			int j3 = (abyte1[i + 2] & 0xff) | ((abyte1[i + 3] & 0xff) << 8);
			int k3 = (abyte1[i + 4] & 0xff) | ((abyte1[i + 5] & 0xff) << 8);
			int l3 = (abyte1[i + 6] & 0xff) | ((abyte1[i + 7] & 0xff) << 8);
			i += 8;
			if(flag)
			{
				if(abyte0 != null)
				{
					i3 ^= l;
					j3 ^= i1;
					k3 ^= j1;
					l3 ^= k1;
				}
				int i4 = 0;
				int j4 = 0;
				// Counter trick: i4 grows by 2 per mixing round and drops by 11 on reaching 10.
				// Mashing therefore follows rounds 5 (10 to -1) and 11 (11 to 0), and the loop
				// ends after round 16, when j4 reaches 64.
				int k4 = 2;
				do
				{
					i3 += ai[j4] + (l3 & k3) + (~l3 & j3);
					i3 = i3 << 1 | (i3 & 0xffff) >>> 15;
					j3 += ai[j4 + 1] + (i3 & l3) + (~i3 & k3);
					j3 = j3 << 2 | (j3 & 0xffff) >>> 14;
					k3 += ai[j4 + 2] + (j3 & i3) + (~j3 & l3);
					k3 = k3 << 3 | (k3 & 0xffff) >>> 13;
					l3 += ai[j4 + 3] + (k3 & j3) + (~k3 & i3);
					l3 = l3 << 5 | (l3 & 0xffff) >>> 11;
					j4 += 4;
					if((i4 += k4) < 10) continue;
					i4 -= 10 + 1;
					
					if(j4 != 64)
					{
						i3 += ai[l3 & 63];
						j3 += ai[i3 & 63];
						k3 += ai[j3 & 63];
						l3 += ai[k3 & 63];
						continue;
					}
					
					if(abyte0 != null)
					{
						l = i3;
						i1 = j3;
						j1 = k3;
						k1 = l3;
					}
					break;
				} while(true);
				
			} else
			{
				// The ciphertext is saved before decryption so it can become the next chaining
				// value.
				if(abyte0 != null)
				{
					l1 = i3;
					i2 = j3;
					j2 = k3;
					k2 = l3;
				}
				// Runs the mixing rounds backwards from subkey 63 with right rotations, and the
				// same counter pattern undoes the mashes at the matching points.
				int i4 = 64 - 1;
				int j4 = 0;
				int k4 = 2;
				do
				{
					l3 = (l3 << 11) | ((l3 & 0xffff) >>> 5);
					l3 -= ai[i4] + (k3 & j3);
					l3 = l3 - (~k3 & i3);
					k3 = (k3 << 13) | ((k3 & 0xffff) >>> 3);
					k3 -= ai[i4 - 1] + (j3 & i3);
					k3 = k3 - (~j3 & l3);
					j3 = (j3 << 14) | ((j3 & 0xffff) >>> 2);
					j3 -= ai[i4 - 2] + (i3 & l3);
					j3 = j3 - (~i3 & k3);
					i3 = (i3 << 15) | ((i3 & 0xffff) >>> 1);
					i3 -= ai[i4 - 3] + (l3 & k3);
					i3 = i3 - (~l3 & j3);
					i4 -= 4;
					if((j4 += k4) < 10) continue;
					j4 -= 10 + 1;
					
					if(i4 >= 0)
					{
						l3 -= ai[k3 & 63];
						k3 -= ai[j3 & 63];
						j3 -= ai[i3 & 63];
						i3 -= ai[l3 & 63];
						continue;
					}
					
					// Removes the chaining XOR, then the saved ciphertext becomes the next
					// chaining value.
					if(abyte0 != null)
					{
						i3 ^= l;
						j3 ^= i1;
						k3 ^= j1;
						l3 ^= k1;
						l = l1;
						i1 = i2;
						j1 = j2;
						k1 = k2;
					}
					break;
				} while(true);
			}
			writeShortLE(i3, abyte2, k);
			writeShortLE(j3, abyte2, k + 2);
			writeShortLE(k3, abyte2, k + 4);
			writeShortLE(l3, abyte2, k + 6);
			k += 8;
		}

		if(abyte0 != null)
		{
			writeShortLE(l, abyte0, 0);
			writeShortLE(i1, abyte0, 2);
			writeShortLE(j1, abyte0, 4);
			writeShortLE(k1, abyte0, 6);
		}
		return;
	}

	// ------------- DES primitives

	// des_enckey: j key bytes at abyte0[i], 32 subkey words per 8 key bytes
	static int[] desKeySchedule(boolean flag, byte abyte0[], int i, int j) {
		int ai[] = spTable;
		int ai1[] = new int[j * 4];
		boolean flag2 = flag;
		int l = 0;
		do
		{
			int i2 = readIntLE(abyte0, i + l);
			int j2 = readIntLE(abyte0, i + l + 4);
			// Bit swaps that split the key into two 28-bit halves.
			int l2 = (i2 ^ (j2 >>> 4)) & 0xf0f0f0f;
			i2 ^= l2;
			j2 ^= l2 << 4;
			int j3 = (i2 << 18 ^ i2) & 0xcccc0000;
			i2 ^= j3 ^ (j3 >>> 18);
			j3 = (j2 << 18 ^ j2) & 0xcccc0000;
			j2 ^= j3 ^ (j3 >>> 18);
			l2 = (i2 ^ (j2 >>> 1)) & 0x55555555;
			i2 ^= l2;
			j2 ^= l2 << 1;
			l2 = (j2 ^ (i2 >>> 8)) & 0xff00ff;
			j2 ^= l2;
			i2 ^= l2 << 8;
			l2 = (i2 ^ (j2 >>> 1)) & 0x55555555;
			i2 ^= l2;
			j2 ^= l2 << 1;
			int j4 = i2 & 0xfffffff;
			i2 = (j2 << 16 & 0xff0000) | (j2 & 0xff00) | ((j2 >> 16) & 0xff) | ((i2 >> 4) & 0xf000000);
			j2 = j4;
			// Bit r of 32508 (0x7EFC) selects a shift of 2 instead of 1 in round r. The shifts run
			// 1,1,2,2,2,2,2,2,1,2,2,2,2,2,2,1 and total 28, a full turn.
			short s = 32508;
			int k3 = 0;

			do
			{
				int l3 = 1 + ((s >> k3) & 1);
				j2 = (j2 << (28 - l3) | j2 >>> l3) & 0xfffffff;
				// Each of spTable's eight 64-entry groups maps six bits of a half to subkey bits;
				// groups 0..3 serve j2 and groups 4..7 serve i2.
				int k2 = ai[0x40 | ((j2 >> 6) & 3) | ((j2 >> 7) & 0x3c)] |
				    ai[0x80 | ((j2 >> 13) & 0xf) | ((j2 >> 14) & 0x30)] |
				    ai[0xc0 | ((j2 >> 20) & 1) | ((j2 >> 21) & 6) | ((j2 >> 22) & 0x38)] | ai[j2 & 0x3f];
				
				i2 = (i2 << (28 - l3) | i2 >>> l3) & 0xfffffff;
				int l4 = ai[0x140 | ((i2 >> 7) & 3) | ((i2 >> 8) & 0x3c)] |
				    ai[0x180 | ((i2 >> 15) & 0x3f)] |
				    ai[0x1c0 | ((i2 >> 21) & 0xf) | ((i2 >> 22) & 0x30)] | ai[(i2 & 0x3f) | 0x100];
				// Two words per round; for example, decrypting with 8 key bytes puts round 0 at
				// words 30..31 and round 15 at words 0..1.
				int i5 = (flag ? l : j - l - 8) * 4 +
				    (flag2 ? k3 : 15 - k3) * 2;
				ai1[i5] = l4 << 16 | k2 & 0xffff;
				int j5 = (k2 >>> 16) | (l4 & 0xffff0000);
				// Rotated left by 4; desCrypt rotates its XOR with this word right by 4 before the
				// lookups.
				ai1[i5 + 1] = j5 << 4 | j5 >>> 28;
			} while(++k3 < 16);
			flag2 = !flag2;
			l += 8;
		} while(l < j);
		return ai1;
	}

	// des_crypt: ai.length / 32 DES passes; CBC-chained through abyte0 when given
	static void desCrypt(boolean flag, int ai[], byte abyte0[], byte abyte1[], int i, int j, byte abyte2[], int k) {
		int ai1[] = sp1Table;
		int ai2[] = sp2Table;
		int i1 = 0;
		int j1 = 0;
		int k1 = 0;
		int l1 = 0;
		// 32 words mean one pass; 96 words, from 24 key bytes, mean three.
		int l2 = ai.length;
		if(abyte0 != null)
		{
			i1 = readIntLE(abyte0, 0);
			j1 = readIntLE(abyte0, 4);
		}
		for(int k2 = i + j; i < k2;)
		{
			int j2 = readIntLE(abyte1, i);
			int l = readIntLE(abyte1, i + 4);
			i += 8;
			if(abyte0 != null)
			{
				if(flag)
				{
					j2 ^= i1;
					l ^= j1;
				} else
				{
					k1 = j2;
					l1 = l;
				}
			}
			// initial permutation
			int i3 = ((l >>> 4) ^ j2) & 0xf0f0f0f;
			j2 ^= i3;
			l ^= i3 << 4;
			i3 = ((j2 >>> 16) ^ l) & 0xffff;
			l ^= i3;
			j2 ^= i3 << 16;
			i3 = ((l >>> 2) ^ j2) & 0x33333333;
			j2 ^= i3;
			l ^= i3 << 2;
			i3 = ((j2 >>> 8) ^ l) & 0xff00ff;
			l ^= i3;
			j2 ^= i3 << 8;
			i3 = ((l >>> 1) ^ j2) & 0x55555555;
			j2 ^= i3;
			l ^= i3 << 1;
			l = (l << 1) | (l >>> 31);
			j2 = (j2 << 1) | (j2 >>> 31);
			// k3 marks the end of the current pass's 32 subkey words; each inner step does two
			// rounds using four words.
			int k3 = 32;
			int i6;
			while(true)
			{
				i6 = l;
				int j3 = k3 - 32;
				do
				{
					int i4 = j2 ^ ai[j3 + 1];
					// The OR constants set the top bits of each byte so that, after masking, each
					// lookup falls in its own 64-entry quarter: mask 0x3f gives quarter 0, 0x7f
					// with 0x40 gives 1, 0xbf with 0x80 gives 2, and 0xff with 0xc0 gives 3.
					// sp1Table and sp2Table thus hold eight S-box lookups between them.
					int i5 = i4 >>> 4 | i4 << 28 | 0xc040c040;
					int i7 = j2 ^ ai[j3] | 0x80008000;
					i6 ^= ai1[i5 & 0x7f] | ai1[i5 >>> 8 & 0xff] | ai2[i5 >>> 16 & 0x7f] | ai2[i5 >>> 24]
					    | ai1[i7 & 0x3f] | ai1[i7 >>> 8 & 0xbf] | ai2[i7 >>> 16 & 0x3f] | ai2[i7 >>> 24 & 0xbf];
					i4 = i6 ^ ai[j3 + 3];
					i5 = i4 >>> 4 | i4 << 28 | 0xc040c040;
					i7 = i6 ^ ai[j3 + 2] | 0x80008000;
					j2 ^= ai1[i5 & 0x7f] | ai1[i5 >>> 8 & 0xff] | ai2[i5 >>> 16 & 0x7f] | ai2[i5 >>> 24]
					    | ai1[i7 & 0x3f] | ai1[i7 >>> 8 & 0xbf] | ai2[i7 >>> 16 & 0x3f] | ai2[i7 >>> 24 & 0xbf];
					j3 += 4;
				} while(j3 < k3);
				k3 += 32;
				if(k3 > l2)
					break;
				// Between passes the halves are swapped back instead of running the final and
				// initial permutations, which would cancel each other.
				l = j2;
				j2 = i6;
			}

			// final permutation
			l = (i6 >>> 1) | (i6 << 31);
			j2 = (j2 >>> 1) | (j2 << 31);
			i3 = ((j2 >>> 1) ^ l) & 0x55555555;
			l ^= i3;
			j2 ^= i3 << 1;
			i3 = ((l >>> 8) ^ j2) & 0xff00ff;
			j2 ^= i3;
			l ^= i3 << 8;
			i3 = ((j2 >>> 2) ^ l) & 0x33333333;
			l ^= i3;
			j2 ^= i3 << 2;
			i3 = ((l >>> 16) ^ j2) & 0xffff;
			j2 ^= i3;
			l ^= i3 << 16;
			i3 = ((j2 >>> 4) ^ l) & 0xf0f0f0f;
			l ^= i3;
			j2 ^= i3 << 4;
			// Encryption keeps the ciphertext as the next chaining value; decryption XORs in the
			// previous value and keeps the saved input.
			if(abyte0 != null) {
				if(flag) {
					i1 = l;
					j1 = j2;
				} else {
					l ^= i1;
					j2 ^= j1;
					i1 = k1;
					j1 = l1;
				}
			}
			if(abyte2 != null)
			{
				writeIntLE(l, abyte2, k);
				writeIntLE(j2, abyte2, k + 4);
				k += 8;
			}
		}

		if(abyte0 != null)
		{ 
			writeIntLE(i1, abyte0, 0);
			writeIntLE(j1, abyte0, 4);
		}
		return;
	}

	// RSA encrypt/decrypt; X is {n, d, e} or the CRT form {n, d, e, p, q, dp, dq, qinv}
	static byte[] rsa(boolean flag, int i, BigInteger X[], byte abyte1[], int j, int k) {
		int l = X.length;
		int i1 = ((l < 4 ? X[0].bitLength() : X[3].bitLength() + X[4].bitLength()) + 7) / 8;
		byte abyte0[] = new byte[i1];
		System.arraycopy(abyte1, j, abyte0, i1 - k, k);
		// PKCS#1 padding of block type i
		if(flag && i != 0)
		{
			// Leaves one zero byte before the data as the separator; byte 0 also stays zero.
			int i2 = i1 - k - 1;
			abyte0[1] = (byte)i;
			int k1 = 0;
			int l1 = 2;
			while(l1 < i2)
			{
				// Each zero byte triggers a reload and gets overwritten, so padding never contains
				// zero. Type 2 refills from random ints; other types refill with -1, giving 0xFF
				// bytes. k1 starts at 0, so the first position reloads at once.
				if((abyte0[l1] = (byte)k1) == 0)
				{
					k1 = (i == 2 ? random.nextInt() : -1);
					continue;
				}
				k1 >>>= 8;
				l1++;
			}
		}
		BigInteger bigint = new BigInteger(1, abyte0);
		if(l > 3)
		{
			//CRT mode
			BigInteger a1 = bigint.remainder(X[3]).modPow(X[5], X[3]);
			BigInteger b2 = bigint.remainder(X[4]).modPow(X[6], X[4]);
			
			// Garner recombination: h = (m1 + p - m2) * qinv mod p, then m = h * q + m2. Adding p
			// keeps the difference non-negative when p exceeds q, which generateRsaKeys arranges.
			bigint = a1.add(X[3]).subtract(b2).multiply(X[7]).remainder(X[3]).multiply(X[4]).add(b2);
		} else bigint = bigint.modPow(X[1], X[0]);
		byte[] b = bigint.toByteArray();
		int size;
		int zeroAfter = 0;
		int leadingZeros = 0;
		// Public results and type 3 keep the full modulus length: an extra sign byte from
		// toByteArray is skipped, and a short result is left-padded with zeros.
		if(flag || i == 3) 
		{ 
			int allowedShave;
			if((allowedShave = b.length - i1) == 0) return b;
			size = i1;
			
			if(allowedShave < 0) {
				leadingZeros = -allowedShave;
				allowedShave = 0;
			}
			zeroAfter = allowedShave;
		} else 
		{ 
			if(i == 0) {
				//strip leading '0' byte produced by toByteArray.
				if(b[0] == 0 && b.length > 1) zeroAfter = 1;
				size = b.length - zeroAfter;
			} else {
				// BigInteger drops the leading zero of a padded block, so b[0] must be the block
				// type. Everything after the first zero byte is the message; for example, 02 r r
				// 00 68 69 yields two bytes. A wrong type or an empty message returns null.
				if(b[0] != i) return null;
				int l1 = 1;
				while(l1 < b.length && b[l1++] != 0) {}
				size = b.length - l1;
				zeroAfter = l1;
				if(size == 0) return null;
			}
		}
		byte abyte2[] = new byte[size];
		System.arraycopy(b, zeroAfter, abyte2, leadingZeros, size - leadingZeros);
		return abyte2;
	}

	// RSA key generation; with flag the CRT values are added.
	static BigInteger[] generateRsaKeys(int i, boolean flag, boolean flag2) {
		BigInteger biginteger = BigInteger.valueOf(1L);
		int j = i * 4;
		byte abyte0[] = new byte[j / 8];
		BigInteger rsaPublicKey[] = new BigInteger[flag ? 8 : 3];
		BigInteger biginteger1;
		rsaPublicKey[2] = biginteger1 = BigInteger.valueOf(flag2 ? 65537 : 3);
		BigInteger biginteger2 = null;
		while(true)
		{
			CL.random.nextBytes(abyte0);
			// The top two bits are set so the product of two such primes reaches the full 2j bits.
			// The low bit is set because generatePrime steps by 2.
			abyte0[0] |= 0xc0;
			abyte0[abyte0.length - 1] |= 1;
			BigInteger biginteger3 = generatePrime(new BigInteger(1, abyte0), false);
			// Rejects a prime that grew past j bits during the search, or one where e shares a
			// factor with p - 1, since e would then have no inverse.
			if(biginteger3.bitLength() > j || !biginteger1.gcd(biginteger3.subtract(biginteger)).equals(biginteger))
				continue;
			if(biginteger2 == null)
			{
				biginteger2 = biginteger3;
				continue;
			}
			// Only the second prime is redrawn when n comes out short.
			if((rsaPublicKey[0] = biginteger2.multiply(biginteger3)).bitLength() != j * 2)
				continue;
			//compute d
			rsaPublicKey[1] = biginteger1.modInverse(biginteger2.subtract(biginteger).multiply(biginteger3.subtract(biginteger)));
			if(flag) {
				//CRT mode, larger prime first
				if(biginteger2.compareTo(biginteger3) < 0)
				{
					BigInteger biginteger4 = biginteger2;
					biginteger2 = biginteger3;
					biginteger3 = biginteger4;
				}
				
				rsaPublicKey[3] = biginteger2;
				rsaPublicKey[4] = biginteger3;
				rsaPublicKey[5] = rsaPublicKey[1].remainder(biginteger2.subtract(biginteger));
				rsaPublicKey[6] = rsaPublicKey[1].remainder(biginteger3.subtract(biginteger));
				// qinv = q^-1 mod p, as used by the Garner step in rsa.
				rsaPublicKey[7] = biginteger3.modInverse(biginteger2);
			}
			return rsaPublicKey;
		}
	}

	// ------------ DER encoding

	// Returns the content offset of the TLV at i; ai[0] gets the offset just past it (-1 for indefinite length).
	static final int readDerLength(byte abyte0[], int i, int ai[]) {
		int j = i + 2;
		int k;
		if((k = abyte0[j - 1]) < 0)
		{
			int l;
			if((l = k & 0x7f) == 0)
			{
				ai[0] = -1;
				return j;
			}
			k = 0;
			while(--l >= 0)
				k = (k << 8) + (abyte0[j++] & 0xff);
		}
		ai[0] = j + k;
		return j;
	}

	// Writes tag j and length k backwards in front of offset i (copying abyte1 there first when given);
	// returns the new start.
	static final int writeDerTlv(byte abyte0[], int i, int j, int k, byte abyte1[]) {
		// A negative k means the length is taken from abyte1, or 0 when abyte1 is null.
		if(k < 0) k = abyte1 == null ? 0 : abyte1.length;
		if(abyte1 != null) System.arraycopy(abyte1, 0, abyte0, i -= k, k);
		int l = i;
		int m = k;
		// Writes the length big-endian from the last byte backwards, at least one byte even for 0.
		do { 
			abyte0[--l] = (byte)m;} 
		while((m >>>= 8) > 0);
		
		if(k >= 128) {
			// --l runs before the right side is evaluated, so i - l is the count of length bytes
			// plus one, and this writes 0x80 | count; for example, k = 300 gives 82 01 2C.
			abyte0[--l] = (byte)(i - l + 127);
		}

		abyte0[--l] = (byte)j;
		return l;
	}

	// DER INTEGER --> BigInteger stored in aobj[j]; returns the offset after it.
	static int readDerBigInteger(byte abyte0[], int i, Object aobj[], int j, int ai[]) {
		if(abyte0[i] != 2) {
			throw new SSLRuntimeException(2);
		}
		i = readDerLength(abyte0, i, ai);
		byte abyte1[] = new byte[ai[0] - i];
		System.arraycopy(abyte0, i, abyte1, 0, abyte1.length);
		// The content is read as signed two's complement, so a leading zero byte keeps a value
		// with the high bit set positive.
		aobj[j] = new BigInteger(abyte1);
		return ai[0];
	}

	// BigInteger[] --> DER key.
	public static byte[] encodeKey(BigInteger abiginteger[]) {
		int start = 0;
		int end = 2500;
		int i = 2500;
		byte abyte0[] = new byte[2500];
		boolean flag2 = abiginteger.length == 8 || abiginteger.length == 3 || abiginteger.length == 5;
		boolean flag = (abiginteger.length & -2) == 4;
		if(flag2 && abiginteger.length == 3) throw new IllegalArgumentException(""); 
		
		int i1;
		int j1;
		if(!flag) {
			i1 = 0;
			j1 = flag2 ? 7 : 1;
		} else {
			j1 = 3;
			i1 = 3;
		}
		for(int k1 = 0; k1 < 2; k1++) {
			// The second pass writes elements 0..2 as a parameter SEQUENCE in front of the wrapped
			// key.
			if(k1 == 1) {
				if(!flag) break;
				i1 = 0;
				j1 = 2;
			}
			int i2 = i;
			int l1 = j1;
			do
			{
				// Indices 1 and 2 swap for eight elements. Writing from the highest index down
				// leaves the elements in ascending order when the buffer is read forwards.
				int j2 = flag2 && !flag && (l1 == 1 || l1 == 2) ? l1 ^ 3 : l1;
				i = writeDerTlv(abyte0, i, 2, -1, abiginteger[j2].toByteArray());
			} while(--l1 >= i1);
			if(flag2 && k1 == 0 && !flag) 
			{
				// version 0
				abyte0[i -= 3] = 2;
				abyte0[i + 1] = 1;
			}
			// Only a run of several elements is wrapped in a SEQUENCE; the single element of the
			// four- or five-element form's first pass is not.
			if(i1 < j1) {
				i = writeDerTlv(abyte0, i, 48, i2 - i, null);
			}
			if(k1 == 0) {
				int tag;
				if(flag2) {
					tag = 4;
				} else {
					tag = 3;
					// Public keys go in a BIT STRING, whose extra leading byte (zero unused bits)
					// comes from the untouched buffer.
					i--;
				}
				i = start = writeDerTlv(abyte0, i, tag, i2 - i, null);
			}
		}
		
		int offset;
		int count;
		if(!flag) {
			offset = 2;
			count = 13;
		} else {
			offset = 17;
			count = 9;
		}
		// Copies the header and wraps it, together with any parameter SEQUENCE between it and
		// start, in a SEQUENCE.
		int k2 = i - count;
		System.arraycopy(derPrefixes, offset, abyte0, k2, count);
		int l2 = writeDerTlv(abyte0, k2, 48, start - k2, null);
		if(flag2) {
			// Private forms get the outer version 0 in front of the header SEQUENCE.
			l2 -= 3;
			abyte0[l2] = 2;
			abyte0[l2 + 1] = 1;
		}
		int i3 = writeDerTlv(abyte0, l2, 48, end - l2, null);
		byte abyte1[] = new byte[end - i3];
		System.arraycopy(abyte0, i3, abyte1, 0, abyte1.length);
		return abyte1;
	}

	// PKCS#8 key --> BigInteger[]
	public static BigInteger[] readPKCS8(byte abyte0[], int i, int ai[]) {
		if(ai == null)
		{
			ai = new int[1];
		}
		parse:
		{
			try
			{
				int j1 = abyte0[i] == 2 ? i : readDerLength(abyte0, i, ai);

				int l1 = ai[0];
				// version INTEGER 0
				if(readIntN(abyte0, j1, 3) != 131328) break parse;
				// i2 is the content start of the header SEQUENCE; j2 and k2 are the content start
				// and end of the OCTET STRING that follows it.
				int i2 = readDerLength(abyte0, j1 + 3, ai);
				int j2 = readDerLength(abyte0, ai[0], ai);
				int k2 = ai[0];
				BigInteger abiginteger[];
				int count;
				int pos;
				// Three-parameter form: the private value sits directly in the OCTET STRING and
				// goes to index 3, while the parameters after the 9 header bytes fill indices
				// 0..2.
				if(regionEquals(derPrefixes, 17, abyte0, i2, 9))
				{
					abiginteger = new BigInteger[5];
					count = 3;
					readDerBigInteger(abyte0, j2, abiginteger, 3, ai);
					pos = readDerLength(abyte0, i2 + 9, ai);
				} else
				{
					if(!regionEquals(derPrefixes, 2, abyte0, i2, 11)) break parse;
					count = 8;
					abiginteger = new BigInteger[8];
					// Eight-element form: the OCTET STRING holds a SEQUENCE that begins with its
					// own version 0.
					if(readIntN(abyte0, pos = readDerLength(abyte0, j2, ai), 3) != 131328) break parse;
					pos += 3;
				}
				for(int i3 = 0; i3 < count; i3++)
					pos = readDerBigInteger(abyte0, pos, abiginteger, i3, ai);
				if(count == 8) {
					// Undoes encodeKey's order, so index 1 holds d and index 2 holds e again.
					BigInteger biginteger = abiginteger[1];
					abiginteger[1] = abiginteger[2];
					abiginteger[2] = biginteger;
				} else {
					// Fills index 4 with X2^X3 mod X0.
					abiginteger[4] = abiginteger[2].modPow(abiginteger[3], abiginteger[0]);
				}

				ai[0] = l1;
				if(ai.length > 1) ai[1] = k2;
				return abiginteger;
			} catch(Exception _ex)
			{
				throw new SSLRuntimeException(2);
			}
		}
		throw new SSLRuntimeException(23);
	}

	// Reads j bits starting at bit i from a string of 7-bit characters.
	static final byte unpackBits(String s, int i, int j) {
		// Each character carries 7 bits, most significant first, and characters are expected below
		// 128. j may be up to 8, so at most two characters are read. Example i = 10, j = 8: the
		// low 4 bits of character 1, shifted up by 4, plus the top 4 bits of character 2.
		int k = i / 7;
		int l = i % 7;
		// >>> binds before &, so the mask is 127 >>> l, keeping the 7 - l bits not yet read.
		byte byte0 = (byte)((byte)s.charAt(k) & 127 >>> l);
		int i1;
		if((i1 = j - (7 - l)) > 0)
			return (byte)(byte0 << i1 | (byte)s.charAt(k + 1) >>> 7 - i1);
		if(i1 < 0)
			return (byte)(byte0 >>> -i1);
		return byte0;
	}

	static final byte[] unpackBytes(String s) {
		int i = 0;
		// Seven bits per character, rounded down: 8 characters give 7 bytes.
		byte abyte0[] = new byte[s.length() * 7 / 8];
		if(abyte0.length == 0) return abyte0;
		do
			abyte0[i] = unpackBits(s, i * 8, 8);
		while(++i < abyte0.length);

		return abyte0;
	}

	/** Prints a label and a hex dump of j bytes from abyte0[i]. */
	static final void printHexDump(String s, byte abyte0[], int i, int j) {
		// Prints sixteen bytes per line, flushing a shorter last line when k reaches j; j = 0
		// prints only the label.
		System.out.println(s);
		StringBuffer stringbuffer = new StringBuffer();
		for(int k = 0; k < j; i++)
		{
			stringbuffer.append("0123456789ABCDEF".charAt(abyte0[i] >> 4 & 0xf));
			stringbuffer.append("0123456789ABCDEF".charAt(abyte0[i] & 0xf));
			stringbuffer.append(" ");
			if(++k % 16 != 0 && k != j) continue;
			System.out.println(stringbuffer.toString());
			stringbuffer.setLength(0);
		}
	}
}
