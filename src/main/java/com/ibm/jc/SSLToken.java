package com.ibm.jc;

import java.math.BigInteger;

/**
This class represents a token in which certificates and labelled
extra data can be stored.
*/

public class SSLToken
{
    /**
    The flag value for certificates that represent certificate authorities.
    */
    public final static int CA = 1;
    /**
    The flag value for certificates that represent trusted peers.
    */
    public final static int PEER = 2;
    /**
    The flag value for certificates that carry a private key.
    */
    public final static int PRIVATE = 4;
    /**
    The flag value for certificates that represent key pairs.
    */
    public final static int KEY_PAIR = 8;
    /**
    The flag value for certificates that represent address book entries.
    */
    public final static int ADDRESSBOOK = 16;
    /**
    The flag value that selects all certificates.
    */
    public final static int ALL = -1;
    /**
    The certificates on the token. References to certificates on the
    token must only reference entries of this array.
    */
    SSLCert[]          certs = new SSLCert[8];
    /**
    The number of certificates in the store, used indices of @ref certs
    are in range [0 .. @ref certCount-1]
    */
    int                certCount;
    /**
    A cache for the encoded representation
    */
    byte[]             encodedCache;
    /**
    A vector of extra data that can be associated with a token.
    Each element takes four slots: [i] is the string label,
    [i+1] is the type of the data as a byte array, and
    [i+2] is the data itself as a byte array.
    */
    Object[]   dataEntries;
    /**
    Used size of the @ref dataEntries array
    */
    int                dataSize;

    /**
    Function that grows an array by @ref extra entries if the used
    entries fill it, copying the used entries.
    If the given array is null, a new array of size @ref extra is
    created.
    */
    static final Object[]
    growArray(Object[] array, int used, int extra)
    {
        // A null array gives a fresh array of extra slots and ignores used.
        if(array==null) return new Object[extra];

        // The array grows only when the used slots fill it. The new length is used+extra, so 12
        // used of 12 with extra 12 gives 24.
        if(used>=array.length)
        {
            Object[] newArray = new Object[used+extra];
            System.arraycopy(array,0,newArray,0,used);
            array = newArray;
        }
        return array;
    }

    /**
    Function that adds an X.509 certificate to the certificate array.
    The @ref linkToOthers function is called with the new entry.
    This function does not check for duplicates or overlaps.
    */
    final SSLCert
    addCert(SSLCert cert)
    {
        // When full, the array grows to 32 slots beyond the current count.
        if(certCount>=certs.length)
        {
            SSLCert[] newArray = new SSLCert[certCount+32];
            System.arraycopy(certs,0,newArray,0,certCount);
            certs = newArray;
        }
        certs[certCount++] = cert;
        // Kind 5 entries are stored without linking and leave encodedCache as it was.
        if(cert.kind!=5)
        {
            linkToOthers(cert);
            encodedCache = null;
        }
        return cert;
    }

    /**
    This function verifies whether and how a certificate is linked
    to other certificates on the token, by checking whether it
    signed the other certificates or was signed by one of them.
    */
    final void
    linkToOthers(SSLCert cert)
    {
        if(cert.kind==5)
        {
            return;
        }
        // The loop also meets cert itself, because addCert stores it before calling this.
        for(int j=0; j<certCount; j++)
        {
            SSLCert cert2;

            // Kind 5 entries take no part in linking, on either side.
            if((cert2=certs[j]).kind==5)
            {
                continue;
            }
            // validates is only tried on a certificate that has no signer yet. The reverse check
            // runs only when this one is skipped or returns false.
            if(cert2.signer==null && cert.validates(cert2,false))
            {
                continue;
            }
            if(cert.signer==null && cert2.validates(cert,false))
            {
                continue;
            }
        }
    }

    /**
    Function that verifies whether a certificate belongs to the
    present token.
    @param cert a certificate
    @return the same certificate if valid and owned.
    @exception SSLRuntimeException if the certificate is
    null or belongs to another token.
    */
    final SSLCert
    requireOwned(SSLCert cert)
        throws SSLRuntimeException
    {
        // Null and foreign certificates raise the same code 1.
        if(cert==null || cert.token!=this)
        {
            throw new SSLRuntimeException(1);
        }
        return cert;
    }

