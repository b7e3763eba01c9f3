package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.JCShellPlugin;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.StringData;

/**
 <code>CardManager</code> represents the Card Manager of the card.
 */
public class CardManager extends SecurityDomain
{
	// Card and applet life cycle states
	public static final int NOT_AVAILABLE	= -1;
	public static final int OP_READY	= 1;
	public static final int INITIALIZED	= 7;
	public static final int SECURED		= 15;
	public static final int CM_LOCKED	= 127;
	public static final int TERMINATED	= 255;

	// PIN attributes
	public static final	int		CVM_FORMAT_HEX		= 1;
    public static final int CVM_FORMAT_ASCII    = 2;
	public static final int CVM_FORMAT_BCD		= 3;

	// Card/application CVM operations
	public static final int CVM_BLOCK			= 0x80;
	public static final int CVM_UNBLOCK			= 0;

	// GetStatus, SetStatus
	public static final int GET_APPLETS 		= 1;
	public static final int GET_SECURITY_DOMAINS 	= 2;
	public static final int GET_ALL 		= 3;
	public static final int AVAIL_STATE_CL		= 0x01;
	public static final int PRIORITY_APP_SELECT	= 0x02;
	public static final int COMM_INTF		= 0x04;
	public static final int REMAINING_RESP_DATA	= 0x80;
	public static final int ACTIVATED		= 0x01;
	public static final int DEACTIVATED		= 0;
	public static final int NON_ACTIVATABLE		= 0x80;
	public static final int GROUP_ACTIVATED		= 0x87;
	public static final int GROUP_DEACTIVATED	= 0x85;
	public static final int INDIVIDUAL_ACTIVATED	= 0x8B;
	public static final int INDIVIDUAL_DEACTIVATED	= 0x89;
	public static final int COMM_INTF_ON		= 0x80;
	public static final int COMM_INTF_OFF		= 0x00;
	public static final int PRIORITY_HIGH		= 0x01;
	public static final int PRIORITY_LOW		= 0x81;
	public static final int PRIORITY_VOLATILE	= 0x02;
	public static final int RESET_VOLATILE		= 0x82;

	// Hex prefixes of two and three byte BER lengths
	public static final String TWO_BYTES_LENGTH_START = "81";
	public static final String THREE_BYTES_LENGTH_START = "82";

	/**
	 Default application identifier of the Card Manager.
	 */
	public static final byte daid[] =
	{ (byte)0xA0, 0, 0, 0, 3, 0, 0, 0 };

	public static final byte gp22_daid[] =
	{ (byte)0xA0, 0, 0, 1, 0x51, 0, 0, 0 };

	// OPApplet instances
	OPApplet applets[];
	// Security Domain instances
	SecurityDomain domains[];
	// Load File instances
	LoadFile loadFiles[];
	/**
	 * Defaults to 240; a select replaces it from tag 9F65 and never leaves it below 32.
	 */
	int maxBlockLen	= 240;

	byte cardProdLifeCycle[];
	byte fciDiscretionaryData[];
	byte sdmData[];
	byte isdAID[];

	int isdState = NOT_AVAILABLE;


	/**
	 Not supported by the Card Manager.
	 */
	@Override
	public int getPrivilegesByteOne()
	{
		// Always throws, whatever the card state.
		throw new JCException(-8,null,"Function not supported.");
	}


	/**
	 Creates an <code>CardManager</code> instance based on the
	 card command interface object <CODE>card</CODE>, the
	 application identifier <CODE>AID</CODE>, offset
	 <CODE>offset</CODE>, length <CODE>length</CODE> and the
	 life cycle state <CODE>state</CODE>.

	 @param card the card command interface object
	 @param AID the application identifier
	 @param offset the offset of the application identifier
	 @param length the applicaton identifier length
	 @param state the life cycle state
	 */
	public CardManager(JCard card, byte AID[], int offset, int length, byte state)
	{
		super(card,AID,offset,length);
		this.state 	= state;
	}


	/**
	 Creates an <code>CardManager</code> instance based on the
	 card command interface object <CODE>card</CODE>, the
	 application identifier <CODE>AID</CODE>, offset
	 <CODE>offset</CODE> and length <CODE>length</CODE>.

	 @see #select
	 @param card the card command interface object
	 @param AID the application identifier
	 @param offset the offset of the application identifier
	 @param length the applicaton identifier length
	 */
	public CardManager(JCard card, byte AID[], int offset, int length)
	{
		super(card,AID,offset,length);
	}


	/**
	 Creates an <code>CardManager</code> instance based on the
	 card command interface object <CODE>card</CODE> and the
	 application identifier <CODE>AID</CODE>.

	 @see JCard
	 @param card the card command interface object
	 @param AID the application identifier
	 */
	public CardManager(JCard card, byte AID[])
	{
		super(card,AID,0,AID.length);
	}


	/**
	 Creates an <code>CardManager</code> instance based on the
	 card and application identifier of the applet instance
	 <CODE>applet</CODE>.

	 @see JCApplet
	 @param applet the applet instance
	 */
	public CardManager(JCApplet applet)
	{
		super(applet.getCard(),applet.getAID(),0,applet.getAID().length);
	}


	/**
	 This creates an empty <CODE>CardManager</CODE> object to be
	 used in later calls to one of the <CODE>select()</CODE>
	 methods.

	 @see #select()
	 @see #selectCMWithoutAid()
	 @see JCard
	 */
	public CardManager()
	{
	}


