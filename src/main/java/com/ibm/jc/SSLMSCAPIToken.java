package com.ibm.jc;

import java.math.BigInteger;

import com.ibm.mscapi.MSCAPI;

/**
 * A token backed by the Microsoft Crypto API: certificates come from the
 * system certificate stores and private keys live in CSP key containers.
 */

public class SSLMSCAPIToken extends SSLToken {

    String targetCSP;  // Which CSP to use

    // Certificate type handled by this token.

    static final int kind = 1;

    // Utility function: read the blobs (just so we don't have to reparse it
    // again and again.)

    static private int readBlobs(byte[] bytes, int index, byte[][] blobs, int howMany) {
        // Each blob is a 4-byte little-endian length followed by that many bytes; a zero length
        // leaves a null slot and still advances the index by 4. Returns the index just past the
        // last blob read.
        int which = 0, len;
        do  {
            if  ((len = CL.readIntLE(bytes, index)) != 0) {
                System.arraycopy(bytes, index + 4, (blobs[which] = new byte[len]), 0, len);
            } else {
                blobs[which] = null;
            }
            // Advance past the length word and the data, so for a 10-byte blob the next blob
            // starts 14 bytes further on.
            index += len + 4;
        } while (++which < howMany);
        return index;
    }

    // Add a certificate to a store and read back the two blobs the native code returns.

    static private byte[][] addCertificate(byte[] certBytes, String provider,
                                           String algorithm, int keyType,
                                           String store, int storeFlags) throws SSLRuntimeException {
        if (!MSCAPI.unavailable) {
            try {
                byte[][] result;
                // The native call returns two length-prefixed blobs back to back; they are the
                // chain kept with the certificate for later rename and delete calls.
                readBlobs(MSCAPI.addCertToStore(certBytes, provider, algorithm, keyType, store, storeFlags), 0, (result = new byte[2][]), 2);
                return result;
            } catch (Throwable f) {
                ;
            }
        }
        // Reached when the native layer is unavailable or the call threw; any failure is reported
        // the same way.
        throw new SSLRuntimeException(1);
    }

    // Parse a buffer full of certificates or key pairs. With storeCerts, a key pair that
    // matches an existing entry updates that entry instead of making a new one.

