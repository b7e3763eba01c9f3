package com.ibm.jc;

/**
 * Token store in which every added certificate is marked with
 * spare flag 1.  Raw key data cannot be added through addData().
 *
 * The byte[] array for the serialize() and loadCertificates() calls
 * holds the encoded certificates one after the other, followed by
 * a trailer.
 */
public class SecureTokenStore extends SSLToken {

  private static final byte[] emptyData = CL.unpackBytes("");

  /**
   * Add key entry to token data; not supported by this store.
   * @param alias entry alias
   * @param key private key data
   * @param chain certificate chain data
   */
  public void addData(String alias, byte[] key, byte[] chain) {
    // This store always refuses extra data.
    throw new SSLRuntimeException(1); // always
  }

  /**
   * Adds a certificate to the store and marks it with spare flag 1.
   * Only certificates of kind 0 are accepted.
   * @param cert certificate to add
   * @param label label of the entry, may be null
   * @return SSLCert the stored certificate
   */
  public SSLCert add(SSLCert cert, String label) {
    if (cert.kind == 5 ||
	cert.kind != 0)
      throw new SSLRuntimeException(1);
    // super.add can return an already stored equal certificate. Its flags are overwritten as well.
    cert = super.add(cert, label);
    // Overwrites the 0 that addOrFind gives a kind 0 certificate.
    cert.spare = CA;
    return cert;
  }

  /**
   * Deserializes a set of certificates from the given byte array
   * and adds each of them with flag 1.
   */
  public synchronized void loadCertificates(byte[] data)
    throws SSLRuntimeException {
    // A null parse result raises code 2. Elements that are not SSLCert are skipped.
    Object[] cert = PKI.parse(data);
    if (cert == null)
      throw new SSLRuntimeException(2);

    for (int i = 0; i < cert.length; i++)
      if (cert[i] != null && cert[i] instanceof SSLCert)
	setFlags(add((SSLCert)cert[i], null), CA);
    
  }

  /**
   * Serializes the certificates, followed by a trailer.
   */
  public synchronized byte[] serialize() throws SSLRuntimeException {
    // The starting estimate is 3072 bytes per certificate. The buffer grows while writing.
    int buflen = certCount * 3072; // certCount == 0 possible
    byte[] buf = new byte[buflen];
    byte[] resid = emptyData;
    int pos = 0;
    int j = 0;
    // i stays -1 until the trailer is written, then counts up to certCount before the end.
    int i = -1;
    while (true) {
      int length = resid == null ? 0 : resid.length;
      // While writing, the buffer grows by 10240. Once i reaches certCount it is cut to
      // pos+length+10.
      if (pos + length >= buf.length || i >= certCount) {
	int nlen = i < certCount? buf.length + 10240 : pos+length+10;
	byte[] tmp = new byte[nlen];
	System.arraycopy(buf, 0, tmp, 0, pos);
	buf = tmp;
      }	
      if (length > 0)
	System.arraycopy(resid, 0, buf, pos, resid.length);
      pos += length;
      if (j < certCount)
        resid = certs[j++].encode();
      else {
        resid = null;
        // After the last certificate comes the 4-byte value 0xA180, written once.
        if (i < 0) {
          CL.writeIntN(0xA180, buf, pos, 4);
          pos += 4;
          i = 0;
        }
        // With no certificates this point is reached before the trimming step, so the result keeps
        // 10240 bytes. Otherwise the length is pos+10, and the '1' falls two bytes after the
        // trailer value.
        if (i >= certCount) {
          buf[buf.length - 8] = (byte)'1';
          break;
        }
        i++;
      }
    }
    return buf;
  }
}