     /**
	 Gets the default maximum block data size for block
	 operations.

	 @return the default maximum block data size for block
	 operations
	 @see #setMaxBlockLen
	 */
	public int getMaxBlockLen()
	{
		return maxBlockLen;
	}


     /**
	 Sets the default maximum block data size for block
	 operations.

	 @param maxBlockLen the default maximum block data size
	 for block operations
	 @see #getMaxBlockLen
	 */
	public void setMaxBlockLen(int maxBlockLen)
	{
		this.maxBlockLen	= maxBlockLen;
	}

	
	/**
	 Selects the Card Manager on the card.

	 @return the application FCI
	 @see #selectCMWithoutAid
	 */
	@Override
	public byte[] select()
	{
		int		index	= 0;

		// Select the Card Manager application
		byte fci[] = super.select();
		// Flush the cached card content
		flush();
		int	len;
		// The response must be 6F L 84 len AID A5 L' ... SW1 SW2, with the A5 template last. The
		// 6F length equals the total minus the two 6F header bytes and the two status bytes, and
		// 8+len+L' covers every byte. For an 8-byte AID and a 16-byte A5 body the response is 32
		// bytes and the 6F length is 28.
		if ((fci[index] == 0x6F) && ((fci[index+1]&0xff) == fci.length-4) && (fci[index+2] == (byte)0x84) &&
			((len = (fci[index+3]&0xff)) >= aid.length) &&
            (JCUtil.cmp(fci,index+4,aid,0,aid.length) == 0) &&
			((fci[index+len+4]&0xff) == 0xA5) && ((8+len+(fci[index+len+5]&0xff)) == fci.length) ) {
			int aidLen;
			index	+= 4+len;
			// Found FCI template ('6F')
			// Now get the FCI data fields contained in the 'A5' FCI proprietary template
			if (len != aid.length) {
				aidLen	= len;
				System.arraycopy(fci,4,aid = new byte[aidLen],0,aidLen);
			}
			index	+= 2;
			check_fci:
            while (index < fci.length-4) {
				switch (fci[index]&0xff) {

					case 0x9F:
						switch (fci[index+1]) {
							case 0x6E: // Card Production Life Cycle Data
								if (fci[index+2] == 6) {
									cardProdLifeCycle = new byte[6];
									System.arraycopy(fci,index+3,cardProdLifeCycle,0,6);
									// Tag 9F6E takes two bytes, the length byte one and the value
									// six.
									index	+= 9;
									continue;
								} else break check_fci;
							case 0x65: // Max block length
								if (fci[index+2] == 1) {
									maxBlockLen = fci[index+3]&0xff;
									index	+= 4;
									continue;
								} else break check_fci;
							default:
								break check_fci;
						}

					case 0x00:
						// A leading 00 byte is skipped only before tag 73
						if (fci[index+1] != 0x73) break check_fci;
						index++;
						// fall through
					case 0x73: // Security Domain Management Data
						sdmData = new byte[fci[index+1]&0xff];
						System.arraycopy(fci,index+2,sdmData,0,sdmData.length);
                        index += 2 + sdmData.length;
						continue;

					case 0xBF:
						if (fci[index+1] == 0x0C) {
							// FCI Discretionary Data
							fciDiscretionaryData = new byte[fci[index+2]&0xff];
							System.arraycopy(fci,index+3,fciDiscretionaryData,0,fciDiscretionaryData.length);
							index	+= 3+fciDiscretionaryData.length;
							continue;
						} else break check_fci;

					default:
						break;
				}
				// An unknown tag ends the parse without an error, so fields after it stay unset or
				// keep values from an earlier select.
				break; // bad tag
			}
			// The floor of 32 also overrides a smaller value reported in tag 9F65. Without that
			// tag the previous value is kept, 240 by default.
			if (maxBlockLen < 32) maxBlockLen = 32;
			return fci;
		} else throw new JCException(-4,fci,"Invalid Card Manager FCI");
	}