    private SSLAppletCert[] parseCerts(byte[] buffer, SSLAppletCert[] storeCerts, int baseFlags)  {

        // The first 4 bytes hold the entry count, so records start at offset 4.
        SSLAppletCert[] result = new SSLAppletCert[CL.readIntLE(buffer, 0)];
        BigInteger[] parts;
        byte[][] encodings = new byte[1][];
        int token = 4;
        // Entries are filled from index 0 upward while which counts down, so every slot of result
        // is visited exactly once.
        CSPName:
        for (int which = result.length, z = 0; which-- > 0; z++) {
            // If this is for test or add, we need to see if there's a match
            // before we make a certificate.

            if  ( storeCerts != null ) {
                byte[] modulus;

                // Read the parts out of the blob.

                int provLen = CL.readIntLE(buffer, token);
                String providerName = new String(buffer, token + 4, provLen);
                int tokenLen = CL.readIntLE(buffer, token + 4 + provLen);
                String algorithmName = new String(buffer, token + 8 + provLen, tokenLen);
                int blobLen = CL.readIntLE(buffer, token + 8 + provLen + tokenLen);
                System.arraycopy(buffer, token + 12 + provLen + tokenLen, (modulus = new byte[blobLen]), 0, blobLen);
                int ktype = CL.readIntLE(buffer, token + 12 + provLen + tokenLen + modulus.length);
                int exp = CL.readIntLE(buffer, token + 16 + provLen + tokenLen + modulus.length);
                parts = new BigInteger[] {
                        new BigInteger(1, modulus), BigInteger.valueOf(exp)
                };

                // The whole key record is provider, algorithm and modulus blob, each with a 4-byte
                // length, plus 8 bytes for key type and exponent.
                token += 8 + (provLen + 4) + (tokenLen + 4) + (blobLen + 4);

                // Now, go look for a match. If we did match, update the entry.

                for (int counter = 0; counter < storeCerts.length; counter++) {
                    SSLAppletCert myTurn;

                    // Matching is by modulus only, so the exponent plays no part in deciding a
                    // duplicate.
                    if ((myTurn = storeCerts[counter]) != null && myTurn.publicParts[0].equals(parts[0])) {

                        // Bind the matching entry to this key container.

                        if  ( myTurn.kind != 2 ) {
                            myTurn.provider = providerName;
                            myTurn.algorithmName = algorithmName;
                            myTurn.keyType = ktype;
                            myTurn.kind = 2;
                        }
                        // A matched key pair leaves its result slot null; callers must skip nulls.
                        continue CSPName;
                    }
                }

                // Didn't find a match, finish creating the entry: publicParts, label,
                // providerName, algorithm and key type.

                result[z] = new SSLAppletCert(this, parts, algorithmName, providerName, algorithmName, ktype);
            } else  {
                int ktype, baseLen;
                byte[][] chain;
                byte[] encoded;

                // This gets the encoded certificate, then the two blobs kept with it.

                token = readBlobs(buffer, token, (chain = new byte[2][]), 1);
                encoded = chain[0];
                token = readBlobs(buffer, token, chain, 2);

                // Get the name.

                baseLen = CL.readIntLE(buffer, token);
                result[z] = new SSLAppletCert(this, encoded, baseLen != 0 ? (new String(buffer, token + 4, baseLen)) : null, chain);
                token += baseLen + 4;

                // Do we have a non-zero length binding? If so, this is bound to a key container.

                if  ((ktype = CL.readIntLE(buffer, token)) != 0) {
                    result[z].provider = new String(buffer, token + 4, ktype);
                    token += ktype + 4;
                    // ktype is reused here as the algorithm name length before the key type itself
                    // is read.
                    result[z].algorithmName = new String(buffer, token + 4,ktype = CL.readIntLE(buffer, token));
                    result[z].keyType = CL.readIntLE(buffer, (token += ktype + 4));
                    token += 4;

                    // Mark this as bound to a key container.

                    result[z].kind = 2;
                } else {
                    // An unbound entry still has three 4-byte fields in the record: the zero
                    // provider length, an algorithm length and a key type.
                    token += 12;
                }

                // Read the flags blob.

                token = readBlobs(buffer, token, encodings, 1);
                // With a zero base, flags come only from the stored flags blob; a blob shorter
                // than 4 bytes leaves spare unchanged.
                if  ( baseFlags == 0 ) {

                    // Take the flags from the blob, if present.

                    if  ( encodings[0] == null || encodings[0].length < 4 ) {
                        continue;
                    }
                    {
                        result[z].spare = CL.readIntN(encodings[0], 0, 4);
                        continue;
                    }
                }
            }
            // Key-only entries and certificates from stores with a fixed flag get the base flags
            // here.
            result[z].spare = baseFlags;
        }
        return result;
    }

    // Rename (what == 0), delete (what == 1) or remove from the stores named by
    // flags (what == 2) the given certificate.

    synchronized private void updateCert(SSLCert target, String name, int flags, int what) throws SSLRuntimeException {
        // Fails unless the certificate belongs to this token.
        SSLAppletCert who = (SSLAppletCert) requireOwned(target);
        byte[] payload = null, cert = null;

        if  (who.chain != null) {
            payload = who.chain[0];
            cert = who.chain[1];
        }

        // Issue each action for every store the flags name.

        try {

            // Store 5 holds everything not covered by the other flags.

            if  (flags == 0 || (flags & ~0x1d) != 0) {
                if  ( what == 0 ) {
                    MSCAPI.setFriendlyName(name, payload, cert, 5);
                } else {
                    MSCAPI.deleteCertFromStore(payload, cert, 5);
                }
            }

            // Key container and store 1. A rename is refused when flag 8 is set.

            if  ( (flags & 0xc) != 0 ) {
                if  ( what == 0 ) {
                    if  ( (flags & KEY_PAIR) != 0 ) {
                        throw new SSLRuntimeException(1);
                    }
                    MSCAPI.setFriendlyName(name, payload, cert, 1);
                } else {
                    if  ( what == 1 ) {
                        MSCAPI.deleteKeyPair(who.provider, who.algorithmName);
                    }

                    // While you're at it, remove the certificate from the store.

                    if  ( (flags & PRIVATE) != 0 ) {
                        MSCAPI.deleteCertFromStore(payload, cert, 1);
                    }
                }
            }

            // Self-signed certificates go to store 2, others to store 3.

            if  ( (flags & CA) != 0 ) {
                if  ( what == 0 ) {
                    // A certificate equal to its own signer is self-signed.
                    MSCAPI.setFriendlyName(name, payload, cert, target.equals(target.signer) ? 2 : 3);
                } else {
                    MSCAPI.deleteCertFromStore(payload, cert, target.equals(target.signer) ? 2 : 3);
                }
            }

            if  ( (flags & ADDRESSBOOK) != 0 ) {
                if  ( what == 0 ) {
                    MSCAPI.setFriendlyName(name, payload, cert, 4);
                } else {
                    MSCAPI.deleteCertFromStore(payload, cert, 4);
                }
            }

        } catch (Throwable ka) {
            throw new SSLRuntimeException(1);
        }

        // Finally, do the cert manipulation if desired.

        if  (what == 0) {
            super.setLabel(target, name);
            return;
        }
        if ( what == 1 ) {
            super.delete(target);
        }
    }

