package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

/**
 * Carries one named value with a detail level, stored as bytes so text and binary data share one
 * type.
 */
public class CommDetail
{
   
   private String name;
   private byte[] valueBytes;
   private int detailLevel;
   private String description;
   
   /**
    * @param name member variable name
    * @param value value
    * @param detailLevel detail level
    */
   public CommDetail(String name, String value, int detailLevel)
   {
      this.name = name;
      // Uses the platform default charset, and getValue decodes with it too, so a text value comes
      // back unchanged only on the same platform.
      this.valueBytes = value.getBytes();
      this.detailLevel = detailLevel;
   }

   /**
    * @param name member variable name
    * @param individualData value
    * @param detailLevel detail level
    */
   public CommDetail(String name, byte[] individualData, int detailLevel)
   {
      this.name = name;
      this.valueBytes = individualData;
      this.detailLevel = detailLevel;
   }
   
   /**
    * @return member variable name
    */
   public String getName() {
      return name;
   }

   /**
    * @return member variable value as byte[]
    */
   public byte[] getValueAsBytes() {
      return valueBytes;
   }

   /**
    * @return member variable value as String
    */
   public String getValue() {
      return new String(valueBytes); 
   }
   
   /**
    * @return detail level
    */
   public int getDetailLevel() {
      return detailLevel;
   }
   
   /**
    * @param desc description
    */
   public void setDescription(String desc){
      description = desc;
   }
   
   /**
    * @return description
    */
   public String getDescription(){
      return description;
   }

	/**
	 * @param ATQB value as byte array.
	 * @return parsed ATQB string message with proper description.
	 */
	public static String parseATQB(byte[] ATQB) {
		// Input of any length other than 14 gives null; bytes 1 to 4 are shown as the PICC id.
		StringBuffer strBuf = new StringBuffer("");

		if (ATQB.length != 14)
			return null;

		strBuf.append("ATQB:- Pseudo-Unique PICC id : "
				+ CardHelper.bytesToHexRange(ATQB, 1, 4));
	
		return strBuf.toString();
	}



	/**
	 * @param ATQA value as byte array.
	 * @return parsed ATQA string message with proper description
	 */
	public static String parseATQA(byte[] ATQA) {
		StringBuffer strBuf = new StringBuffer("");

		// Each ATQA element holds one bit, 16 entries in all, lowest bit first, so the four
		// proprietary-coding bits are printed in reverse.
		if (ATQA.length != 16)
			return null;
		
		strBuf.append("ATQA : " + CardHelper.bytesToHex(ATQA) + " ");
		byte[] lReversedArr = new byte[4];
		lReversedArr[0] = ATQA[11];
		lReversedArr[1] = ATQA[10];
		lReversedArr[2] = ATQA[9];
		lReversedArr[3] = ATQA[8];
		strBuf.append("Prop. Coding: " + CardHelper.bytesToHex(lReversedArr) + "h ");
		
		String lUIDSizeCoding = null;
		
		if (ATQA[7] == 0 && ATQA[6] == 0) {
			lUIDSizeCoding = "UID: single UID";
		} else if (ATQA[7] == 0 && ATQA[6] == 1) {
			lUIDSizeCoding = "UID: double UID";
		} else if (ATQA[7] == 1 && ATQA[6] == 0) {
			lUIDSizeCoding = "UID: triple UID";
		} else {
			lUIDSizeCoding = "UID: RFU";
		} 

		strBuf.append(lUIDSizeCoding + " ");
		strBuf.append("Bit Frame: " + ATQA[4]);
		strBuf.append(ATQA[3]);
		strBuf.append(ATQA[2]);
		strBuf.append(ATQA[1]);
		strBuf.append(ATQA[0]);
		strBuf.append("b");
		
		return strBuf.toString();
	}


	/**
	 * @param SAK value as byte. 
	 * @return parsed SAK string message with proper description
	 */
	public static String parseSAK(byte SAK) {
		String strBuf = null;

		// The cascade bit is tested first because it takes precedence; if no branch matches, the
		// result is null.
		if ((SAK & 0x04) == 0x04) {
			strBuf = "SAK: " + CardHelper.byteToHex(SAK) + " Cascade bit set: UID not complete";
		} else if ((SAK & 0x24) == 0x20) {
			strBuf = "SAK: " + CardHelper.byteToHex(SAK) + " UID complete; PICC ISO1443-4 compliant";  
		} else if ((SAK & 0x24) == 0x00) {
			strBuf = "SAK: " + CardHelper.byteToHex(SAK) + " UID complete; PICC NOT compliant with ISO1443-4"; 
		} 

		return strBuf;
	}
}