    @Override
    public byte[] selectCMWithoutAid() {
        int index = 0;
        byte fci[] = super.selectCMWithoutAid();
        flush();
        // The AID is taken from the FCI before the check below, so the prefix comparison there
        // always matches and only the template structure is checked.
        if ((fci[index] == 0x6F) && ((fci[index+1]&0xff) == fci.length-4) && (fci[index+2] == (byte)0x84)) {
            aid = new byte[fci[index+3]&0xff];
            System.arraycopy(fci,4,aid = new byte[fci[index+3]&0xff],0,fci[index+3]&0xff);
        }
        int len;
        if ((fci[index] == 0x6F) && ((fci[index+1]&0xff) == fci.length-4) && (fci[index+2] == (byte)0x84) &&
            ((len = (fci[index+3]&0xff)) >= aid.length) &&
            (JCUtil.cmp(fci,index+4,aid,0,aid.length) == 0) &&
            ((fci[index+len+4]&0xff) == 0xA5) && ((8+len+(fci[index+len+5]&0xff)) == fci.length) ) {
            int aidLen;
            index   += 4+len;
            // Found FCI template ('6F')
            // Now get the FCI data fields contained in the 'A5' FCI proprietary template
            if (len != aid.length) {
                aidLen  = len;
                System.arraycopy(fci,4,aid = new byte[aidLen],0,aidLen);
            }
            index   += 2;
            check_fci:
            while (index < fci.length-4) {
                switch (fci[index]&0xff) {

                    case 0x9F:
                        switch (fci[index+1]) {
                            case 0x6E: // Card Production Life Cycle Data
                                if (fci[index+2] == 6) {
                                    cardProdLifeCycle = new byte[6];
                                    System.arraycopy(fci,index+3,cardProdLifeCycle,0,6);
                                    index   += 9;
                                    continue;
                                } else break check_fci;
                            case 0x65: // Max block length
                                if (fci[index+2] == 1) {
                                    maxBlockLen = fci[index+3]&0xff;
                                    index   += 4;
                                    continue;
                                } else break check_fci;
                            default:
                                break check_fci;
                        }

                    case 0x00:
                        // A leading 00 byte is skipped only before tag 73
                        if (fci[index+1] != 0x73) break check_fci;
                        index++;
                        // fall through
                    case 0x73: // Security Domain Management Data
                        sdmData = new byte[fci[index+1]&0xff];
                        System.arraycopy(fci,index+2,sdmData,0,sdmData.length);
                        index += 2 + sdmData.length;
                        continue;

                    case 0xBF:
                        if (fci[index+1] == 0x0C) {
                            // FCI Discretionary Data
                            fciDiscretionaryData = new byte[fci[index+2]&0xff];
                            System.arraycopy(fci,index+3,fciDiscretionaryData,0,fciDiscretionaryData.length);
                            index   += 3+fciDiscretionaryData.length;
                            continue;
                        } else break check_fci;

                    default:
                        break;
                }
                break; // bad tag
            }
            if (maxBlockLen < 32) maxBlockLen = 32;
            return fci;
        }
        else {
            // Pass status words 6Cxx and 61xx back to the caller
            if(fci.length == 2 && (fci[0] == 0x6C || fci[0] == 0x61))
                return fci;

            throw new JCException(-4,fci,"Invalid Card Manager FCI");
        }

    }

	/**
	 Performs a CVM block/unblock operation.

	 @param blockFlag set the flag to 0x80 to block the PIN and to 0x00 to unblock the PIN
     @see com.ibm.jc.JCUtil#check9000
	 */
	public void cvmBlockUnblock(int blockFlag)
	{
		// Only 0x80 and 0 are accepted; the value is sent as P2 with P1 2.
		if ((blockFlag != 0x80) && (blockFlag != 0)) {
			throw new JCException(-3,null,"Invalid operation type.");
		}
		// CVM operation (block/unblock)
		setHeader(0x80,0x24,2,blockFlag);
		JCUtil.check9000(sendAPDU(-1,-1));
	}


	/**
	 Updates the status of the CVM (PIN), that is, the PIN and
	 PIN try limit.

	 @param pin the new PIN. This parameter can be
	 <CODE>null</CODE> if the CVM PIN will not be updated.
	 @param pinOffset the PIN offset in the array
	 <CODE>pin</CODE>
	 @param pinLength the PIN length
	 @param pinFormat the PIN format (hexadecimal, ASCII or BCD)
	 @param tryLimit the PIN try limit
	 @see #CVM_FORMAT_HEX
	 @see #CVM_FORMAT_ASCII
	 @see #CVM_FORMAT_BCD
	 @see com.ibm.jc.tools.CardHelper#copyRange
	 @see com.ibm.jc.JCUtil#check9000
	 */
	public void cvmUpdate(byte[] pin, int pinOffset, int pinLength, int pinFormat, int tryLimit) {
		// Parameter validation
		int		expectedLen	= -1;

		int p1 = 0;
		// A negative try limit leaves P1 0; otherwise bit 0x80 marks the limit as present. Limit 3
		// gives P1 0x83, or 0xC3 together with a new PIN.
		if (tryLimit > 15) throw new JCException(-3,null,"PIN try limit must be <= 15");
		else
			p1	= tryLimit >= 0 ? (0x80|tryLimit) : 0;

		if (pin != null) {
			byte data[];
			if ((pinLength < 4) || (pinLength > 12)) throw new JCException(-3,null,"Invalid PIN length");
			if ((pinFormat < CVM_FORMAT_HEX) || (pinFormat > CVM_FORMAT_BCD)) throw new JCException(-3,null,"Invalid PIN format");

			p1  |= 0x40;
			// Set new PIN
			data			= apdu;
			int		index	= 5; 
			JCUtil.arrayFill(data,index,16,(byte)0xFF);
			data[++index]	= (byte)pinLength;
			data[index-1]	= (byte)pinFormat;
			// A BCD PIN is copied as packed bytes, so 5 digits take 3 bytes, and pin must hold
			// pinOffset+3 bytes.
			if (pinFormat == CVM_FORMAT_BCD) pinLength = (pinLength+(pinLength&1))/2;
			System.arraycopy(pin,pinOffset,data,++index,pinLength);
			// Pad the last nibble of an odd-length BCD PIN
			if ((pinFormat == CVM_FORMAT_BCD) && ((data[index-1]&1) != 0)) data[index+pinLength-1] |= 0x0F;
			expectedLen	= 16;
			// The key is checked only after the block is built, so a missing session key leaves
			// apdu overwritten.
			if (K_dek == null) throw new JCException(-7,null,"No DEK session key. SCP 02 session required.");
			try {
				// The whole 16-byte block is encrypted in place before the header is set.
				System.arraycopy(desCrypto.encrypt(K_dek, CardHelper.copyRange(apdu,5,16), "CBC", new byte[8]),0,apdu,5,16);
			} catch(Exception e) {
				throw new JCException(-8,null,"Failed to perform CBC encryption.");
			}
		}

		// Command APDU
		setHeader(0x80,0x24,1,p1);	
		JCUtil.check9000(sendAPDU(expectedLen, 0));
	}