    // Find or add a certificate. An identical entry in the list is returned; a
    // certificate without a key is paired with a key-only entry that has the same
    // public parts; otherwise the certificate (and its key, if any) is imported.

    synchronized SSLCert addOrFind(SSLCert cert, String name, boolean looking) throws SSLRuntimeException {
        SSLCert existing, candidate;
        SSLAppletCert made;
        String safe;
        int counter;

        // Rejects null, certificates already owned here, other key algorithms, and keyed
        // certificates when looking or when they come from another applet token.
        if  (cert == null || cert.token == this ||
             cert.keyAlgo != kind || (cert.kind != 0 &&
            (looking || cert instanceof SSLAppletCert))) {
            throw new SSLRuntimeException(1);
        }

        // Search the local list for an identical certificate.

        for (counter = certCount; counter-- > 0; ) {
            if  (cert.equals((existing = candidate = certs[counter]))) {

                // When looking for one bound to a key container, anything else
                // counts as not found.

                if  ( looking && existing.kind != 2 ) {
                    return null;
                }

                // OK, we have a dup. Just return it.

                return candidate;
            }
        }

        get_match:
        {
            SSLAppletCert basic;
            if  ( cert.kind != 0 ) {
                break get_match;
            }

            // Look for a key-only entry with the same public parts.

            for (counter = certCount; counter-- > 0; ) {
                basic = (SSLAppletCert) certs[counter];
                // Kind 5 marks an entry holding only a public key in a container.
                if  ( basic.kind == 5 && cert.publicParts[0].equals(basic.publicParts[0]) ) {

                    // Keep the key entry's label unless a new one was given.

                    if  ( name == null ) {
                        name = basic.label;
                    }

                    // Replace the key-only entry with the certificate bound to its container.

                    certs[counter] = made = new SSLAppletCert(this, cert.encoded, name, addCertificate(cert.encoded, basic.provider, basic.algorithmName, basic.keyType, name, 1));

                    // Finish populating the certificate.

                    made.provider = basic.provider;
                    made.algorithmName = basic.algorithmName;
                    made.keyType = basic.keyType;

                    // Flag the thing as in a container.

                    made.kind = 2;
                    made.spare = PRIVATE;
                    linkToOthers(made);

                    // Detach the key-only entry.

                    basic.token = null;
                    return made;
                }
            }
        }

        if  ( looking ) {
            return null;
        }

        if  ( cert.kind == 0 ) {

            // No key to pair with: store the certificate on its own.

            made = new SSLAppletCert(this,  cert.encoded, name, addCertificate(cert.encoded, null, null, 0, name, 5));
        } else {

            // Import the key material into a new container, then bind the
            // certificate to it.

            safe = (new StringBuffer("SSLite-").append(Long.toString(System.currentTimeMillis(), Character.MAX_RADIX)).toString());
            try {

                // Import the key into the special place for keys.

                MSCAPI.importKeyPair(targetCSP, safe, 1, cert.privateParts[0].toByteArray(), cert.privateParts[0].bitLength(), (int) cert.privateParts[2].longValue(), cert.privateParts[1].toByteArray(), cert.privateParts[3].toByteArray(), cert.privateParts[4].toByteArray(), cert.privateParts[5].toByteArray(), cert.privateParts[6].toByteArray(), cert.privateParts[7].toByteArray());
            } catch (Exception j) {
                throw new SSLRuntimeException(1);
            }

            // A key-only entry keeps just the public parts; otherwise the
            // certificate is stored with the key.

            if  (cert.kind == 5) {
                BigInteger[] derived = new BigInteger[2];

                // The public parts are the modulus and the public exponent.
                derived[0] = cert.privateParts[0];
                derived[1] = cert.privateParts[2];
                made = new SSLAppletCert(this, derived, name, targetCSP, safe, 1);
            } else {
                made = new SSLAppletCert(this, cert.encoded, name, addCertificate(cert.encoded, targetCSP, safe, 1, name, 1));

                // Go ahead and make the names from the certificate match those in the
                // key store.

                made.provider = targetCSP;
                made.algorithmName = safe;
                made.keyType = 1;
                made.kind = 2;
                made.spare = PRIVATE;
            }
        }

        // Return the certificate we finally came up with.

        return addCert(made);
    }