    /**
    Returns a random array of bytes of a certain size.
    */
    public static byte[]
    getRandom(int sz)
    {
        byte[] output = new byte[sz];
        CL.random(output,0,sz);
        return output;
    }

    /**
    Look up a string label in the data entries list.
    @return the entry index if present or -1 if not.
    */
    int
    indexOfLabel(String lab)
    {
        // Labels sit at indices 0, 4, 8, and the scan runs from the newest entry back. With
        // dataSize 0 the loop never runs, so a null dataEntries is not touched. A null lab throws
        // NullPointerException once an entry exists.
        for(int i=dataSize-4; i>=0; i-=4)
        {
            if(lab.equals(dataEntries[i]))
            {
                return i;
            }
        }
        return -1;
    }

    /**
    Returns an array with all labels for extra data slots
    previously associated with this token.

    @see addData
    */
    public String[]
    getDataLabels()
    {
        // Filling from the back keeps insertion order: dataSize 12 gives three labels, taken from
        // indices 0, 4 and 8.
        String[] labels = new String[dataSize/4];
        for(int i=dataSize,j=labels.length; (i-=4)>=0; )
        {
            labels[--j] = (String)dataEntries[i];
        }
        return labels;
    }

    /**
    Returns the type of the data associated with a given label,
    or null if no data item was associated with the label.

    @see getDataLabels
    @see addData
    */
    public byte[]
    getDataType(String label)
    {
        int i;
        // Slot i+1 holds the type. A missing label gives -1, which maps to null.
        return (i=indexOfLabel(label))<0?null:(byte[])dataEntries[i+1];
    }

    /**
    Returns the data associated with a given label,
    or null if no data item was associated with the label.

    @see getDataLabels
    @see addData
    */
    public byte[]
    getData(String label)
    {
        int i;
        return (i=indexOfLabel(label))<0?null:(byte[])dataEntries[i+2];
    }

    /**
    Associates data and its type with a given label, replacing
    any data previously stored under that label.

    @see getData
    @see getDataLabels
    */
    public void
    addData(String label, byte[] type, byte[] data)
    {
        int insAt;
        // An existing label is overwritten in place and keeps its position.
        if((insAt=indexOfLabel(label))<0)
        {
            insAt = dataSize;
            // Growth of 12 slots makes room for three more entries of four slots. Slot i+3 is
            // never written.
            dataEntries = growArray(dataEntries,insAt,12);
            dataSize = insAt+4;
        }
        dataEntries[insAt+0] = label;
        dataEntries[insAt+1] = type;
        dataEntries[insAt+2] = data;
    }

    /**
    Delete a given slot of extra data associated with this token.
    If the label does not exist this function returns doing nothing.
    */
    public void
    deleteData(String label)
    {
        int delAt;
        if((delAt=indexOfLabel(label))<0)
        {
            return;
        }
        // dataSize drops by 4 before the copy length is taken. With dataSize 12 and delAt 4, four
        // slots move from index 8 to 4. The vacated tail keeps its old references.
        System.arraycopy(dataEntries,delAt+4,dataEntries,delAt,(dataSize-=4)-delAt);
    }

    /**
    Returns an array with all certificates on the token whose flags
    match the given flags.
    For example, to retrieve all certificate authorities, do
    <pre>
    getKeyRing(SSLToken.CA);
    </pre>

    @param kind the requested flags, or SSLToken.ALL for all certificates.
    @return the matching certificates, possibly an empty array.
    */
    public SSLCert[]
    getKeyRing(int kind)
        throws SSLRuntimeException
    {
        SSLCert[] result = null;
        int j = 0;
        int i = 0;
        // the first pass counts the matches, the second fills the result
        while(true)
        {
            // The end of the first pass sizes the result from the count and restarts. The end of
            // the second pass returns it.
            if(i==certCount)
            {
                if(result==null)
                {
                    result = new SSLCert[j]; j = 0; i = 0;
                    continue;
                }
                return result;
            }
            // ALL also matches certificates with flags 0. Any other value matches when at least
            // one bit is shared.
            if(kind==-1 || (certs[i].spare & kind)!=0)
            {
                if(result!=null)
                {
                    result[j] = certs[i];
                }
                j++;
            }
            i++;
        }
    }