	/**
	 Changes the CVM (PIN) value of Card Manager, that is, the
	 PIN, or of the applet that requires PIN authentication, so
	 that authenticating with the old PIN will no longer be
	 possible. The new PIN value is encrypted with the key
	 encryption key or the DEK session key prior to sending the
	 APDU.

	 @param keyIndex the key identifier
	 @param pin the new PIN as ASCII digits
     @param data the data of the expected result
	 @param tc parser instance if an expected result parameter is available
	 @see #cvmUpdate
	 */
	public void changeUnblockPIN(int keyIndex, byte[] pin, StringData data, ArgList tc) {

		// Parameter validation
		byte p1 = 0;
        int lc = -1;
		if (pin != null) {
			// Without a PIN, P1 stays 0 and lc stays -1.
			p1 = (byte)keyIndex;
			int	pinEncLen, i;
			int pinLen = pin.length;
			pinEncLen = (pinLen % 2 == 0)?(pinLen/2):(pinLen/2+1);
			// lc is the next multiple of 8 strictly above the packed digit length, which leaves
			// room for the control byte. 6 digits pack into 3 bytes and give lc 8, while 16 digits
			// pack into 8 bytes and give lc 16.
			lc = pinEncLen + (8-pinEncLen%8 );
			apdu[5] = (byte)(pinLen | 0x20);
			for (i = 1; i < lc; i++) apdu[5+i] = (byte)0xFF;
			for (i = 0; i < pinLen; i++) {
				if((pin[i]& 0xFF) < '0' || (pin[i]& 0xFF) > '9')
			 		throw new JCException(-3,null,"Invalid PIN value (digits 0-9)");
				// Digits pack two per byte after the control byte. An even-indexed digit fills the
				// high nibble with F below it, and the next digit replaces that F, so "1234" gives
				// 24 12 34 FF FF FF FF FF.
				if ( (i%2) == 0 ) apdu[5+i/2+1] = (byte)(((pin[i])-'0')<<4 | 15);
				else apdu[5+i/2+1] = (byte)((apdu[5+i/2+1]& (byte)0xF0) | (pin[i]-'0'));
			}
			// The key encryption key takes precedence over the DEK session key. Only a key of type
			// 130 uses CBC; every other case uses ECB.
			if ((Kkek != null) || (K_dek != null)) {
				try {
					byte encBuf[] = null;
					if (Kkek != null) {
						encBuf = desCrypto.encrypt(Kkek.getMaterial(), CardHelper.copyRange(apdu,5,lc), Kkek.getKeyType() == 130 ? "CBC" : "ECB", new byte[lc]);
					} else {
						encBuf = desCrypto.encrypt(K_dek, CardHelper.copyRange(apdu,5,lc), "ECB", null);
					}
					System.arraycopy(encBuf,0,apdu,5,lc);
				}  catch (Exception e) {
					throw new JCException(-8,null,"Failed to encrypt PIN");
				}
			} else throw new JCException(-7,null,"No key encryption key. Session established ?");
		}
		// Command APDU
		setHeader(0x80,0x24,0,p1);
		byte result[] = sendAPDU(lc,-1);
		// Perhaps expected result for testing?
		if (tc.numberOfArgs() > 0) JCShellPlugin.checkExpectedResult(tc,data,result);
	}


	/**
	 Flushes the cached applets, security domains and load files
	 in addition to the state flushed by the superclass.

	 @see #select()
	 */
	@Override
	public void flush() {
		super.flush();
		applets	= null;
		domains	= null;
		loadFiles	= null;
	}


	/**
	 Gets the OS information (tag 9F7F of the Card management
	 data) of the Card Manager application.

	 @return the three 2-byte values at offsets 7, 9 and 11 of
	 the data object
	 */
    public int[] getOSInfo() {
        int info[] = new int[3];
		// The data object must hold at least 13 bytes.
		byte data[] = getData(0x9F,0x7F);
		info[0]	= (int)JCUtil.getMSBF(data,7,2);
		info[1]	= (int)JCUtil.getMSBF(data,9,2);
		info[2]	= (int)JCUtil.getMSBF(data,11,2);
        return info;
    }


	/**
	 Gets the data object DE10 of the Card Manager application.

	 @return the binary data of the data object DE10
	 */
	public byte[] getPlatformIdentifierInfo()
	{
		return getData(0xDE,0x10);
	}