    // Sign a copy of the given data range with the entry's key container.

    static synchronized byte[] signData(byte[] toSign, int offset, int len, SSLAppletCert entry, int hash) throws Exception {
        byte[] sigBuff;
        // The range is copied first because the native call takes a whole array with its length.
        System.arraycopy(toSign, offset, (sigBuff = new byte[len]), 0, len);
        return MSCAPI.sign(entry.provider,
                      entry.algorithmName, entry.keyType, sigBuff, len, hash);
    }

    // Construct me.

    public SSLMSCAPIToken(String CSP) throws SSLRuntimeException {
        if (MSCAPI.unavailable) {
            throw new SSLRuntimeException(1);
        }

        targetCSP = CSP;
    }

    // Get the target CSP.
    public String getTargetCSP() {
        return targetCSP;
    }

    // Set the target CSP. The value is not verified.
    public void setTargetCSP(String CSP)   {
        targetCSP = CSP;
    }

    // Provide access to a list of providers. Used by tools.

    static public String[] getProviderNames()
        throws SSLRuntimeException {
        if  (!MSCAPI.unavailable) {
            try {
                String[] result;
                byte[] foo;
                int col;
                result = new String[CL.readIntLE((foo = MSCAPI.
                    queryProviders()), 0)];
                // Names start at offset 8: the count at 0, then each name's 4-byte length directly
                // before its bytes.
                for (int p = 0, q = 8; p < result.length; p++) {
                    result[p] = new String(foo, q,
                                           col = CL.readIntLE(foo,
                        q - 4));
                    q += col + 4;
                }
                return result;
            }
            catch (Throwable r) {;
            }
        }
        throw new SSLRuntimeException(1);
    }

    // Read the keypairs and certificates into the list: certificates from store 1
    // first, then the remaining key pairs, then the other stores.

    public synchronized void open() throws SSLRuntimeException {
        SSLAppletCert[] store1Certs, keypairs;
        byte[][] storeBlobs = new byte[6][];
        int counter;

        // Start from an empty list.

        certCount = 0;
        // Clear every slot, not just the counted ones, so stale entries cannot survive a reopen.
        for (counter = certs.length; counter-- > 0; ) {
            certs[counter] = null;
        }

        // Query stores 1 to 5, then the key pairs into slot 0.

        try {
            counter = 1;
            do {
                storeBlobs[counter] = MSCAPI.queryCerts(counter);
            } while (++counter <= 5);

            // Now, for the keypairs.

            storeBlobs[0] = MSCAPI.queryKeyPairs();
        } catch (Throwable xx) {
            throw new SSLRuntimeException(1);
        }

        // Certificates from store 1, then the key pairs matched against them.

        store1Certs = parseCerts(storeBlobs[1], null, PRIVATE);
        // Matching key pairs are folded into the store 1 entries, so only unmatched pairs come
        // back non-null.
        keypairs = parseCerts(storeBlobs[0], store1Certs, KEY_PAIR);
        for (counter = 0; counter < store1Certs.length; counter++) {
            SSLCert cert;
            // Every store 1 certificate is listed here, whether or not it is bound to a key
            // container.
            if  ((cert = store1Certs[counter]) != null) {
                addCert(cert);
            }
        }
        for (counter = 0; counter < keypairs.length; counter++) {
            if  (keypairs[counter] != null) {
                int p = certCount;
                while (p-- > 0) {
                    if  (keypairs[counter].equals(certs[p])) {
                        break;
                    }
                }
                if  ( p < 0 ) {
                    addCert(keypairs[counter]);
                }
            }
        }

        // Stores 2 to 5: merge flags into entries already listed, add the rest.

        counter = 2;
        do {
            SSLAppletCert[] storeCerts = parseCerts(storeBlobs[counter],
                   null, (counter < 4) ?
                   CA : (counter == 4 ? ADDRESSBOOK : 0));
            SSLCert z;

            for (int x = 0; x < storeCerts.length; x++) {
                int y;
                z = storeCerts[x];
                y = certCount;
                while (y-- > 0) {
                    if  (z.equals(certs[y])) {
                        z = (SSLAppletCert) certs[y];
                        break;
                    }
                }
                if  (z != storeCerts[x]) {
                    // A certificate found in several stores keeps one entry carrying the union of
                    // their flags.
                    z.spare |= storeCerts[x].spare;
                } else {
                    addCert(z);
                }
            }
        } while (++counter <= 5);
    }

