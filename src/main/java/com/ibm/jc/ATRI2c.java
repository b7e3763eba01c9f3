package com.ibm.jc;

/**
 * The ATR subclass for the I2C interface. The ATR consists of
 * tag/length/value data objects (tags 0xB8..0xBC) that are parsed into comm details.
 */
public class ATRI2c extends ATR
{
  /* define different info- hash-keys */
  public static final String ATR_HASHKEY_T          = "1";            
  /**
   * These ids must stay distinct within one ATR, or addDetail sets DUPLICATE_KEY.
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
  public static final String ATR_HASH_DESCR_BITRATE     = "I2C transmission bitrate";           

  public static final String ATR_HASH_DESCR_PROT        = "protocol specification";     
  public static final String ATR_HASH_DESCR_DEFPROT     = "default protocol specification";  
  
  public static final String ATR_HASH_DESCR_APDU        = "supported APDU type";
  public static final String ATR_HASH_DESCR_HISTCHARS   = "historical character (JCOP Version)";
  public static final String ATR_HASH_DESCR_IDCHARS     = "ID- characters";  
  
  
    /**
	 * Sets the protocol type to I2C.
	 */
	public ATRI2c()
	{
                this.protocolType = PROT_T_I2C;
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
	 * Walks tag, length, data objects. For example, B8 04 v e w b takes 6 bytes, and the next tag
	 * is read at index 6. Details parsed before an error are kept.
	 */
	public void setBytes(byte[] atr)
	{
		int n = 0;
		byte tmpBuf[];
		int tk;
		byte TK;
		
		/* set the ATR byte list */
		this.atr = (byte[]) atr.clone();
		
		super.addDetail(ATR_HASHKEY_T,
					  "T", "I2C", COMMDETAIL_LEVEL_0, ATR_HASH_DESCR_T);
                
		tk = 0;

	    // Stops with TOO_SHORT when the length byte is missing or negative (0x80 and above), or
	    // when the data runs past the end. For example, the 5 bytes B8 04 01 01 00 fail because 0
	    // + 2 + 4 = 6 > 5.
	    while ((tk < this.atr.length) ) {
	      // the length byte and the data bytes must lie within the ATR
	      if ((tk + 1 >= this.atr.length) || (this.atr[tk + 1] < 0) ||
	          (tk + 2 + this.atr[tk + 1] > this.atr.length)) {
	        atrStatus = TOO_SHORT;
	        break;
	      }
	      switch (this.atr[tk]) {
	        case -72:  /* 0xB8: */ {
			  tk++;              	     //advance to the length
	          TK = this.atr[tk];         //copy the length
	          tk++;                      //advance to the data
	          // Fields are optional by length. Length 2 gives version and EDC, 3 adds WTX, and 4
	          // adds the bitrate. Further bytes are skipped unread.
	          if (TK >= 2) {
	            super.addDetail(ATR_HASHKEY_VERS, 
				     "Vers", toHex(this.atr[   tk], 2), COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_VERS);
	            if ( (this.atr[tk + 1]) == 1 ) {
	              super.addDetail(ATR_HASHKEY_EDC, 
					"EDC", "LRC", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_EDC);
	            } else {
	              super.addDetail(ATR_HASHKEY_EDC, 
					"EDC", "none", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_EDC);
	            }
	          }  /* IF  */
	          if (TK >= 3) {
	            // The comparison is on signed bytes, so values 0x80 to 0xFF count as below 11 and
	            // give "500".
	            if (this.atr[tk + 2] < 11) {
				  super.addDetail(ATR_HASHKEY_WTX, 
						"tWTX", "500", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_WTX);
	            } else {
				  super.addDetail(ATR_HASHKEY_WTX, 
						"tWTX", "RFU", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_WTX);
	            }
	          }
	          if (TK >= 4) {
	            // The byte indexes this table. For example, 4 gives "400kBit", while negative
	            // values or 7 and above give "illegal".
	            int[] bitRates = {100, 150, 200, 300, 400, 1000, 3400};
	            if  ((this.atr[ tk + 3] < bitRates.length) &&
	            	 (this.atr[ tk + 3] >= 0)	) {
	              super.addDetail(ATR_HASHKEY_BITRATE, 
						"bitrate", bitRates[ this.atr[tk + 3]] + "kBit", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_BITRATE);
	            } else {
	              super.addDetail(ATR_HASHKEY_BITRATE, 
						"bitrate", "illegal", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_BITRATE);
	            }
	          }
	          // skip the data bytes
	          tk += TK;   // new position
	          break;
	        }
	        case -71:  /*0xB9 */ {
	          tk++;
	          TK = this.atr[tk];
	          tk++;
	          // A B9 object shorter than 2 bytes is skipped without adding any detail.
	          if (TK >= 2) {  /* must be at least 2 bytes */
	            if ( (this.atr[tk]) == 1 ) {
	              super.addDetail(ATR_HASHKEY_PROT, 
					"Prot", "7816-3", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_PROT);
	            } else {
	              super.addDetail(ATR_HASHKEY_PROT, 
					"Prot", "out of scope", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_PROT);
	            }
	            if (this.atr[tk + 1] == 1) {
	              super.addDetail(ATR_HASHKEY_DEFPROT, 
					"Def.Prot", "7816-3", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_DEFPROT);
	            } else {
	              super.addDetail(ATR_HASHKEY_DEFPROT, 
					"Def.Prot", "out of scope", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_DEFPROT);
	            }
	          }
	          // skip the data bytes
	          tk += TK;
	          break;
	        }
	        case -70:  /* 0xBA */ {
	          tk++;
	          TK = this.atr[ tk];
	          tk++;
	          if (TK >= 1) {  /* must be at least 1 byte */
	            // Only 0 means short APDUs; every other value, negative ones included, means
	            // extended.
	            if (this.atr[tk] == 0) {
	              super.addDetail(ATR_HASHKEY_APDU, 
					"APDU Type", "Short APDUs", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_APDU);
	            } else {
	              super.addDetail(ATR_HASHKEY_APDU, 
					"APDU Type", "Short + Ext. APDUs", COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_APDU);  
	            }
	          }
	          // skip the data bytes
	          tk += TK;
	          break;
	        }
	        case -69:  /* 0xBB */ {
			  tk++;              	     //advance to the length
	          TK = this.atr[tk];         //copy the length
	          tk++;                      //advance to the data
	          
	          // A second BB object replaces histChars and sets DUPLICATE_KEY. new String decodes
	          // with the platform default charset.
	          if (TK > 0) {  /* must be at least 1 byte */
	            tmpBuf = new byte[TK];
	            for(n=0;n < TK; n++) {
	        	  tmpBuf[n]=this.atr[ tk + n];
	    	    }
	            histChars = tmpBuf;
	            super.addDetail(ATR_HASHKEY_HISTCHARS, 
				        "Hist", new String(tmpBuf), COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_HISTCHARS);
	          }
	          // skip the data bytes
	          tk += TK;
	          break;
	        }
	        case -68:  /* 0xBC */ {
	          tk++;
	          TK = this.atr[ tk];
	          tk++;
	          // Unlike BB, the ID bytes are kept only as a detail, not in a field.
	          if (TK >= 1) {  /* must be at least 1 byte */
	            tmpBuf = new byte[TK];
	            for(n=0;n < TK; n++) {
	        	  tmpBuf[n]=this.atr[ tk + n];
	    	    }
	            super.addDetail(ATR_HASHKEY_IDCHARS, 
	              	"ID", new String(tmpBuf), COMMDETAIL_LEVEL_1, ATR_HASH_DESCR_IDCHARS);
	          }
	          // skip the data bytes
	          tk += TK;
	          break;
	        }
	        default: {
	          // unknown data object: flag it and skip it
	          atrStatus = UNKNOWN_DATA_OBJECT;
	          // An unknown tag is still skipped by its length, so later objects are parsed. A
	          // later TOO_SHORT or DUPLICATE_KEY overwrites this status, because the last error
	          // set wins.
	          tk++;
	          TK = atr[ tk];
	          tk++;
			  tk += TK;
	          break;
	        }
	      }  /* Switch */
		}  /* While */
    }
  
  
	public String getType()
	{
		// Every subclass shown returns "ATR", so the type does not tell the interfaces apart.
		return new String("ATR");
	}
}