	/**
	 Gets the load file(s) subject to the format <CODE>mode</CODE>.

	 @param mode the response format (0 for the plain format,
	 GET_SECURITY_DOMAINS or GET_ALL for the tagged format)
     @param upToDate depending on this flag, the MM will be updated or what is in the cache will be taken.
	 @return the load files, or <CODE>null</CODE> if none were found
	 @see #GET_SECURITY_DOMAINS
	 @see #GET_ALL
	 */
    public LoadFile[] getLoadFiles(int mode, boolean upToDate) {
		int p2 = mode;
		// Both tagged formats use the same P2
		if (mode == GET_SECURITY_DOMAINS || mode == GET_ALL) {
			p2 = GET_SECURITY_DOMAINS;
		}

		if (upToDate) {
			int p1 = 0x10;
			int	length = 0, index = 0, pCnt = 0;
			// At most 100 load files, and at most 100 module AIDs per load file, fit in these
			// scratch arrays.
			LoadFile loadFiles[] = new LoadFile[100];
            byte addInfoArray[][] = new byte[100][];

			while (true) {
				byte data[];
				try {
					data	= getStatus((byte)p1,(byte)p2,null,0,0);
				} catch (JCException e) {
					// 6310 means more data is available. Each further part is fetched with bit 0
					// of P2 set and appended after dropping the two status bytes of what was
					// joined so far.
					if (e.errorCode == 0x6310) {
						data	= e.apdu;
						do {
							byte t[];
							try {
								// next occurrence
								t	= getStatus((byte)p1, (byte)(1|p2),null,0,0);
							} catch (JCException e2) {
								// A 6310 part equal to the tail already joined ends the loop, so a
								// card repeating its last part cannot make it loop forever. The
								// joined data then ends in 6310, not 9000.
								if ((e2.errorCode == 0x6310) && ((data.length < e2.apdu.length) || (JCUtil.cmp(data,data.length-e2.apdu.length,e2.apdu,0,e2.apdu.length) != 0))) t = e2.apdu;
								else break;
							}
							byte joined[] = new byte[data.length-2+t.length];
							System.arraycopy(data,0,joined,0,length = data.length-2);
							System.arraycopy(t,0,joined,length,t.length);
							data = joined;
						} while (JCUtil.getStatus(data) != 0x9000);
					} else if (e.errorCode == 0x6A88) { // return null in case of no load files
						this.loadFiles = null;
						return this.loadFiles;
					} else if (e.errorCode == -5) {
						// Other, "real" exception
						throw e;
					} else if (p1 == 0x10) {
						// Retry with P1 = 0x20
						p1 = 0x20;
						// Any other card error on the first P1 0x10 attempt retries once with P1
						// 0x20; errors with P1 0x20 are rethrown.
						continue;
					} else {
						throw e;
					}
				}
	            if (p1 == 0x20) {
	                while (index < data.length-2) {
	                    if (mode == 0) {
	                        // Plain entries are AID length, AID and two more bytes; the first of
	                        // these is passed as the life cycle state.
	                        if ((data[index] >= 5) && (data[index] <= 16)) { // 5 <= AID length <= 16
	                            loadFiles[pCnt++] = new LoadFile(card, data, index + 1, data[index], data[index + 1 + data[index]]);
	                            index += 3 + data[index];
	                            continue;
	                        }
	                    } else if ((data[index] == (byte)0xE3)&& (data[index+2]==0x4f)&&(data[index+3]>=5 && data[index+3]<=16)&&(data[index+4+data[index+3]]==(byte)0x9f)&&(data[index+5+data[index+3]]==(byte)0x70)&&((data[index+6+data[index+3]]==0x1)|| data[index+6+data[index+3]]==0x2)) // 5 <= AID length <= 16
	                    {
	                        // E3 template: 4F AID, 9F70 life cycle state
	                        loadFiles[pCnt++]	= new LoadFile(card,data,index+4,data[index+3],data[index+7+data[index+3]]);
	                        // Only a one-byte E3 length is handled in this branch.
	                        index += 2+(0xff & data[index+1]);
	                        continue;
	                    }
	                    throw new JCException(-4,data,Integer.toString(index));
	                }
	            } else {
	                while (index < data.length-2) {
	                    if (mode != 0) {
	                        if ((data[index] == (byte)0xE3)) {
	                            // The size of the length field is derived from its value, so only
	                            // minimal encodings line up: below 0x80 in one byte, up to 0xFF as
	                            // 81 xx, up to 0xFFFF as 82 xx xx.
	                            int len				= parseBerLength(index+1, data);
	                            int noBytBerLength	= berLengthSize(len);
	                            if ((data[index+noBytBerLength+1]==(byte)0x4f)&&(data[index+noBytBerLength+2]>=5 && data[index+noBytBerLength+2]<=16)&&(data[index+3+noBytBerLength+data[index+noBytBerLength+2]]==(byte)0x9f)&&(data[index+4+noBytBerLength+data[index+noBytBerLength+2]]==(byte)0x70)&&((data[index+5+noBytBerLength+data[index+noBytBerLength+2]]==1)||data[index+5+noBytBerLength+data[index+noBytBerLength+2]]==2)) {
	                                // E3 template: 4F AID, 9F70 life cycle state, further tags, 84 module AIDs
	                                byte aidLen = data[index + noBytBerLength + 2];
	                                loadFiles[pCnt] = new LoadFile(card, data, index + 3 + noBytBerLength, aidLen, data[index + 6 + noBytBerLength + aidLen]);
	                                // First tag after the life cycle state
	                                int nextFreeAddress = index + 5 + noBytBerLength + aidLen + data[index + 5 + noBytBerLength + aidLen] + 1;
	                                int length1 = data.length;
	                                int addInfoLen = 0;
	                                // Skip the tags preceding the module AIDs
	                                do {
	                                    // The scan stops at the first 84 or CC tag. It is bounded
	                                    // by the end of the whole response, not by the end of this
	                                    // E3 template.
	                                    byte tag = data[nextFreeAddress];
	                                    if (tag == (byte)0x84 || tag == (byte)0xCC)
	                                        break;
	                                    // Only C5, CF, C4 and CE reload the skip length; any other
	                                    // tag is skipped using the length last read, which starts
	                                    // at 0.
	                                    if(tag == (byte)0xC5||
	                                    tag == (byte)0xCF||
	                                    tag == (byte)0xC4||
	                                    tag == (byte)0xCE) {
	                                        nextFreeAddress += 1;
	                                        addInfoLen =  data[nextFreeAddress];
	                                    }
	                                    nextFreeAddress += addInfoLen + 1;
	                                } while (nextFreeAddress < length1);
	                                int addInfoAID_start = nextFreeAddress;
	                                // First byte after this E3 template.
	                                int end_TLV = index + 1 + noBytBerLength + len;

	                                int addInfoAIDPos = 0;
	                                // Module AIDs are 84 entries of 5 to 16 bytes, read up to the
	                                // end of the template or a CC tag; anything else fails the
	                                // parse.
	                                for (; addInfoAID_start < end_TLV && data[addInfoAID_start] != (byte)0xCC; addInfoAID_start += 2 + (0xff & data[addInfoAID_start+1])) {
	                                    if ((data[addInfoAID_start] != (byte)0x84) || (data[addInfoAID_start+1] < 5) || (data[addInfoAID_start+1] > 16))
	                                        throw new JCException(-4,data,Integer.toString(index));
	                                    System.arraycopy(data, (addInfoAID_start+2), addInfoArray[addInfoAIDPos++] = new byte[data[addInfoAID_start+1]], 0, data[addInfoAID_start+1]);
	                                }
	                                index += 1+noBytBerLength+len;
	                                byte[][] modulesAIDs	= new byte[addInfoAIDPos][];
	                                System.arraycopy(addInfoArray,0,modulesAIDs,0,addInfoAIDPos);
	                                loadFiles[pCnt++].setModules(modulesAIDs);
	                                continue;
	                            }
	                        }
	                    } else {
	                        if ((data[index] >= 5) && (data[index] <= 16)) { // 5 <= AID length <= 16
	                            loadFiles[pCnt] = new LoadFile(card, data, index + 1, data[index], data[index + 1 + data[index]]);
	                            index += 3 + data[index];
	                            // get optional module identifiers
	                            length = data[index++]&0xff;
	                            for (int i = 0; i < length; i++) {
	                                if ((data[index] >= 5) && (data[index] <= 16)) { // 5 <= AID length <= 16
	                                    System.arraycopy(data, index + 1, addInfoArray[i] = new byte[data[index]], 0, data[index]);
	                                    index += 1 + data[index];
	                                } else throw new JCException(-4, data, Integer.toString(index));
	                            }
	                            byte[][] modulesAIDs = new byte[length][];
	                            System.arraycopy(addInfoArray, 0, modulesAIDs, 0, length);
	                            loadFiles[pCnt++].setModules(modulesAIDs);
	                            continue;
	                        }
	                    }
	                    throw new JCException(-4, data, Integer.toString(index));
	                }
	            }

				System.arraycopy(loadFiles,0,this.loadFiles = new LoadFile[pCnt],0,pCnt);
				break;
			}
		}
		// The local array exists only inside the block above, so this returns the field: the list
		// cached by the last up-to-date call, or null.
		return loadFiles;
	}

