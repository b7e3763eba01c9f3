/*
 * Parses a tag-length-value ATR into comm details for an interface reported as PROT_T_SPI.
 * setBytes walks the objects in order and checks that each object's length byte and data lie
 * inside the array. It decodes tags 0xB8 to 0xBC through addDetail and records problems in
 * atrStatus: TOO_SHORT stops the walk, while UNKNOWN_DATA_OBJECT skips the object. The UID, ATQ
 * and SAK setters discard their input, and the getters return null.
 */
package com.ibm.jc;

/**
 * The ATR subclass for the MP65 interface. The ATR consists of
 * tag/length/value data objects (tags 0xB8..0xBC) that are parsed into comm details.
 */
public class ATRMP65 extends ATR
{
  /* define different info- hash-keys */
  public static final String ATR_HASHKEY_T          = "1";            
  /**
   * These keys are the ids given to addDetail, so a tag occurring twice, or a second setBytes call
   * on the same object, reuses a key and sets DUPLICATE_KEY.
   */
  public static final String ATR_HASHKEY_VERS       = "2";         
  public static final String ATR_HASHKEY_EDC        = "3";          
  public static final String ATR_HASHKEY_WTX        = "4";          
  public static final String ATR_HASHKEY_BITRATE    = "5";  
  
  public static final String ATR_HASHKEY_PROT       = "6";      
  public static final String ATR_HASHKEY_DEFPROT    = "7";   
  
  public static final String ATR_HASHKEY_APDU       = "8";         
  public static final String ATR_HASHKEY_HISTCHARS  = "9";    
  public static final String ATR_HASHKEY_IDCHARS    = "10";     
  
  
  /* define different info- hash description headers */
  public static final String ATR_HASH_DESCR_T           = "protocol/interface type";  
  public static final String ATR_HASH_DESCR_VERS        = "version of the protocol interface";              
  public static final String ATR_HASH_DESCR_EDC         = "error detection code support";    
  public static final String ATR_HASH_DESCR_WTX         = "waiting time extension delay time";      
  public static final String ATR_HASH_DESCR_BITRATE     = "SPI transmission bitrate";           

  public static final String ATR_HASH_DESCR_PROT        = "protocol specification";     
  public static final String ATR_HASH_DESCR_DEFPROT     = "default protocol specification";  
  
  public static final String ATR_HASH_DESCR_APDU        = "supported APDU type";
  public static final String ATR_HASH_DESCR_HISTCHARS   = "historical character (JCOP Version)";
  public static final String ATR_HASH_DESCR_IDCHARS     = "ID- characters";  
  
    /**
	 * Sets the protocol type to SPI.
	 */
	public ATRMP65()
	{
                // getProtocolType reports PROT_T_SPI, so ATRFactory.getAtrInstance never passes
                // UID, ATQ or SAK to this class.
                this.protocolType = PROT_T_SPI;
	}
        
        // UID, ATQ and SAK only apply to contactless cards
       