    /**
    Add a certificate to the certificate collection stored on the token.
    Is equivalent to
    {@link #addOrFind addOrFind(cert,label, false)}.
    */
    public SSLCert
    add(SSLCert cert, String label)
        throws SSLRuntimeException
    {
        return addOrFind(cert,label,false);
    }

    /**
    Turn a previously stored key pair into a private certificate
    for the given certificate, or find an existing private certificate
    equal to it. Is equivalent to
    {@link #addOrFind addOrFind(cert,label, true)}.

    @see #add
    @see #addOrFind
    */
    public SSLCert
    generatePrivateCertificate(SSLCert cert, String label)
    {
        return addOrFind(cert,label,true);
    }

    /**
    This internal helper function is called by add(cert,label)
    (findOnly==false) or generatePrivateCertificate(cert,label) (findOnly==true).
    */
    synchronized SSLCert
    addOrFind(SSLCert cert, String label, boolean findOnly)
        throws SSLRuntimeException
    {
        // Certificates already on this token are rejected like null ones. Only a certificate from
        // elsewhere is copied in.
        if(cert==null || cert.token==this)
        {
            throw new SSLRuntimeException(1);
        }
        // Searches from the newest entry back for an equal certificate, which is returned instead
        // of adding a duplicate.
        for(int j=certCount; ; )
        {
            SSLCert rem;
            if(--j<0)
            {
                // a certificate whose public key matches a stored key pair replaces that key pair
                if(cert.kind==0 && !(this instanceof SecureTokenStore))
                {
                    // Compares publicParts entry 0 when keyAlgo is nonzero, and entry 3 when it is
                    // zero.
                    int remA = cert.keyAlgo!=0?0:3;
                    for(int l=certCount; --l>=0; )
                    {
                        if((rem=certs[l]).kind!=5 || rem.keyAlgo!=cert.keyAlgo || !cert.publicParts[remA].equals(rem.publicParts[remA]))
                        {
                            continue;
                        }
                        SSLCert priv;
                        // The key pair's slot is reused, so certCount and the order stay the same.
                        // A null label falls back to the key pair's label.
                        certs[l] = priv = new SSLCert(cert.encoded,null,label==null?rem.label():label);
                        priv.token = this;
                        priv.privateParts = rem.privateParts;
                        priv.kind = 2;
                        priv.spare = SSLToken.PRIVATE;
                        linkToOthers(priv);
                        // The replaced key pair is detached, so requireOwned now rejects it.
                        rem.token = null;
                        return priv;
                    }
                }
                // In find-only mode nothing is ever added.
                if(findOnly)
                {
                    return null;
                }
                SSLCert newCert;
                byte[] dEnc = cert.encode();
                int toAdd;
                // Kinds 5 and 2 are stored with their private key, flagged KEY_PAIR or PRIVATE.
                // Every other kind gets flags 0.
                if((toAdd=cert.kind)!=5 && toAdd!=2)
                {
                    newCert = new SSLCert(dEnc,label);
                    newCert.spare = 0;
                }
                else
                {
                    newCert = new SSLCert(dEnc,cert.encodePrivateKey(),label);
                    newCert.spare = toAdd==5?SSLToken.KEY_PAIR:SSLToken.PRIVATE;
                }
                newCert.token = this;
                // A new object is stored, not the argument. Callers must use the returned
                // reference for later calls on this token.
                return addCert(newCert);
            }
            if(!cert.equals(certs[j]))
            {
                continue;
            }
            // In find-only mode an equal stored certificate counts only if it is kind 2.
            if(findOnly && certs[j].kind!=2)
            {
                return null;
            }
            return certs[j];
        }
    }