    /**
     * Reads a BER length at offset. 81 takes the next byte, 82 the next two bytes big-endian (82
     * 01 2C gives 300), and any other byte is the length itself. The switch is on a signed byte,
     * so -127 is 0x81 and -126 is 0x82.
     */
    private int parseBerLength(int offset, byte data[]){
        int len = -1;
        switch(data[offset]) {
            case -127:
                len = Integer.parseInt(CardHelper.bytesToHexRange(data, offset+1, 1), 16);
                break;
            case -126:
                len = Integer.parseInt(CardHelper.bytesToHexRange(data, offset+1, 2), 16);
                break;
            default:
                len = data[offset] & 0xff;
                break;

        }
        return len;
    }

    /**
     * Number of bytes in a minimal BER length for len; 0 for lengths above 0xFFFF.
     */
    private int berLengthSize(int len) {
        if (len < 0x80)  {
            return 1;
        }
        else if (len >= 0x80 && len < 0x100) {
            return 2;
        }
        else if (len >= 0x100 && len <= 0xFFFF) {
            return 3;
        }
        else {
            return 0;
        }
    }

	/**
	 Gets the registered application(s) subject to the filter <CODE>mode</CODE>.

     @param mode with which filter mode the applet(s) should be fetched(GET_APPLETS, GET_SECURITY_DOMAINS or GET_ALL);
     @param p1 the response format (0 for the plain format, 2 or 3 for the
     tagged format; 3 also reads the second and third privilege bytes)
     @param upToDate depending on this flag, the MM will be updated or what is in the cache will be taken.
	 @return the applets and/or security domains, or <CODE>null</CODE> if there are none
	 @see CardManager#GET_APPLETS
	 @see CardManager#GET_SECURITY_DOMAINS
	 @see CardManager#GET_ALL
	 */
	public Object[] getApplets(int mode, int p1, boolean upToDate) {
		byte 	data[] = null;
		int	length = 0, index = 0, pCnt = 0, cCnt = 0;

		// Formats 2 and 3 share P2 2; they differ only in whether privilege bytes two and three
		// are read.
		int p2 = p1;
		if (p1 == 2 || p1 == 3) {
			p2	= 2;
		}

		if (mode != GET_ALL && mode != GET_SECURITY_DOMAINS && mode != GET_APPLETS) {
			throw new JCException(-3,null,"Invalid mode flag.");
		}

		// The cached arrays are reused only if both are present and upToDate is false. The first
		// loop below counts entries and the second builds them.
		if (upToDate || applets == null || domains == null) {
			try {
				data	= getStatus((byte)0x40,(byte)p2,null,0,0);
			} catch (JCException e) {
				if (e.errorCode == 0x6310) {
					data	= e.apdu;
					do {
						byte t[];
						try {
							t	= getStatus((byte)0x40, (byte)(1|p2),null,0,0);
						} catch (JCException e2) {
							if ((e2.errorCode == 0x6310) && ((data.length < e2.apdu.length) || (JCUtil.cmp(data,data.length-e2.apdu.length,e2.apdu,0,e2.apdu.length) != 0))) t = e2.apdu;
							else break;
						}
						byte joined[] = new byte[data.length-2+t.length];
						System.arraycopy(data,0,joined,0,length = data.length-2);
						System.arraycopy(t,0,joined,length,t.length);
						data = joined;
					} while (JCUtil.getStatus(data) != 0x9000);
				} else if (e.errorCode == 0x6A88) { // return null in case of no applets
					// Only applets is cleared, and domains keeps its previous value. The next call
					// fetches again because applets is null.
					applets = null;
					return applets;
				} else {
                    throw e;
                }
			}
			// Count the applets (pCnt) and security domains (cCnt)
			while (index < data.length-2) {
				if (p1 == 0) {
					if ((data[index] >= 5) && (data[index] <= 16)) { // 5 <= AID length <= 16
						// Bit 0x80 of the first privilege byte sorts an entry into the security
						// domains.
						if ( (data[index+2+data[index]] & 0x80) != 0 ) cCnt++;
						else pCnt++;
						index += 3+data[index];
						continue;
					}
					// A tagged entry met in the plain format switches p1 to 3. This stays in
					// effect for the rest of the count and for the whole second pass.
					if (data[index] == (byte)0xE3) {
						// Tagged response: parse it in the tagged format
						p1 = 3;
						continue;
					}
				} else if ((data[index] == (byte)0xE3) && (data[index+2] == 0x4F) && (data[index+3] >= 5) && (data[index+3] <= 16) && (data[index+4+data[index+3]] == (byte)0x9F) && (data[index+5+data[index+3]] == 0x70) && ((data[index+6+data[index+3]] == 1) || (data[index+6+data[index+3]] == 2))) {
					// Position of the privileges tag after the life cycle state
					int privPos = index+6+data[index+3]+data[index+6+data[index+3]]+1;
					if ((data[privPos] == (byte)0xC5) && (data[privPos+1] == 0 || data[privPos+1] == 1 || data[privPos+1] == 3)) {
						if ((data[privPos+2] & 0x80) != 0) cCnt++;
						else pCnt++;
						index += 2+(0xff & data[index+1]);
						continue;
					}
				}
				throw new JCException(-4,data,Integer.toString(index));
			}
			applets	= new OPApplet[pCnt];
			domains	= new SecurityDomain[cCnt];
			// privs2 and privs3 stay 0 unless p1 is 3.
			byte privs2 = 0, privs3 = 0;
			for (index = pCnt = cCnt = 0; index < data.length-2;) {
				if (p1 == 0) {
					byte aidLen = data[index];
					if ((data[index+2+aidLen] & 0x80) != 0)
						domains[cCnt++] = new SecurityDomain(card,data,index+1,aidLen,data[index+1+aidLen],data[index+2+aidLen],privs2,privs3);
					else
						applets[pCnt++] = new OPApplet(card,data,index+1,aidLen,data[index+1+aidLen],data[index+2+aidLen],privs2,privs3);
					index += 3+aidLen;
					continue;
				}
				byte aidLen = data[index+3];
				// Position of the first privilege byte
				int privPos = index+9+data[index+6+aidLen]+aidLen;
				byte privs1 = data[privPos];
				if (p1 == 3) {
					privs2 = data[privPos+1];
					privs3 = data[privPos+2];
				}
				if ((data[privPos] & 0x80) != 0)
					domains[cCnt++] = new SecurityDomain(card,data,index+4,aidLen,data[index+7+aidLen],privs1,privs2,privs3);
				else
					applets[pCnt++] = new OPApplet(card,data,index+4,aidLen,data[index+7+aidLen],privs1,privs2,privs3);
				index += 2+(0xff & data[index+1]);
			}
		}
        Object retData[];
		if (mode == GET_ALL) {
			// GET_ALL lists the applets first, then the security domains.
			retData = new Object[applets.length + domains.length];
			for (int i = 0; i < applets.length; i++) retData[i] = applets[i];
			for (int i = 0; i < domains.length; i++) retData[applets.length + i] = domains[i];
		} else {
			retData = mode == GET_APPLETS ? applets : domains;
		}
		// An empty result is reported as null rather than an empty array.
		return retData.length == 0 ? null : retData;
	}