    // Get rid of this certificate, along with any associated keys.

    public void delete(SSLCert it) throws SSLRuntimeException {
        updateCert(it, null, it.spare, 1);
    }

    // Create a new label.

    synchronized public void setLabel(SSLCert it, String name) throws SSLRuntimeException {
        updateCert(it, name, it.spare, 0);
    }

    // Change the flags for the specified certificate: remove it from the stores
    // whose flags are cleared, then add it to those whose flags are set.

    public void setFlags(SSLCert it, int flags) throws SSLRuntimeException {
        int clearedFlags, extra, added;

        // Anything change?

        if  (requireOwned(it).spare == flags) {
            return;
        }

        // Remove the flags being cleared.

        if  ((clearedFlags = it.spare & (it.spare ^ flags)) != 0 || (it.spare == 0)) {
            updateCert(it, null, clearedFlags, 2);
        }

        try {

            // Store 5 holds everything not covered by the other flags; those
            // extra bits are written onto the certificate.

            if  ((extra = flags & ~0x1d) != 0 ||
                flags == 0) {
                MSCAPI.addCertToStore(it.encoded, null, null, 0, it.label, 5);
                if  (extra != 0) {
                    byte[] packed;
                    CL.writeIntN(extra, packed = new byte[4], 0, 4);
                    MSCAPI.setFlags(packed, ((SSLAppletCert) it).chain[0], ((SSLAppletCert) it).chain[1],
                               5);
                }
            }

            // Add to the stores for the newly set flags.

            if  (((added = flags & (it.spare ^ flags)) & PRIVATE) != 0) {
                MSCAPI.addCertToStore(it.encoded, null, null, 0, it.label, 1);
            }
            if  ((added & 1) != 0) {
                MSCAPI.addCertToStore(it.encoded, null, null, 0, it.label, it.equals(it.signer) ? 2 : 3);
            }
            if  ((added & 0x10) != 0) {
                MSCAPI.addCertToStore(it.encoded, null, null, 0, it.label, 4);
            }
            // The flags are recorded only after every store update succeeded.
            it.spare = flags;
            return;
        }
        catch (Throwable p) {
            throw new SSLRuntimeException(1);
        }
    }

    // Additional data is not supported by this token.

    public void addData(String name, byte[] cookie, byte[] data) {
        throw new SSLRuntimeException(1);
    }

    // Generate a key pair in a new container of the target CSP.

    synchronized public SSLCert generateKeyPair(int keyType, int keySize, byte[] notUsedRightNow, String label) {
        byte[] keyBlob;
        String container;

        // We can just create the key pair if it matches what we are.

        if  (keyType != 1 || keySize <= 0 || keySize % 8 != 0) {
            throw new SSLRuntimeException(1);
        }

        // OK, generate a container name, then create the key in the specific
        // thing, then add it.

        container = (new StringBuffer("SSLite-").append(Long.toString(System.currentTimeMillis(), Character.MAX_RADIX)).toString());
        try {
            keyBlob = MSCAPI.generateKeyPair(targetCSP, container, keyType, keySize);
        } catch (Exception i) {
            throw new SSLRuntimeException(1);
        }
        {
            BigInteger[] pieces;
            (pieces = new BigInteger[2])[1] = BigInteger.valueOf(CL.
                readIntLE(keyBlob, 0));
            System.arraycopy(keyBlob, 4,
                             (keyBlob = new byte[keySize / 8]), 0,
                             keyBlob.length);
            pieces[0] = new BigInteger(1, keyBlob);
            return addCert(new SSLAppletCert(this, pieces, label, targetCSP,
                    container, 1));
        }
    }

    // Find or import a certificate that is bound to a key container.

    synchronized public SSLCert generatePrivateCertificate(SSLCert basic, String label) {
        return addOrFind(basic, label, true);
    }

    // Grab some random bytes from the target CSP.

    public byte[] random(int bytes) {
        try {
            return MSCAPI.generateRandom(targetCSP, bytes);
        } catch (Throwable oops) {
            // Any failure gives null instead of an exception, so callers must check the result.
            return null;
        }
    }
}