    /**
     * Delete a certificate from the token.
     * The signature links between the to-be-removed certificate and other
     * certificates are also removed.
     *
     * @param cert the certificate to be removed.
     * @exception SSLRuntimeException if cert is null
     * or does not belong to this token.
     */
    public synchronized void
    delete(SSLCert cert)
        throws SSLRuntimeException
    {
        requireOwned(cert);
        // Scanning downward means the entries shifted by the copy have already been visited. The
        // same pass also clears signer links that pointed at cert.
        for(int i=certCount; --i>=0; )
        {
            SSLCert remove;

            if((remove = certs[i])==cert)
            {
                remove.token = null;
                remove.signer = null;
                encodedCache = null;
                // certCount drops before the copy length is taken. The former last slot keeps a
                // stale reference beyond certCount.
                System.arraycopy(certs,i+1,certs,i,--certCount-i);
            }
            else if(remove.signer==cert)
            {
                remove.signer = null;
            }
        }
    }

    /**
    Retrieve the certificate flags for a given certificate.

    @exception SSLRuntimeException if cert is null
    or does not belong to this token.
    */
    public int
    getFlags(SSLCert cert)
        throws SSLRuntimeException
    {
        return requireOwned(cert).spare;
    }

    /**
    Set certificate flags for a given certificate.

    @exception SSLRuntimeException if cert is null
    or does not belong to this token.

    @see #getFlags
    */
    public void
    setFlags(SSLCert cert, int flags)
        throws SSLRuntimeException
    {
        SSLCert toSet = requireOwned(cert);
        // All flags are replaced, not merged.
        toSet.spare = flags;
    }

    /**
    Set the label for a given certificate.

    @exception SSLRuntimeException if cert is null
    or does not belong to this token.

    @see #add
    */
    public void
    setLabel(SSLCert cert, String label)
        throws SSLRuntimeException
    {
        SSLCert toSet = requireOwned(cert);
        toSet.label = label;
    }

    /**
    Generate an array of random bytes. This token has no random
    generator of its own and returns null.
    */
    public byte[]
    random(int sz)
    {
        // This token always returns null.
        return null;
    }

    /**
    Generates a key-pair certificate and return a reference to it.

    @param algo the algorithm; only RSA is supported.
    @param modulusLen the key size, in bits, a positive multiple of 8.
    @param pubExponent the public exponent for an RSA key, represented as
    a big-endian byte sequence (3 or 65537), 'null' selects 65537.
    @param label the label string associated with the generated
    certificate.
    @exception SSLRuntimeException if the parameters are not supported.
    */
    public synchronized SSLCert
    generateKeyPair(int algo, int modulusLen, byte[] pubExponent, String label)
    {
        BigInteger[] rsaKey = null;
        BigInteger[] pubMaterial = null;

        // Accepts algo 1, a bit length that is a multiple of 8, and an exponent that is null, the
        // single byte 3, or three bytes reading 65537. For example, 2048 bits becomes 256 bytes.
        if(algo==1 && modulusLen>0 && modulusLen%8==0 && (pubExponent==null || pubExponent.length==1 && pubExponent[0]==3 || pubExponent.length==3 && CL.readIntN(pubExponent,0,3)==65537))
        {
            // The last argument is true for 65537, whether given as null or as three bytes, and
            // false for exponent 3.
            rsaKey = CL.generateRsaKeys(modulusLen/8,true,pubExponent==null || pubExponent.length==3);
            pubMaterial = new BigInteger[2];
            // The public material is taken from entries 0 and 2 of the generated key.
            pubMaterial[0] = rsaKey[0];
            pubMaterial[1] = rsaKey[2];
        }
        if(rsaKey==null)
        {
            throw new SSLRuntimeException(1);
        }
        SSLCert result = new SSLCert(pubMaterial,rsaKey,label);
        result.token = this;
        result.spare = SSLToken.KEY_PAIR;
        result = addCert(result);
        return result;
    }

