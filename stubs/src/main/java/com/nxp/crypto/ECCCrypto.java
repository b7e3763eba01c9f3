// Stand-in for com.nxp.crypto.ECCCrypto of the NXP crypto wrapper library, which can't be had here.
// Elliptic curve work on P-256 or on a curve given by hex p, a, b, G (04||X||Y) and n, done by BouncyCastle:
// key pair generation, ECDH (x-coordinate of the shared point) and ECDSA with SHA-256 (signature r||s).
package com.nxp.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import com.nxp.exception.NXPCryptoException;

public class ECCCrypto {

    private final ECDomainParameters domain;
    private AsymmetricCipherKeyPair keyPair;

    /** P-256. */
    public ECCCrypto() {
        X9ECParameters p256 = ECNamedCurveTable.getByName("secp256r1");
        domain = new ECDomainParameters(p256.getCurve(), p256.getG(), p256.getN(), p256.getH());
    }

    public ECCCrypto(String p, String a, String b, String g, String n) {
        BigInteger order = new BigInteger(n, 16);
        ECCurve curve = new ECCurve.Fp(new BigInteger(p, 16), new BigInteger(a, 16), new BigInteger(b, 16), order,
                BigInteger.ONE);
        domain = new ECDomainParameters(curve, curve.decodePoint(Hex.decode(g)), order);
    }

    public void generateEphemeralKeyPair() throws NXPCryptoException {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        keyPair = generator.generateKeyPair();
    }

    public byte[] getECCPrivateKey() throws NXPCryptoException {
        return BigIntegers.asUnsignedByteArray(orderLength(), ((ECPrivateKeyParameters) pair().getPrivate()).getD());
    }

    public byte[] getECCPublicKeyX() throws NXPCryptoException {
        return ((ECPublicKeyParameters) pair().getPublic()).getQ().getAffineXCoord().getEncoded();
    }

    public byte[] getECCPublicKeyY() throws NXPCryptoException {
        return ((ECPublicKeyParameters) pair().getPublic()).getQ().getAffineYCoord().getEncoded();
    }

    /** ECDH: the x-coordinate of priv times the public point (x, y). */
    public byte[] calcSharedsecret(byte[] x, byte[] y, byte[] priv) {
        ECPoint shared = point(x, y).multiply(new BigInteger(1, priv)).normalize();
        if (shared.isInfinity())
            throw new IllegalArgumentException("Invalid key for ECDH");
        return shared.getAffineXCoord().getEncoded();
    }

    /** ECDSA with SHA-256 over the message; returns r||s, each as long as the order. */
    public byte[] genSign(byte[] priv, byte[] message) throws Exception {
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, priv), domain),
                new SecureRandom()));
        BigInteger[] rs = signer.generateSignature(sha256(message));
        byte[] r = BigIntegers.asUnsignedByteArray(orderLength(), rs[0]);
        byte[] s = BigIntegers.asUnsignedByteArray(orderLength(), rs[1]);
        byte[] out = new byte[r.length + s.length];
        System.arraycopy(r, 0, out, 0, r.length);
        System.arraycopy(s, 0, out, r.length, s.length);
        return out;
    }

    public boolean verifySignature(byte[] x, byte[] y, byte[] r, byte[] s, byte[] message) throws NXPCryptoException {
        try {
            ECDSASigner verifier = new ECDSASigner();
            verifier.init(false, new ECPublicKeyParameters(point(x, y), domain));
            return verifier.verifySignature(sha256(message), new BigInteger(1, r), new BigInteger(1, s));
        } catch (Exception e) {
            throw new NXPCryptoException("ECDSA verification failed: " + e.getMessage());
        }
    }

    private ECPoint point(byte[] x, byte[] y) {
        return domain.validatePublicPoint(domain.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)));
    }

    private AsymmetricCipherKeyPair pair() throws NXPCryptoException {
        if (keyPair == null)
            throw new NXPCryptoException("No EC key pair generated");
        return keyPair;
    }

    private int orderLength() {
        return (domain.getN().bitLength() + 7) / 8;
    }

    private static byte[] sha256(byte[] message) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(message);
    }
}