    /**
     * Returns the raw GET STATUS response in the plain format for applications filtered by AIDs.
     * Parts are joined and the final status word is kept. 6A88 and 6A80 are reported through
     * JCShell.error and give null.
     */
    public byte[] getCRSStatus(byte[] AIDs) {
		byte 	data[] = null;
        int len = 0;

        // GET STATUS of the applications, filtered by the given data
		try {
			data	= getStatus((byte)0x40,(byte)0,AIDs,0,AIDs != null ? AIDs.length : 0);
		} catch (JCException e) {
			if (e.errorCode == 0x6310) {
				data	= e.apdu;
				do {
					byte t[];
					try {
						t	= getStatus((byte)0x40, (byte)1,AIDs,0,AIDs != null ? AIDs.length : 0);
					} catch (JCException e2) {
						if ((e2.errorCode == 0x6310) && ((data.length < e2.apdu.length) || (JCUtil.cmp(data, data.length - e2.apdu.length, e2.apdu, 0, e2.apdu.length) != 0)))
                            t = e2.apdu;
						else break;
					}
					byte joined[] = new byte[data.length-2+t.length];
					System.arraycopy(data,0,joined,0,len = data.length-2);
					System.arraycopy(t,0,joined,len,t.length);
					data = joined;
				} while (JCUtil.getStatus(data) != 0x9000);
		    } else if (e.errorCode == 0x6A88) {
                JCShell.error("Referenced data not found.");
                return null;
            }
            else if (e.errorCode == 0x6A80) {
                JCShell.error("Incorrect values in command data.");
                return null;
	        }
			// Other, "real" exception
			else throw e;
		}
        return data;
    }

