package com.ibm.jc;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

/**
 * Token interoperation with a Java security KeyStore.
 * loadKeyStore() reads the certificates and private keys of a keystore
 * into the token; exportKeyStore() writes the token into a new keystore
 * of the same type.
 */
public class SSLKeyStoreToken extends SSLToken {

  private KeyStore keyStore;

  private String password;
  static long startTime = System.currentTimeMillis();


  /**
   * Loads the entries of the given keystore into the token, using
   * the provided password for private keys contained in it.
   * Private keys are only read when a password is given.
   * @param keyData the keystore
   * @param keyPassword String of the key password
   */
  public synchronized void loadKeyStore(KeyStore keyData, String keyPassword) 
    throws SSLRuntimeException{
    
    keyStore = keyData;
    password = keyPassword;
    try{ 
      // Resetting the count means a load replaces earlier contents.
      certCount = 0;

      for(Enumeration f = keyStore.aliases(); f.hasMoreElements();)
        {
          String alias = (String)f.nextElement();
          SSLCert added;
          if(keyStore.isKeyEntry(alias))
            {
	      // Without a password, key entries are skipped entirely.
	      if(keyPassword != null)
		{
		  Key key = keyStore.getKey(alias, 
					    (getPassword(alias,true)).toCharArray());
		  Certificate[] chain = keyStore.getCertificateChain(alias);
                  // Only PKCS#8 and the empty format of EncodedPrivateKey are loaded.
                  if (!key.getFormat().equals("") &&
                      !key.getFormat().equals("PKCS#8"))
		        continue; // skip keys in other formats
		  added = add(
                        new SSLCert(chain == null? null : chain[0].getEncoded(), key.getEncoded(), null),
                        alias);
                  // The leaf carries the alias; the rest of the chain is added unlabelled.
                  added.spare = chain == null? KEY_PAIR : PRIVATE;  // mark private key
                  if (chain != null)
                    for (int i = 1; i < chain.length; ++i)
                      add(new SSLCert(chain[i].getEncoded(), null), null);
		}
            }
          else
            {

              added = add(new SSLCert(keyStore.getCertificate(alias).getEncoded(), null),
                            alias);
              added.spare |= CA;
	      if (added.label == null)
		added.label = alias;
            }
        }
    }
    catch(UnrecoverableKeyException e){
      // Wrong key password maps to 3, an unknown algorithm to 23, anything else to 2.
      throw new SSLRuntimeException(3);
    }
    catch(NoSuchAlgorithmException e){
      throw new SSLRuntimeException(23);
    }
    catch(Exception e){
      throw new SSLRuntimeException(2);
    }
  }

  /**
   * Serializes the certificates into a new keystore of the same type.
   * @param keyPassword password for the keystore and its private keys
   * @return the new keystore
   */

  public synchronized KeyStore exportKeyStore(String keyPassword)
    throws SSLRuntimeException
    {
      // The password is set before the try, so it stays changed even when the export fails.
      password = keyPassword;


      KeyStore ks;
      try{
        // A prior loadKeyStore is needed for the keystore type.
        ks = KeyStore.getInstance(keyStore.getType());
        ks.load(null,keyPassword.toCharArray());
        CertificateFactory cf = CertificateFactory.getInstance("");
        int n = certCount;
	long index = System.currentTimeMillis();
        while(--n >= 0)
            {
	      // Unlabelled entries get "_" plus a base-36 counter seeded from the clock; 36 gives
	      // "_10".
	      String alias = certs[n].label == null? "_" + Long.toString(index++, 36) : certs[n].label;
              int flags = certs[n].spare;
              if((flags & 0xc) != 0)
                {

                  Certificate[] chain = null;
                  if ((flags & PRIVATE) != 0)
                    {

		      // The chain counts signer links up to a self-signed certificate or a null signer.
		      // Leaf, intermediate and self-signed root give 3; a certificate without signer gives
		      // 1.
		      int t = 0;
		      SSLCert cert = certs[n];
                      while(cert.signer != cert && (cert = cert.signer) != null)
			++t;
		      chain = new Certificate[++t];
		      cert = certs[n];
		      int p = 0;
		      do
			{
			  chain[p] = cf.generateCertificate(
			    new ByteArrayInputStream(cert.encoded));
			  cert = cert.signer;
			}
		      while(++p < t);
		    }
		  // A key entry without PRIVATE gets an empty chain.
		  ks.setKeyEntry
		    (alias, 
		     new EncodedPrivateKey(certs[n].encodePrivateKey(), certs[n].keyAlgo),
		     getPassword(certs[n].label(), false).toCharArray(),
                     chain == null? new Certificate[0] : chain);
                }
              else if ((flags & CA) != 0)
                ks.setCertificateEntry(alias, cf.generateCertificate(new ByteArrayInputStream(certs[n].encoded)));
              else
                throw new SSLRuntimeException(1);
            }
        keyStore = ks; // only after all is through

      }
      catch(Exception e){
      throw new SSLRuntimeException(1);
      }
      return ks;
    }

  /**
   * Add key entry to token data; not supported by this token.
   * @param alias entry alias
   * @param key private key data
   * @param chain certificate chain data
   */
  public void addData(String alias, byte[] key, byte[] chain) {
    throw new SSLRuntimeException(1); // always
  }


  /**
   * Returns the password for the given alias; this token uses
   * one password for all entries.
   */
  protected String getPassword(String alias, boolean read){
    return password;
  }


  /**
   * A private key holding already encoded key data
   * with a known algorithm.
   */
  private class EncodedPrivateKey
    implements PrivateKey
  {

    byte[] encoded;
    String algorithm;

    public EncodedPrivateKey(byte[] enc, int algo)
    {
      encoded = enc;
      // Algorithm 1 is RSA; any other value gives DSA.
      algorithm = algo == 1? "RSA" : "DSA";
    }

    public String getAlgorithm(){
      return algorithm;
    }

    public String getFormat(){
      // The empty format lets loadKeyStore read these keys back.
      return "";
    }

    public byte[] getEncoded(){
      return encoded;
    }
  }
}
