package com.ibm.jc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
The class that allows signature verification on JAR files.
Files in the META-INF directory are stripped from the output.
MD5 and SHA-1 digests of each entry are computed while reading
and checked against the manifest when the stream is closed.
*/

public class SignedJarInputStream extends ZipInputStream
{
    /**
    The entry digests: name, digest bytes and the tag of the last
    file that confirmed it, three slots per entry.
    */
    private Object[] manifestDigests = new Object[256];
    /**
    Index following the last manifest entry.
    */
    private int digestCount;
    /**
    byte[] with meta-information.
    */
    private byte[] manifestBytes, sfBytes, signatureBytes;
    /**
    Name of the current file within the ZIP.
    */
    private String currentName;
    /**
    MD5 and SHA-1 states of the message digests.
    */
    private int[] hashState,  hashBlockState;
    /**
    Temporary buffering required to read blocks of 64 bytes.
    */
    private byte[] blockBuffer = new byte[64];
    private int blockLength;

/**
Constructor of the class.

@param source The underlying source of data.
*/

    public SignedJarInputStream(InputStream source)
    {
        super(source);
    }

    /**
     * Returns the next entry that is neither a directory nor under META-INF, with both digests
     * restarted for it. META-INF entries are read whole into memory here and never reach the
     * caller.
     */
    public ZipEntry getNextEntry() throws IOException
    {
        // Records the digests of the entry the caller was reading before moving on. Bytes the
        // caller left unread are skipped by the superclass, so they do not enter the digests.
        closeEntry();
        for(;;)
        {
            ZipEntry entry;

            if((entry=super.getNextEntry())==null)
            {
                // Clearing the name keeps a later closeEntry or close from recording a digest for
                // an exhausted stream.
                currentName = null;
                return null;
            }
            if(entry.isDirectory())
            {
                continue;
            }
            currentName = entry.getName();
            {
                String low = currentName.toLowerCase(Locale.ROOT);

                // Locale.ROOT keeps the prefix and suffix tests independent of the default locale.
                if(!low.startsWith("meta-inf/"))
                {
                    // Drops any partial block left from the previous entry, because the digests
                    // start again from their initial state.
                    blockLength = 0;
                    updateHash(true,null,0,0,null);
                    return entry;
                }
                {
                    byte[] output, temp;
                    int have=0, chunk;
                    
                    // An unknown size of -1, or one over 8192, starts with 8192 bytes, and the
                    // buffer grows by 8192 each time it fills.
                    if(entry.getSize()<0 || entry.getSize()>8192)
                    {
                        output = new byte[8192];
                    }
                    else
                    {
                        output = new byte[(int)entry.getSize()];
                    }
                    // super.read bypasses the hashing in this class's read, so META-INF contents
                    // never enter an entry digest.
                    while((chunk=super.read(output,have,output.length-have))>0)
                    {
                        // Grows as soon as the buffer is exactly full. A read of zero length would
                        // return 0 and end the loop early.
                        if((have+=chunk)==output.length)
                        {
                            temp = new byte[have+8192];
                            System.arraycopy(output,0,temp,0,have);
                            output = temp;
                        }
                    }
                    // Trims to the bytes read, so 100 bytes in an 8192-byte buffer leave a
                    // 100-byte array.
                    if(have!=output.length)
                    {
                        temp = new byte[have];
                        System.arraycopy(output,0,temp,0,have);
                        output = temp;
                    }
                    super.closeEntry();
                    // Suffixes are matched without regard to case. A later file of the same kind
                    // replaces an earlier one, and other META-INF files are dropped.
                    if(low.endsWith(".rsa"))
                    {
                        signatureBytes = output;
                    }
                    else if(low.endsWith(".dsa"))
                    {
                        signatureBytes = output;
                    }
                    else if(low.endsWith(".sf"))
                    {
                        sfBytes = output;
                    }
                    else if(low.endsWith(".mf"))
                    {
                        manifestBytes = output;
                    }
                    // No digest is recorded for META-INF entries.
                    currentName = null;
                }
                continue;
            }
        }
    }

/**
Override of the closeEntry method. Records the digests of the
entry that was read.
*/

