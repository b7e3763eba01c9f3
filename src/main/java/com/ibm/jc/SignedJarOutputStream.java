package com.ibm.jc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
The class that allows signature creation of JAR files.
<p>
Entries outside the META-INF directory are buffered and hashed while
they are written. On close, the manifest META-INF/MANIFEST.MF, the
signature file META-INF/BLUEZ.SF and the signature block
META-INF/BLUEZ.RSA or META-INF/BLUEZ.DSA are written, followed by
the buffered entries.
 */
public class SignedJarOutputStream extends ZipOutputStream 
{
    /**
     *    The size of a buffer chunk
     */
    private static final int CHUNK_SIZE = 8192;
    /**
     *    The string to be displayed as creator of the signature
     */
    private static String version;

    /**
     *    The buffer with the contents of the manifest file
     */
    private StringBuffer manifestBuffer;
    /**
     *    The buffer with the contents of the signature file
     */
    private StringBuffer signatureBuffer;
    /**
     *    The buffer where lines in <code>manifestBuffer</code> and <code>signatureBuffer</code>
     *    are first constructed before appending them
     */
    private StringBuffer lineBuffer = new StringBuffer(128);
    /**
     *    The state of the MD5 digest of the current entry
     */
    private int[] hashState;
    /**
     *    The state of the SHA-1 digest of the current entry
     */
    private int[] hashStateCopy;
    /**
     *    The temporary buffer with data from a previous write that was less than
     *    a block
     */
    private byte[] pendingBlock = new byte[64];
    /**
     *    The number of bytes in <code>pendingBlock</code>
     */
    private int pendingLength;
    /**
     *    The digests computed by updateHash
     */
    private byte[] digestBuffer = new byte[36];
    /**
     *    The size of the current entry
     */
    private int entryBytes;
    /**
     *    The index of the current chunk
     */
    private int chunkIndex;
    /**
     *    The offset into the current chunk
     */
    private int chunkOffset;
    /**
     *    The number of files in the JAR file
     */
    private int entryCount;
    /**
     *    The buffered contents of all entries, written out on close
     */
    private byte[][] chunks = new byte[1024][];
    /**
     *    The size of the files in the JAR file
     */
    private int[] entrySizes = new int[1024];
    /**
     *    ZIP entry associated with this file
     */
    private ZipEntry[] entries = new ZipEntry[1024];

/**
 *    Reads the creator string from the VERSION resource.
 */
static 
{
    // Reads the creator string. If the resource is missing or unreadable, the fallback string is
    // used. A trailing LF and then CR are trimmed.
    int i;
    InputStream is = null;

    try 
    {
        byte[] c = new byte[128];
        is = SignedJarOutputStream.class.getResourceAsStream("VERSION");
        // Reads at most 128 bytes, so a longer resource is cut.
        i = is.read(c);
        if(c[i-1]=='\n')
        {
            i = i-1;
        }
        if(c[i-1]=='\r')
        {
            i = i-1;
        }
        version = new String(c,0,i,"ISO8859_1");
    }
    catch(Exception exc)
    {
        version = "Acme SSLite - Acme Labs - BlueZ";
    }
    finally
    {
        try
        {
            // is is null when the resource is missing, and the resulting exception is ignored.
            is.close();
        }
        catch(Exception exc)
        {
        }
    }
}

/**
Class constructor taking the stream that the resulting JAR
is written to.
@param out The output stream where the signed output is to be stored
@exception IOException If some exception occurs.
*/
public SignedJarOutputStream(OutputStream out)
throws IOException
{
    super(out);
    
    // Create the MANIFEST.MF and BLUEZ.SF buffers
    manifestBuffer = new StringBuffer(1024);
    manifestBuffer.append("Manifest");
    signatureBuffer = new StringBuffer(1024);
    signatureBuffer.append("Signature");
    // Both files begin with the same header lines and a blank line, which ends the main section.
    manifestBuffer.append(new StringBuffer("-Version: 1.0\r\nCreated-By: Acme BlueZ ").append(version).append("\r\n\r\n").toString());
    signatureBuffer.append(new StringBuffer("-Version: 1.0\r\nCreated-By: Acme BlueZ ").append(version).append("\r\n\r\n").toString());
}

/**
Overrides the method <code>putNextEntry</code>. Entries in META-INF
and directories are dropped.
@param entry Contains some meta-data on the file
@exception IOException If some exception occurs.
*/
public void putNextEntry(ZipEntry entry)
throws IOException
{
    String lower;
    // Records the previous entry even when the new one is dropped.
    closeEntry();
    // A dropped entry leaves entries[entryCount] null, so the writes that follow are discarded.
    if((lower=(entry.getName()).toLowerCase(Locale.ROOT)).startsWith("meta-inf/") || entry.isDirectory())
    {
        return;
    }
    // Both arrays grow together so every entry has a size slot.
    if(entryCount==entries.length)
    {
        ZipEntry[] temp = new ZipEntry[entryCount+1024];
        System.arraycopy(entries,0,temp,0,entryCount);
        entries = temp;
        int[] sizes = new int[entryCount+1024];
        System.arraycopy(entrySizes,0,sizes,0,entryCount);
        entrySizes = sizes;
    }
    // A non-null entries[entryCount] marks an open entry. It is counted only in closeEntry.
    entries[entryCount] = entry;
    pendingLength = 0;
    updateHash(true,null,0,0,null);
    entryBytes = 0;
}

/**
Overrides the method <code>write</code>
@param contents The byte array containing input.
@param offset The offset into the byte array.
@param length The number of bytes in the array.
@exception IOException If some exception occurs.
*/
public void write(byte[] contents, int offset, int length)
throws IOException
{
    int n;
    // Discards the data when no entry is open.
    if(entryCount>=entries.length || entries[entryCount]==null)
    {
        return;
    }
    int off = offset;
    int length1 = length;
    entryBytes+=length;
      
    // Entries are packed back to back in 8192-byte chunks with no gaps. close splits them again
    // using only the recorded sizes.
    while(length>0)
    {
        if(chunkIndex==chunks.length)
        {
            byte[][] temp = new byte[chunkIndex+1024][];
            System.arraycopy(chunks,0,temp,0,chunkIndex);
            chunks = temp;
        }
        if(chunks[chunkIndex]==null)
        {
            chunks[chunkIndex] = new byte[CHUNK_SIZE];
        }
        if(chunkOffset+length<=CHUNK_SIZE)
        {
            System.arraycopy(contents,offset,chunks[chunkIndex],chunkOffset,length);
            chunkOffset+=length;
            break;
        }
        System.arraycopy(contents,offset,chunks[chunkIndex],chunkOffset,n=CHUNK_SIZE-chunkOffset);
        chunkIndex+=1;
        chunkOffset = 0;
        offset+=n;
        length-=n;
    }
    // Hashes whole 64-byte blocks now and carries the rest, as the reading stream does.
    if(pendingLength>0)
    {
        if(pendingLength+length1<64)
        {
            System.arraycopy(contents,off,pendingBlock,pendingLength,length1);
            pendingLength+=length1;
            return;
        }
        System.arraycopy(contents,off,pendingBlock,pendingLength,n=64-pendingLength);
        updateHash(false,pendingBlock,0,64,null);
        off+=n;
        length1-=n;
    }
    // For example, 200 bytes hash 192 and carry 8.
    updateHash(false,contents,off,n=length1&~0x3f,null);
    if((pendingLength=length1-n)!=0)
    {
        System.arraycopy(contents,off+n,pendingBlock,0,pendingLength);
    }
      
}

/**
Overrides the <code>closeEntry</code> method. Adds the digest of the
entry to the manifest and the digest of that manifest section to the
signature file.
@exception IOException If some exception occurs.
*/
public void closeEntry()
    throws IOException
{
    // Nothing is open, so repeated calls do nothing.
    if(entryCount>=entries.length || entries[entryCount]==null)
    {
        return;
    }
    entrySizes[entryCount] = entryBytes;
    String name = entries[entryCount++].getName();
    // The carried partial block completes both digests into digestBuffer.
    updateHash(false,pendingBlock,0,pendingLength,digestBuffer);
    StringBuffer buffer = manifestBuffer;
    String contents;
    for(;;)
    {
        lineBuffer.setLength(0);
        lineBuffer.append("Name: ");
        lineBuffer.append(name);
        // Encodes the 20 SHA-1 bytes at offset 16. pendingBlock is reused as output because
        // hashing of the entry is finished. The last two output bytes are left out.
        int i = SignatureVerifier.base64Encode(digestBuffer,16,20,pendingBlock,0);
        lineBuffer.append("\r\nSHA1-Digest: ");
        for(int j=0; j<i-2; j++)
        {
            lineBuffer.append((char)pendingBlock[j]);
        }
        lineBuffer.append("\r\n\r\n");
        // The first pass appends the section to the manifest. The second appends the same name to
        // the signature file with the SHA-1 of that section's text.
        buffer.append(contents=lineBuffer.toString());
        if(buffer!=manifestBuffer)
        {
            return;
        }
        byte[] c = contents.getBytes("UTF8");
        // Digests the section's UTF-8 bytes exactly as they will be written into the manifest.
        updateHash(true,c,0,c.length,digestBuffer);
        buffer = signatureBuffer;
    }
}

/**
This method writes the manifest and the signature file, computes the
signature over the signature file contents, writes the signature block
and the buffered entries, and closes the stream.
@param cert The certificate whose private key signs the archive.
@exception IOException If some exception occurs.
*/
public void close(SSLCert cert)
throws IOException
{
    // Records the last entry so it appears in both files.
    closeEntry();

    // Write out the MANIFEST file
    super.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
    byte[] manifest = manifestBuffer.toString().getBytes("UTF8");
    super.write(manifest,0,manifest.length);
    super.closeEntry();
    super.putNextEntry(new ZipEntry("META-INF/BLUEZ.SF"));
    byte[] signature = signatureBuffer.toString().getBytes("UTF8");
    super.write(signature,0,signature.length);
    super.closeEntry();
    
    // Now compute the signature block
    super.putNextEntry(new ZipEntry("META-INF/BLUEZ."+(cert.keyAlgorithm()==1?"RSA":"DSA")));

    SSLCert[] signer = {cert};
    // Signs the exact bytes just written as the signature file.
    byte[] contents = SignatureVerifier.encodeSignedData(signature,signer,signer,false,false);
    super.write(contents,0,contents.length);
    super.closeEntry();

    // Write out the buffered entries
    int k = 0, off = 0;
    // The META-INF files are written first, then the buffered entries in order, each cut from the
    // chunks by its recorded size.
    for(int i=0; i<entryCount; i++)
    {
        super.putNextEntry(entries[i]);
        byte[] c = chunks[k];
        int n;
        for(int left=entrySizes[i]; left>0; left-=n)
        {
            // Moves on only when a chunk is used up, so an entry may span chunks. An empty entry
            // writes no data.
            if(off==CHUNK_SIZE)
            {
                c = chunks[++k];
                off = 0;
            }
            n = off+left>CHUNK_SIZE?CHUNK_SIZE-off:left;
            super.write(c,off,n);
            off+=n;
        }
        super.closeEntry();
    }
    super.close();
}

/**
Updates the MD5 and SHA-1 digests of a data block.
@param init Indicates that we are at the start of an entry.
@param input A pointer to the block that may be hashed
@param off The start offset
@param len The number of bytes in the block
@param tar If non-null, write both digests to this array
*/
private void updateHash(boolean init, byte input[], int off, int len, byte tar[])
{
    if(init)
    {
        hashState = CL.initMd5State(hashState);
        hashStateCopy = CL.initSha1State(hashStateCopy);
    }
    if(input==null)
    {
        return;
    }
    CL.md5Compress(hashState,input,off,len,tar,0);
    CL.sha1Compress(hashStateCopy,input,off,len,tar,16);
}

}