	public byte[] getCardProdLifeCycle()
	{
		return cardProdLifeCycle;
	}

	public byte[] getFciDiscretionaryData()
	{
		return fciDiscretionaryData;
	}


    public byte[] getSDManagementData() {
        return sdmData;
    }

	public void update()
	{
        update(0);
	}

	public void update(int p1)
	{
        int p2 = 0;
        if(p1==2 || p1==3) {
            p2 = 2;
        }
        // The GET STATUS is sent before p1 is checked, so an invalid p1 still sends it.
        byte status[] = getStatus((byte)0x80,(byte)p2,null,0,0);
        if (p1 == 0) {
            // Plain format: AID length, AID, life cycle state, first privilege byte.
            isdAID = new byte[status[0]&0xff];
            System.arraycopy(status, 1, isdAID, 0, isdAID.length);
            isdState = status[1+isdAID.length];
            privs_byte1 = status[1+isdAID.length+1];
        } else {
            if (p1 != 2 && p1 != 3)
                throw new JCException(-3, null, "Wrong format in GET STATUS cmd");
            int mfTag = 0x4f;
            int index = 0;
            if(status.length == 2 && CardHelper.bytesToHex(status).equals("9000")){
                throw new JCException(-3,null, "Invalid Response. Mandatory Tag 4F not found");
            }
            // The AID is found at the first 4F byte anywhere in the response, not by walking the
            // tags.
            for(; status[index] != mfTag; index++);
            index++;
            isdAID	= new byte[status[index++]&0xff];
            System.arraycopy(status, index, isdAID, 0, isdAID.length);
            index += isdAID.length;
            for(;status[index] != (byte)0x9f || status[index+1] != (byte)0x70;index++);
            // Skips 9F, 70 and a one-byte length; only the first state byte is read.
            index += 3;
            isdState = status[index];
        }
    }

    /** The card's life cycle state as the last update read it. */
    @Override
    public int getState()
    {
        // NOT_AVAILABLE until update() has run; the state passed to the constructor is not used
        // here.
        return isdState;
    }

    public int getISDState()
    {
        return isdState;
    }

    public byte[] getISDAid() {
        return isdAID;
    }

	public byte[] setAID(byte AID[], boolean store)
	{
		// A null AID falls back to the card's AID.
		if (AID == null) AID = card.getAid();
		if ((AID.length < 5) || (AID.length > 16)) throw new JCException(-3,null,"Invalid AID length (5-16 byte)");
		// The length is validated before the PUT DATA of tag 4F.
		if (store) putData(0x00,0x4F,AID,0,AID.length);
		return super.setAID(AID);
	}


	public byte[] storeAID(byte AID[], int offset, int length, boolean store)
	{
		byte data[] = null;
		if (AID != null) System.arraycopy(AID, offset, data = new byte[length], 0, length);
		AID	= (data != null) ? data : card.getAid();
		// The data is stored before setAID(AID) runs.
		if (store) {
			// 00 70 4F <length> <AID>
			byte bArray[]	= new byte[AID.length+4];
			// bArray[0] stays 0, giving 00 70 4F len AID.
			bArray[1] = 0x70;
			bArray[2] = 0x4F;
			bArray[3] = (byte)AID.length;
			System.arraycopy(AID, 0, bArray, 4, AID.length);
			try {
				// If the card rejects this, the 4F data object alone is stored from offset 2; a
				// second failure propagates.
				storeData(bArray,0,bArray.length,0,true);
			} catch (JCException e) {
				// Retry with the 4F data object only
				storeData(bArray,2,bArray.length-2,0, true);
			}
		}
		return setAID(AID);
	}
}