    public void closeEntry() throws IOException
    {
        super.closeEntry();
        // currentName is set only for entries returned to the caller, so each of them is recorded
        // once.
        if(currentName!=null)
        {
            // Bytes 0 to 15 receive the MD5 digest and bytes 16 to 35 the SHA-1 digest.
            byte[] tar = new byte[36];
            // The carried partial block goes into this last call, which also writes out both
            // digests.
            updateHash(false,blockBuffer,0,blockLength,tar);
            // The third slot stays null until a manifest section confirms the entry.
            manifestDigests[digestCount+0] = currentName;
            manifestDigests[digestCount+1] = tar;
            // Grows once fewer than three free slots remain, so the next record always fits.
            if((digestCount+=3)+3>manifestDigests.length)
            {
                Object[] temp = new Object[digestCount+256];
                System.arraycopy(manifestDigests,0,temp,0,digestCount);
                manifestDigests = temp;
            }
            currentName = null;
        }
    }

    /**
     * Skips by reading through this class's read, so skipped bytes still enter the digests.
     */
    public long skip(long numBytes) throws IOException
    {
        byte[] dummy = new byte[1024];
        long toRead;
        for(toRead=numBytes; toRead>0; )
        {
            int didRead;
            // Reads at most 1024 bytes per pass, stops at the end of the entry and returns the
            // count actually skipped.
            if((didRead=read(dummy,0,toRead>dummy.length?dummy.length:(int)toRead))<=0)
            {
                break;
            }
            toRead-=didRead;
        }
        return numBytes-toRead;
    }

/**
Calls the superclass to get the next read and hashes the data read.
*/

    public int read(byte[] target, int off, int len) throws IOException
    {
        int didRead, didCopy, total;
        if((total=didRead=super.read(target,off,len))<=0)
        {
            return didRead;
        }
        // Data reaches the digests only in whole 64-byte blocks, so the carried partial block is
        // filled first. The rest is hashed at closeEntry.
        if(blockLength>0)
        {
            // Still under 64 bytes, so the data is buffered and nothing is hashed yet.
            if(blockLength+didRead<64)
            {
                System.arraycopy(target,off,blockBuffer,blockLength,didRead);
                blockLength+=didRead;
                return didRead;
            }
            didCopy = 64-blockLength;
            System.arraycopy(target,off,blockBuffer,blockLength,didCopy);
            updateHash(false,blockBuffer,0,64,null);
            off+=didCopy;
            didRead-=didCopy;
        }
        // Hashes the largest multiple of 64 and carries the rest. For example, 150 remaining bytes
        // hash 128 and carry 22.
        updateHash(false,target,off,didCopy=didRead&~63,null);
        if((blockLength=didRead-didCopy)!=0)
        {
            System.arraycopy(target,off+didCopy,blockBuffer,0,blockLength);
        }
        // Returns the full count read, not the count left after topping up the block.
        return total;
    }

/**
Closes the stream and verifies the manifest, the signature file and
the signature block.
@return the signer certificate.
*/