        public void setUID(byte[] uid) {
           return;
        }
        public byte[] getUID() {
           return null;
        }
        
        
        public void setATQ(byte[] atq) {
           return;
        }
        public byte[] getATQ() {
           return null;
        }
        
        
        public void setSAK(byte[] sak) {
           return;
        }
        public byte[] getSAK() {
           return null;
        }
        
        
	/**
	 * Parsing reads the parameter, not the clone kept in this.atr; both hold the same bytes. The
	 * status is never reset to OK here, so it keeps any earlier error.
	 */
	public void setBytes(byte[] atr)
	{
		int TK;
		byte tmpBuf[];
		
		/* set the ATR byte list */
		this.atr = (byte[]) atr.clone();
		
		
		// Added before the loop, so an empty array still yields this one detail and status OK,
		// because the loop never runs.
		super.addDetail(ATR_HASHKEY_T,
					  "T", "MP65", COMMDETAIL_LEVEL_0, ATR_HASH_DESCR_T);
		
		int index = 0;
		
          while (index < atr.length) {
            // the length byte and the data bytes must lie within the ATR
            if ((index + 1 >= atr.length) || (atr[ index + 1] < 0) ||
                (index + 2 + atr[ index + 1] > atr.length)) {
              // Example: with 8 bytes and an object at index 4 whose length byte is 3, 4+2+3=9
              // exceeds 8, so parsing ends with TOO_SHORT. A length byte of 0x80 or more is
              // negative as a Java byte and is rejected too.
              atrStatus = TOO_SHORT;
              break;
            }
            // Java bytes are signed, hence the cases -72 to -68 for tags 0xB8 to 0xBC.
            switch (atr[ index]) 
            {
              case -72:  /* 0xB8: */ {
                // index moves to the length byte, then to the first data byte. The later index +=
                // TK lands on the next tag even if TK exceeds the bytes decoded; e.g. TK=6 skips
                // two unread bytes.
                index++;
                TK    = atr[ index];
                index++;
                if (TK >= 2) {  /* must be at least 2 bytes */
                  // toHex keeps only the low 8 bits of the sign-extended byte, so 0x9A gives "9A".
                  super.addDetail(ATR_HASHKEY_VERS, 
	                    "Vers", toHex(atr[ index + 0 ], 2), COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_VERS);
                  if ( (atr[ index + 1 ]) == 1) {
                    super.addDetail(ATR_HASHKEY_EDC, 
					"EDC", "LRC", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_EDC);
                  } else {
                    super.addDetail(ATR_HASHKEY_EDC, 
					"EDC", "none", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_EDC);
                  }
                }  /* IF  */
                if (TK >= 3) {
                  // Any byte below 11, including the negative ones from 0x80 up, gives "500"; 11
                  // to 127 give "RFU".
                  if (atr[ index + 2] < 11) {
                    super.addDetail(ATR_HASHKEY_WTX, 
					"tWTX", "500", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_WTX);
                  } else {
                    super.addDetail(ATR_HASHKEY_WTX, 
					"tWTX", "RFU", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_WTX);
                  }
                }
                if (TK >= 4) {
                  // The data byte indexes this table: 3 gives "5000kBit", while negative values or
                  // 7 and above give "illegal".
                  int[] bitRates = {500, 1000, 2000, 5000, 8000, 10000, 12000};

                  if ((atr[ index + 3] < bitRates.length) &&
	                       (atr[ index + 3] >= 0) ) {
                    super.addDetail(ATR_HASHKEY_BITRATE, 
					  "bitrate", bitRates[ atr[index + 3]] + "kBit", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_BITRATE);
                  } else {
                    super.addDetail(ATR_HASHKEY_BITRATE, 
					  "bitrate", "illegal", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_BITRATE);
                  }
                }
                // skip the data bytes
                index += TK;
                break;
              }
              case -71:  /* 0xB9 */ {
                index++;
                TK = atr[ index];
                index++;
                if (TK >= 2) {  /* must be at least 2 bytes */
                  // Only the value 1 maps to "7816-3"; every other value is "out of scope".
                  if ((atr[ index + 0 ]) == 1) {
                    super.addDetail(ATR_HASHKEY_PROT, 
					  "Prot", "7816-3", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_PROT);
                  } else {
                    super.addDetail(ATR_HASHKEY_PROT, 
					  "Prot", "out of scope", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_PROT);
                  }
                  if (atr[ index + 1] == 1) {
                    super.addDetail(ATR_HASHKEY_DEFPROT, 
					  "Def.Prot", "7816-3", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_DEFPROT);
                  } else {
                    super.addDetail(ATR_HASHKEY_DEFPROT, 
					  "Def.Prot", "out of scope", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_DEFPROT);
                  }
                }
                // skip the data bytes
                index += TK;
                break;
              }
              case -70:  /* 0xBA */ {
                index++;
                TK = atr[  index ];
                index++;
                if (TK >= 1) {  /* must be at least 1 byte */
                  // Zero means short APDUs only; any nonzero byte adds extended APDUs.
                  if ( atr[index] == 0 ) {
                    super.addDetail(ATR_HASHKEY_APDU, 
					  "APDU Type", "Short APDUs", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_APDU);
                  } else {
                    super.addDetail(ATR_HASHKEY_APDU, 
					  "APDU Type", "Short + Ext. APDUs", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_APDU);
                  }  /* If */
                }
                // skip the data bytes
                index += TK;
                break;
              }
              case -69:  /* 0xBB */ {
			  index++;              	     //advance to the length
                  TK = atr[ index];           //copy the length
                  index++;                      //advance to the data
                  
                  if (TK > 0) {  /* must be at least 1 byte */
                    tmpBuf = new byte[TK];
                    // The data is kept in histChars, which getHistoricalChars returns, and shown
                    // as text decoded with the platform default charset.
                    System.arraycopy(atr, index, tmpBuf, 0, tmpBuf.length);
                    this.histChars = tmpBuf;               
                    super.addDetail(ATR_HASHKEY_HISTCHARS, 
					"Hist", new String(tmpBuf), COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_HISTCHARS);
                  }
                  index += TK;                // new position
                  break;
                }
              case -68:  /* 0xBC */ {
                index++;
                TK = atr[  index];
                index++;

                // ID characters only become a detail; unlike historical characters, they are not
                // kept in a field.
                if (TK > 0) {  /* must be at least 1 byte */
                  tmpBuf = new byte[TK];
                  System.arraycopy(atr, index, tmpBuf, 0, tmpBuf.length);

				  super.addDetail(ATR_HASHKEY_IDCHARS, 
				      "ID", new String(tmpBuf), COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_IDCHARS);
                }
                // skip the data bytes
                index += TK;
                break;
              }
              default: {
                // unknown data object: flag it and skip it
                atrStatus = UNKNOWN_DATA_OBJECT;
                // Later objects are still parsed, and a later TOO_SHORT or duplicate key
                // overwrites this status.
                index++;
                TK = atr[  index];
                index++;
                index += TK;
                break;
              }
            }  /* Switch */
          }  /* While */
        }
  
    
  
  
	public String getType()
	{
		// Same type string as ATRI2c and ATRSCR.
		return new String("ATR");
	}
}