    /**
    Indicate whether a certificate is trusted: either it equals a
    PEER certificate on the token, or it is validated by a CA
    certificate on the token.
    */
    public synchronized boolean
    verify(SSLCert cert, boolean ca)
    {
        for(int i=0; i<certCount; i++)
        {
            SSLCert tok;
            // The first matching entry decides. PEER entries match by equality, and CA entries
            // match by validation. An exception from validates counts as no match.
            if(((tok = certs[i]).spare & SSLToken.PEER)!=0 && cert.equals(tok))
            {
                return true;
            }
            if((tok.spare & SSLToken.CA)!=0)
            {
                try
                {
                    if(tok.validates(cert,false))
                    {
                        return true;
                    }
                }
                catch(Exception exc)
                {
                }
            }
        }
        return false;
    }

    /**
    Find the private certificates for a key algorithm whose own subject
    or whose signers' subjects appear in a list of distinguished names.

    @param issuer a list of 2-byte length prefixed encoded distinguished
    names, or null to accept any private certificate.
    @param start the start index of the list in the issuer array
    @param len the length in bytes of the list; 0 matches nothing.
    @param algo the type of key required
    @return the matching certificates, or null if none match.
    @exception SSLRuntimeException if issuer is not a well formed list.
    */
    public synchronized SSLCert[]
    getPrivateCertificates(byte[] issuer, int start, int len, int algo, boolean exactMatch)
    {
        Object[] result = null;
        int totResults = 0;

        for(int i=0; i<certCount; i++)
        {
            SSLCert cert,current;
            if(((cert=certs[i]).spare & SSLToken.PRIVATE)==0 || cert.keyAlgo!=algo)
            {
                continue;
            }
            matched:
            if(issuer!=null)
            {
                // A non-null issuer list with len 0 excludes every certificate.
                if(len==0)
                {
                    continue;
                }
                for(int r=0; ; )
                {
                    // Each name is a 2-byte big-endian length followed by its bytes. After the
                    // read, r points at the name body.
                    int lPr = CL.readShortBE(issuer,start+r); r+=2;
                    // A zero length, or one that runs past len, ends parsing and falls to the
                    // exact-length check.
                    if(len-r>=lPr && lPr>0)
                    {
                        // walk up the signer chain looking for a matching subject
                        for(current=cert; ; current=current.signer)
                        {
                            if(lPr==current.subjectLength && CL.regionEquals(current.encoded,current.subjectStart,issuer,start+r,lPr))
                            {
                                break matched;
                            }
                            // The chain walk stops at a self-signed certificate or at the end of
                            // the chain.
                            if(current.signer==current || current.signer==null)
                            {
                                break;
                            }
                        }
                        // Parsing continues only while more than 5 bytes follow this name.
                        // Otherwise r must equal len, or code 2 is thrown.
                        if((r+=lPr)+5<len)
                        {
                            continue;
                        }
                    }
                    if(r!=len)
                    {
                        throw new SSLRuntimeException(2);
                    }
                    break;
                }
                // Reached only when no listed name matched this certificate or its signers.
                continue;
            }
            result = growArray(result,totResults,4);
            result[totResults++] = cert;
        }
        SSLCert[] output = null;
        if(result!=null)
        {
            // No match gives null, not an empty array.
            System.arraycopy(result,0,output=new SSLCert[totResults],0,totResults);
        }
        return output;
    }

    /**
    Find the first private certificate for a key algorithm.

    @param algo the type of key required
    @return the certificate, or null if there is none.
    */
    public synchronized SSLCert
    getPrivateCertificate(int algo, boolean doLock, boolean qualified)
    {
        // Returns the first match in array order.
        for(int i=0; i<certCount; i++)
        {
            SSLCert cert;
            if(((cert = certs[i]).spare & SSLToken.PRIVATE)==0 || cert.keyAlgo!=algo)
            {
                continue;
            }
            return cert;
        }
        return null;
    }
}