    public SSLCert close(SSLCert[] caList) throws IOException
    {
        // Records the last entry so the checks below cover it.
        closeEntry();
        super.close();
        // All three META-INF files must be present, otherwise error 1 is raised.
        if(manifestBytes==null || sfBytes==null || signatureBytes==null)
        {
            throw new SSLRuntimeException(1);
        }
        // The manifest must be parsed first. Each section it confirms replaces the entry's stored
        // digests with the digest of that section, and the signature file is checked against
        // those.
        parseManifest(manifestBytes,"mf");
        parseManifest(sfBytes,"sf");
        // Every recorded entry must end up confirmed by the signature file. The identity test
        // holds because the same string literal is stored.
        for(int l=2; l<digestCount; l+=3)
        {
            if(manifestDigests[l]!="sf")
            {
                throw new SSLRuntimeException(3);
            }
        }
        // Takes the signature block, the raw signature file bytes and the CA list.
        SignatureVerifier sv = new SignatureVerifier(signatureBytes,sfBytes,caList);
        if(sv.errorCode==1)
        {
            throw new SSLRuntimeException(2);
        }
        if(sv.valid==null || !sv.valid[0])
        {
            throw new SSLRuntimeException(3);
        }
        // Only the first signer is checked and returned.
        return sv.signers[0];
    }

/**
This function parses a "Manifest" or "Signature" file and
compares its digests to those in manifestDigests.
*/
    private void parseManifest(byte[] manifest, String sfHash) throws IOException
    {
        // Decoded digests land at the same offsets as the stored ones, MD5 at 0 and SHA-1 at 16.
        byte[] hash = new byte[36];
        byte nxt;
        // i is the read position, j the start of the current section, start the start of the
        // current header value, and entry the slot of the matched name or -1.
        int hashType,i = 0,j = 0,k,lineEnd,start = 0,end = manifest.length,entry = -1;
        String matching = null;
        StringBuffer sb = new StringBuffer();

        // Runs once more after the data ends while a section is open, so the last section closes
        // without a trailing blank line.
        while(i<end || entry>=0)
        {
            hashType = 0;
            sb.setLength(0);
            header:
            if(i<end)
            {
                // header names are hashed as h*31+c up to the colon
                while((nxt=manifest[i++])!=58 && nxt!=10)
                {
                    // The int arithmetic wraps on overflow, as String.hashCode does.
                    hashType = hashType*31+nxt;
                }
                if(nxt!=10)
                {
                    // Skips the spaces after the colon, and start marks the value that the digest
                    // decoder reads.
                    for(; manifest[i]==32; i++);
                    lineEnd = k = start = i;
                    for(;;)
                    {
                        i = lineEnd;
                        // Accepts both LF and CRLF. i ends up just past the line break either way.
                        if((nxt=manifest[lineEnd])==10 || nxt==13 && manifest[i=lineEnd+1]==10)
                        {
                            if(++i>=end || manifest[i]!=32)
                            {
                                if(hashType==2420395)
                                {
                                    sb.append(new String(manifest,k,lineEnd-k,"UTF8"));
                                }
                                break header;
                            }
                            // continuation lines are only allowed in the "Name" header
                            if(hashType!=2420395)
                            {
                                throw new SSLRuntimeException(2);
                            }
                            sb.append(new String(manifest,k,lineEnd-k,"UTF8"));
                            // A continuation line begins with one space, which is dropped, so the
                            // value resumes at i+1.
                            lineEnd = k = i+1;
                        }
                        lineEnd++;
                    }
                }
                // Only a line without a colon gets here, including a blank CRLF line. Such a line
                // counts as a section end.
                hashType = 0;
            }
            // an empty line ends a section
            if(hashType==0)
            {
                // The entry is marked as confirmed by this file only if one of its digest headers
                // matched.
                if(entry>=0 && matching!=null)
                {
                    manifestDigests[entry+2] = matching;
                    if(matching=="mf")
                    {
                        // In the manifest pass, the entry's stored digests become the digests of
                        // the raw section bytes from j to i.
                        updateHash(true,manifest,j,i-j,(byte[])manifestDigests[entry+1]);
                    }
                }
                j = i;
                entry = -1;
                matching = null;
                continue;
            }
            // hash of "Name"
            if(hashType==2420395)
            {
                String name = sb.toString();
                // Exact, linear name match. A name with no recorded entry fails with error 3.
                for(entry=0; entry<digestCount && !name.equals(manifestDigests[entry]); entry+=3);
                if(entry>=digestCount)
                {
                    throw new SSLRuntimeException(3);
                }
                continue;
            }
            // digest headers: the first is the MD5 digest, the others SHA-1 digests
            if(entry>=0 && (hashType==610058515 || hashType==229981765 || hashType==1220640652))
            {
                int dataFS, dataFE;
                if(hashType==610058515)
                {
                    dataFS = 0;
                    dataFE = 16;
                }
                else
                {
                    dataFS = 16;
                    dataFE = 20;
                }
                SignatureVerifier.decodeBase64(manifest,start,i-start,hash,dataFS);
                if(!CL.regionEquals(hash,dataFS,(byte[])manifestDigests[entry+1],dataFS,dataFE))
                {
                    throw new SSLRuntimeException(3);
                }
                // A digest header before any Name header has entry below 0 and is ignored, so the
                // main section marks nothing.
                matching = sfHash;
            }
        }
    }

/**
Updates the MD5 and SHA-1 digests, optionally restarting them first.
If hashDigest is non-null, the MD5 digest is written to offset 0
and the SHA-1 digest to offset 16.
*/

    private void updateHash(boolean init, byte[] input, int off, int len, byte[] hashDigest)
    {
        // Init restarts both digests. A null input only restarts them.
        if(init)
        {
            hashState = CL.initMd5State(hashState);
            hashBlockState = CL.initSha1State(hashBlockState);
        }
        if(input==null)
        {
            return;
        }
        CL.md5Compress(hashState,input,off,len,hashDigest,0);
        CL.sha1Compress(hashBlockState,input,off,len,hashDigest,16);
    }
}
