/*
 * Turns shell-level arguments into CardManager commands for card administration, and prints or
 * returns what the card reports. The selectAidHexes method filters applet, load-file and on-card
 * AID arrays in place and returns the surviving AIDs as hex strings. Most of the other methods
 * call one CardManager method with fixed status, tag or segment values. The Card Recognition
 * Service methods are the involved part. setCrsStatus builds a 4F-tagged AID list or a
 * communication-interface value, sends it, and parses a 61 template to report failed or
 * conflicting AIDs. getApplicationStatus builds a request with an optional tag list, and
 * printTlvResponse and appendTlvFields check each returned 61 entry against that list before
 * printing it.
 */
package com.ibm.jc.tools;

import com.ibm.jc.CardManager;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCUtil;
import com.ibm.jc.LoadFile;
import com.ibm.jc.OPApplet;
import com.ibm.jc.TlvParser;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.StringData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CardAdminCommands extends SecurityDomainApi2 {

    /**
     * Fills aids with the applet AIDs first and then the load-file AIDs, so aids needs at least
     * oapps.length + fileImages.length slots. The flags then null out entries in aids, oapps,
     * fileImages and onCardAIDs, so callers see their arrays changed. Example with oappGiven only:
     * applets A and B, load file F, on-card A and X. B and F are dropped as not on card, X is
     * dropped as unmatched, and the result comes from onCardAIDs, giving just the hex of A.
     */
    public String[] selectAidHexes(Object[] oapps, LoadFile[] fileImages, byte[][] aids, byte[][] onCardAIDs, int mode, CardManager cm, boolean details, boolean noOapp, boolean noLoadFiles, boolean noIsd, boolean isdGiven, boolean oappGiven, boolean fileImageGiven) {
        for(int i=0; i< oapps.length; ++i) {
            aids[i] = ((OPApplet)oapps[i]).getAID();
        }
        for(int i=0; i< fileImages.length; ++i) {
            aids[i+oapps.length] = fileImages[i].getAID();
        }
        // This first pass compares each listed AID with every on-card AID. Null entries on either
        // side never match.
        if( isdGiven || oappGiven) {
            for(int i=0; i< aids.length; ++i) {
                boolean git = false;
                for(int j=onCardAIDs.length-1; j>=0; --j) {
                    if(onCardAIDs[j] != null && aids[i] != null && JCUtil.cmp(onCardAIDs[j], aids[i]) == 0 ) {
                        git = true;
                        break;
                    }
                }
                // A match on the card removes the entry when isdGiven is set. No match removes it
                // when oappGiven is set. The applet or load file at the same position is cleared
                // along with it.
                if(git && isdGiven || !git && oappGiven) {
                    aids[i] = null;
                    // Index i maps back to its source array: below oapps.length it is an applet,
                    // otherwise, when within fileImages, it is load file i - oapps.length.
                    if(i < oapps.length) {
                        oapps[i] = null;
                    } else if(i - oapps.length < fileImages.length) {
                        fileImages[i - oapps.length] = null;
                    }
                }
            }
        }
        // This second pass runs over the on-card list from the end and looks for each on-card AID
        // among the entries still left in aids, so entries removed by the first pass can no longer
        // match.
        if( fileImageGiven || oappGiven) {
            for(int i=onCardAIDs.length-1; i>=0; --i) {
                boolean git = false;
                for(int j=0; j < aids.length; ++j) {
                    if(onCardAIDs[i] != null && aids[j] != null && JCUtil.cmp(onCardAIDs[i], aids[j]) == 0 ) {
                        git = true;
                        // fileImageGiven lists all but the given AIDs
                        if(fileImageGiven && j < oapps.length) oapps[j] = null;
                        else if(fileImageGiven) fileImages[j - oapps.length] = null;
                        break;
                    }
                }
                // With oappGiven, only on-card AIDs that match a listed entry survive. With
                // fileImageGiven, matched ones are removed instead, which leaves the on-card AIDs
                // that were not named.
                if(!git && oappGiven || git && fileImageGiven) {
                    onCardAIDs[i] = null;
                }
            }
        }
        // Without isdGiven, either of the other two flags makes the filtered on-card list the
        // result, and the filtered aids array is dropped.
        if(!isdGiven && (oappGiven || fileImageGiven)) {
            aids = onCardAIDs;
        }
        // The non-null entries are counted first so the result array has exactly that size. Hex
        // strings keep the order of the chosen array.
        int count = 0;
        for(int i=0; i < aids.length; ++i) {
            if(aids[i] != null) ++count;
        }
        String[] aidHexes = new String[count];
        count = 0;
        for(int i=0; i < aids.length; ++i) {
            if(aids[i] != null) {
                aidHexes[count++] = JCInfo.toHex(aids[i]);
            }
        }
        return aidHexes;
    }

    /**
     * Pads with spaces up to len characters. A string that is already len or longer comes back
     * unchanged, not cut. Example: padRight("ab", 5) gives "ab" followed by three spaces.
     */
    static String padRight(String str, int len) {
        StringBuffer strb = new StringBuffer(64);
        strb.append(str);
        for(int i = str.length(); i < len; ++i) {
            strb.append(' ');
        }
        return strb.toString();
    }

    /**
     * These are shared static argument descriptors. updateStatus does not use them;
     * resetUnblockPin passes them to changeUnblockPIN.
     */
    static StringData patternData = new StringData("pattern", null, null);
    static ArgList responseArgs = new ArgList(null,
        "Description of expected responses. Each argument is\npattern decribing response as sequence of hexdigits\nwith embedded wild cards (*,?,[..]). A leading ! char\nmeans NOT. Arguments '&' and '|' are interpreted as\nthe respective logical operators. The response is ok\nif it matches the pattern and the logical expression.",
        patternData, 0, Integer.MAX_VALUE, false);

    /**
     * Returns the segment that was actually updated, so the caller can tell whether the fallback
     * was used. JCException needs no throws clause here, so it is unchecked.
     */
    public int updateStatus(CardManager cardManager, int bootstrapSegNo) {
        try {
            cardManager.update(bootstrapSegNo);
            return bootstrapSegNo;
        } catch(JCException ex) {
            // Only these two error codes trigger one retry with segment 3. If that retry throws
            // too, its exception propagates as it is.
            if(ex.errorCode == 0x6A81 || ex.errorCode == 0x6A86) {
                // retry with segment 3
                cardManager.update(3);
                return 3;
            }
            // Any other failure is rethrown unchanged, and the retry is not tried.
            throw ex;
        }
    }

    public void changeUnblockPin(CardManager cardManager, int status, byte[] adminPin, StringData pattern, ArgList responses) {
        cardManager.changeUnblockPIN(status, adminPin, pattern, responses);
    }
    public void resetUnblockPin(CardManager cardManager) {
        // Status 0 with no PIN is the reset form of the same card call.
        cardManager.changeUnblockPIN(0, null, patternData, responseArgs);
    }
    /**
     * Asks the card for the data object addressed by tag bytes 9F 7F and returns the bytes
     * CardManager gives back.
     */
    public byte[] getCplcData(CardManager cardManager) {
        return cardManager.getData(0x9f, 0x7f);
    }

    /**
     * Reads two bytes at bufOffs as four 4-bit digits: one year digit, then a three-digit day of
     * the year. It returns " (day.month.year)", or an empty string when the day number is outside
     * 1..366. The decade is taken from the current clock year.
     */
    static String formatJulianDate(byte[] buffer, int bufOffs) {
        final GregorianCalendar cal = new GregorianCalendar();
        final int yy = cal.get(Calendar.YEAR);
        final int decade = yy - yy%10;
        // The shift runs before the mask, so this is (b >>> 4) & 0xf. The mask also removes the
        // sign bits that widening a negative byte brings in.
        final int tenth = buffer[bufOffs] >>> 4 & 0xf;
        // Example: bytes 0x71 0x23 give a year digit of 7 and day 1*100 + 2*10 + 3 = 123. Digits
        // above 9 are not rejected, so nibble 0xA adds 10 to its place and only the range check
        // below limits the result.
        final int day = (buffer[bufOffs] & 0xf) * 100 + (buffer[bufOffs+1] >>> 4 & 0xf) * 10 + (buffer[bufOffs+1] & 0xf);
        // A day outside 1..366 returns "" before the calendar is touched, and callers append the
        // result directly.
        if(day <1 || day > 366) return "";
        cal.set(Calendar.DAY_OF_YEAR, day);
        // If decade plus the digit lies after the current year, the year prints as 2000 + digit.
        // Otherwise it prints as "20", then 'X', then the digit. Neither form uses the decade that
        // the calendar itself is set to.
        String lastYear = decade + tenth > yy ? Integer.toString(2000+tenth) : Integer.toString(20)+'X'+Integer.toString(tenth);
        // The calendar is set to day number day of the year decade + digit. The day and month
        // printed are read back from it, so leap years shift dates after February by one.
        cal.set(Calendar.YEAR, decade + tenth);
        return " ("+cal.get(Calendar.DAY_OF_MONTH)+'.'+(cal.get(Calendar.MONTH)+1)+'.'+lastYear+')';
    }

    public void setAid(CardManager cardManager, byte[] aid) {
        cardManager.setAID(aid, true);
    }
    public void storeAid(CardManager cardManager, byte[] transactionId, int id) {
        cardManager.storeAID(transactionId, 0, id, true);
    }
    /**
     * The lock form sends status byte 0x80 and no AID.
     */
    public void setStatusLocked(CardManager cardManager, int ei) {
        cardManager.setStatus((byte)0x80, ei, null);
    }
    public void setStatusSelectable(CardManager cardManager, int ei, byte[] aid) {
        cardManager.setStatus((byte)0x40, ei, aid);
    }
    /**
     * With option false this sends 0x40, the same byte as setStatusSelectable. With option true it
     * sends 0x60, which adds bit 0x20.
     */
    public void setStatusByFlag(CardManager cardManager, boolean option, int ei, byte[] aid) {
        if(!option) {
            cardManager.setStatus((byte)0x40, ei, aid);
        } else {
            cardManager.setStatus((byte)0x60, ei, aid);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// Card Holder Verification Data Updater
    ////////////////////////////////////////////////////////////////////////////

    public void updateCvm(CardManager cardManager, int type, String value, boolean use, String limit) {
        // Encodes value according to type and sends it with cvmUpdate. A null or empty value sends
        // a null buffer with length 0, whatever the type.
        byte[] valu = null;
        int valuLen = 0;
        if(value != null && value.length() > 0) {
            if(type == 2){
                // Type 2 sends the characters as bytes in the platform default charset, one byte
                // per character for ASCII input.
                valu = value.getBytes();
                valuLen = valu.length;
            } else if(type == 1){
                // Type 1 treats value as hex digits and sends the decoded bytes, so the length is
                // in bytes, not in characters.
                valu = CardHelper.hexToBytes(value, 0, value.length());
                valuLen = valu.length;
            } else {
                // Any other type packs the low nibble of each character two to a byte, high nibble
                // first. Example: "1234" becomes {0x12, 0x34} with length 4, and "123" becomes
                // {0x12, 0x30} with length 3. The shifted high half is cut off by the byte cast.
                byte[] src = value.getBytes();
                valu = new byte[(src.length + (src.length & 0x1))/2];
                for(int i=0; i<src.length; ++i) {
                    if((i&0x1) == 0) {
                        valu[i/2] = (byte)(src[i] << 4);
                    } else {
                        valu[(i & 0xfe) / 2] |= src[i] & 0xf;
                    }
                }
                // packed value: the length passed on is the number of digits
                valuLen = src.length;
            }
        }
        // limit is parsed only when use is true, and then a null or non-numeric limit throws
        // NumberFormatException before anything is sent. When use is false, -1 is sent.
        cardManager.cvmUpdate(valu, 0, valuLen, type, use ? Integer.parseInt(limit) : -1);
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// CVM Block/Unblock
    ////////////////////////////////////////////////////////////////////////////

    public void blockUnblockCvm(CardManager cardManager, int value) {
        cardManager.cvmBlockUnblock(value);
    }


 ////////////////////////////////////////////////////////////////////////////
    ///// Card Recognition Service
    ////////////////////////////////////////////////////////////////////////////

    public void setCrsStatus(CardManager cardManager, int maxDataLen, byte[][] aids, boolean forState, boolean forPriority, boolean forCiType, String state, String priority, String ciType, byte[] ci) {
        // Exactly one of forState, forPriority and forCiType selects the message number msg and
        // the properties byte props. If none is set, msg 0, props 0 and null data are sent. After
        // sending, the status word picks the report: conflict and failure AID lists for 6330 and
        // 6320, and fixed errors for 6985, 6A80 and 6A86.
        int msg = 0;
        int props = 0;
        byte[] data = null;
        if(forState) {
            // Combined options are rejected before any value is checked. The priority branch
            // repeats the same check against forCiType.
            if( forPriority || forCiType ) throw new JCException(-3, null, "Only one option is allowed");
            if(state == null || state.isEmpty()) {
                throw new IllegalArgumentException("Value missing for: " + state);
            } else if(state.equalsIgnoreCase("activated")) {
                msg = 1;
                props = 1;
            } else if(state.equalsIgnoreCase("deactivated")) {
                msg = 1;
                props = 0;
            } else if(state.equalsIgnoreCase("nonactivatable")) {
                msg = 1;
                props = 0x80;
            } else if(state.equalsIgnoreCase("groupactivated")) {
                msg = 1;
                props = 0x87;
            } else if(state.equalsIgnoreCase("groupdeactivated")) {
                msg = 1;
                props = 0x85;
            } else if(state.equalsIgnoreCase("individualactivated")) {
                msg = 1;
                props = 0x8B;
            } else if(state.equalsIgnoreCase("individualdeactivated")) {
                msg = 1;
                props = 0x89;
            } else {
                throw new JCException(-3, null, "Invalid state");
            }
            // Each AID is written as 4F, its length, then its bytes, back to back. Two AIDs of 5
            // and 7 bytes need 7 + 9 = 16 bytes. maxDataLen must cover the total or arraycopy
            // throws. Unused trailing bytes stay zero, and all maxDataLen bytes are passed to
            // setCRSStatus.
            data = new byte[maxDataLen];
            int idx = 0;
            for(int i = 0; i < aids.length; ++i) {
                byte[] aid = aids[i];
                data[idx] = (byte)0x4F;
                data[idx + 1] = (byte)aid.length;
                System.arraycopy(aid, 0, data, idx + 2, aid.length);
                idx += aid.length + 2;
            }
        } else if(forPriority) {
            if( forCiType ) throw new JCException(-3, null, "Only one option is allowed");
            if(priority == null || priority.isEmpty()) {
                throw new IllegalArgumentException("Value missing for: " + priority);
            } else if(priority.equalsIgnoreCase("high")) {
                msg = 2;
                props = 1;
            } else if(priority.equalsIgnoreCase("low")) {
                msg = 2;
                props = 0x81;
            } else if(priority.equalsIgnoreCase("volatile")) {
                msg = 2;
                props = 2;
            } else if(priority.equalsIgnoreCase("resetvolatile")) {
                msg = 2;
                props = 0x82;
            } else {
                throw new JCException(-3, null, "Invalid priority value");
            }
            data = new byte[maxDataLen];
            int idx = 0;
            for(int i = 0; i < aids.length; ++i) {
                byte[] aid = aids[i];
                data[idx] = (byte)0x4F;
                data[idx + 1] = (byte)aid.length;
                System.arraycopy(aid, 0, data, idx + 2, aid.length);
                idx += aid.length + 2;
            }
        } else if(forCiType) {
            if( ciType == null || ciType.isEmpty() ) {
                throw new IllegalArgumentException("Value Missing for: " + ciType);
            }
            // An identifier longer than one byte only prints an error and returns, so nothing is
            // sent. A null ci throws NullPointerException here.
            if(ci.length > 1) {
                JCShell.error("Communication Interface Identifier shall not be more than 1 byte length.");
                return;
            }
            if(ciType.equalsIgnoreCase("ON")){
                msg = 4;
                props = 0x80;
            } else if(ciType.equalsIgnoreCase("OFF")) {
                msg = 4;
                props = 0;
            } else {
                throw new JCException(-3, null, "Invalid value for Communication access interface");
            }
            // The communication interface value is wrapped as tag 80, a length byte and the
            // identifier, and the AID list is not used in this branch.
            data = new byte[ci.length+2];
            data[0] = (byte)0x80;
            data[1] = (byte)ci.length;
            System.arraycopy(ci, 0, data, 2, ci.length);
        }
        // The reply includes the trailing two-byte status word that JCUtil.getStatus reads.
        byte[] response = cardManager.setCRSStatus((byte)msg, props, data);

        int sw = JCUtil.getStatus(response);
        byte[] errAid = null;
        List<byte[]> listActivationConflict = new ArrayList<byte[]>();
        List<byte[]> listFailed = new ArrayList<byte[]>();
        // A body beyond the status word is parsed before the switch, so the 6330 and 6320 branches
        // can list the AIDs it names. With only a status word both lists stay empty and errAid
        // stays null.
        if(response.length > 0x02){
            // parseCrsAids returns the AID of the application the status applies to.
            errAid = parseCrsAids(response, errAid, listActivationConflict, listFailed);
        }
        // 9000 and any status word not listed print nothing, and no exception is raised for them.
        switch (sw) {

        case 0x6330:
            JCShell.println("Operation failed due to Activation Conflict(s)" + (errAid == null ? "" : " for AID " + CardHelper.bytesToHex(errAid)));
            JCShell.println("Below are AID(s) with Activation Conflicts :");
            for (int i = 0; i < listActivationConflict.size(); i++) {
                byte[] currentAid = (byte[]) listActivationConflict.get(i);
                JCShell.println(
                  "\tAID " + (i + 1) + " : " + CardHelper.bytesToHex(currentAid));
            }
            break;

        case 0x6320:
            JCShell.println("Operation failed for some Application(s)." + (errAid == null ? "" : " AID " + CardHelper.bytesToHex(errAid)));
            JCShell.println("Below are AID(s) with operation failure :");
            for (int i = 0; i < listFailed.size(); i++) {
                byte[] currentAid = (byte[]) listFailed.get(i);
                JCShell.println(
                  "\tAID " + (i + 1) + " : " + CardHelper.bytesToHex(currentAid));
            }
            break;
        case 0x9000:
            break;

        case 0x6985:
            JCShell.error("Activation Conflict detected.");
            break;

        case 0x6A80:
            JCShell.error("Wrong data in data field");
            break;

        case 0x6A86:
            JCShell.error("Incorrect P1,P2 parameters");
            break;

        default:
        }
    }

    /**
     * Parses a reply of the form 61 L, then repeated groups of an optional 4F AID followed by
     * either an A0 template (activation conflicts) or an A1 template (failures). Each template
     * holds 4F entries. Lengths are single bytes. Example: 61 0C 4F 05 a1..a5 A0 07 4F 05 b1..b5
     * 63 30 returns AID a and puts b in the conflict list.
     */
    private byte[] parseCrsAids(byte[] response, byte[] errAid, List<byte[]> listActivationConflict, List<byte[]> listFailed) {

        int subLen = 0;
        // 0x61 and 0x4f fit in Java's signed byte, so they compare without a cast. A0 and A1 need
        // (byte) casts to match negative byte values.
        if(response[0] != 0x61){
            throw new JCException(-4, null, "Reply from terminal is not valid. Wrong response tag received.");
        }

        // The outer length byte is only checked to be non-zero. The loop itself is bounded by the
        // array length minus the two status bytes, not by this length.
        if((response[1] & 0xFF) > 0x00){
            for(int i=2;i<response.length-2;){

                // a single AID (tag 4F) is the result; parsing goes on with the tag after it
                if(response[i] == 0x4f){
                    subLen = response[i+1] & 0xFF;
                    byte[] b = new byte[subLen];
                    System.arraycopy(response, i+2, b, 0, b.length);
                    errAid = b;
                    i = i+(response[i+1]&0xFF)+2;
                }

                // Each 4F entry inside A0 is added to the conflict list. Anything other than 4F
                // inside the template throws, and continue restarts the loop at the next group.
                if(response[i] == (byte)0xA0){
                    for(int k = i+2;k < i + 2+(response[i+1]&0xFF);){

                        if(response[k] != 0x4f){
                            throw new JCException(-4, null, "Reply from terminal is not valid");
                        }
                        else{
                            subLen = response[k+1] & 0xFF;
                            byte[] b1 = new byte[subLen];
                            System.arraycopy(response, k+2, b1, 0, b1.length);
                            listActivationConflict.add(b1);
                            k = k+(response[k+1]&0xFF)+2;
                        }
                    }
                    i = i+(response[i+1]&0xFF)+2;
                    continue;
                }

                // After the optional AID and outside an A0 group, only A1 is accepted. Any other
                // tag throws JCException -4.
                if(response[i] != (byte)0xA1){
                    throw new JCException(-4, null, "Reply from terminal is not valid");
                }
                for(int m = i+2;m < i + 2+(response[i+1]&0xFF);){
                    if(response[m] != 0x4f){
                        throw new JCException(-4, null, "Reply from terminal is not valid");
                    }
                    else{
                        subLen = response[m+1] & 0xFF;
                        byte[] b3 = new byte[subLen];
                        System.arraycopy(response, m+2, b3, 0, b3.length);
                        listFailed.add(b3);
                        m = m+(response[m+1]&0xFF)+2;
                    }
                }
                i = i+(response[i+1]&0xFF)+2;

            }

        }
        // Returns the last 4F AID found outside a template, or the errAid passed in if there was
        // none. The caller passes null.
        return errAid;
    }


    ////////////////////////////////////////////////////////////////////////////
    ///// Get Application Status
    ////////////////////////////////////////////////////////////////////////////


    public void getApplicationStatus(CardManager cardManager, byte[] aid, boolean option, boolean outDataLen, byte[] maxBufLen, byte[] tag) {
        // Builds the request as a 4F AID, then the raw maxBufLen bytes when option is set, then a
        // 5C tag list when outDataLen is set. The reply is printed through printTlvResponse. The
        // list of requested tag keys is kept only when outDataLen is set.
        List<String> tagKeys = null;
        byte[] data = null;
        if(aid != null) {

            // A one-byte AID of 00 is sent as 4F 00, an empty AID. The length byte is left at its
            // default zero.
            if(aid.length == 0x01 && aid[0] == 0x00){
                data = new byte[2];
                data[0] = 0x4F;
            }
            else{
                data = new byte[aid.length + 2];
                data[0] = 0x4F;
                data[1] = (byte)aid.length;
                System.arraycopy(aid, 0, data, 2, aid.length);
            }
        }

        // The maxBufLen bytes are appended as given, with no tag or length added here. When aid is
        // null, data is still null at this point.
        if(option){
            byte[] temp = new byte[data.length + maxBufLen.length];
            System.arraycopy(data, 0, temp, 0, data.length);
            System.arraycopy(maxBufLen, 0, temp, data.length, maxBufLen.length);
            data = temp;
        }

        // The tag list goes in a 5C object whose one-byte length is the size of tag.
        if(outDataLen){
            byte[] sTag = new byte[2 + tag.length];
            sTag[0] = 0x5C;
            sTag[1] = (byte) tag.length;
            System.arraycopy(tag, 0, sTag, 2, tag.length);

            byte[] temp = new byte[data.length+sTag.length];
            System.arraycopy(data, 0, temp, 0, data.length);
            System.arraycopy(sTag, 0, temp, data.length, sTag.length);
            data = temp;

            // Extract tags for list of responses.
            tagKeys = new ArrayList<String>();
            // Tags whose first byte is 9F, 5F or 7F take two bytes, and all others take one.
            // Example: {4F, 9F, 70} gives keys "4F" and "9F70". appendTlvFields looks these keys
            // up with literals like "9F70" and "8A", so the format must stay the same.
            for(int i=0;i<tag.length;){
                String tagToPrint = null;

                switch(tag[i]){

                case (byte)0x9F://two byte tag
                    tagToPrint = CardHelper.toHexDumpSeparated(tag, i, 2, false, "");
                    i = i + 2;
                    break;

                case (byte)0x5F:
                    tagToPrint = CardHelper.toHexDumpSeparated(tag, i, 2, false, "");
                    i = i + 2;
                    break;

                case (byte)0x7F:
                    tagToPrint = CardHelper.toHexDumpSeparated(tag, i, 2, false, "");
                    i = i + 2;
                    break;

                default:
                    tagToPrint = CardHelper.toHexDumpSeparated(tag, i, 1, false, "");
                    i = i + 1;
                    break;
                }
                tagKeys.add(tagToPrint);
            }
        }

        // A null reply prints an error and returns. It does not throw.
        byte[] response = cardManager.getCRSStatus(data);

        if(response == null)
        {
            JCShell.error("No response received from card");
            return;
        }

        printTlvResponse(response, tagKeys, outDataLen);
    }

    /**
     * Walks the top-level entries up to the final two status bytes. Every entry must carry tag 61.
     * Each valid entry is printed as one block, and the first invalid one throws JCException with
     * the whole reply attached.
     */
    public void printTlvResponse(byte[] response, List<String> tagKeys, boolean mTagList){

        TlvParser tlv = new TlvParser(response, true);

        while(tlv.getIndex() < (response.length-2)){

            byte[] tag = tlv.getNextTagByte();

            if(tag[0] != 0x61){
                throw new JCException(-4, response, "Malformed response");
            }

            StringBuilder sb = new StringBuilder();
            // The fields for one entry are built in a separate buffer, so nothing from a rejected
            // entry is printed. appendTlvFields may already have printed its own error line before
            // this throws.
            if(appendTlvFields(tlv.getNextTagValue(tag), sb, tagKeys, mTagList)) JCShell.println(sb.toString());
            else throw new JCException(-4, response, "Malformed response");
        }
    }

    /**
     * Formats the inner tags of one 61 entry into sb and returns false at the first problem,
     * usually after printing why. When mTagList is true, every known tag must appear in tagKeys.
     */
    private boolean appendTlvFields(byte[] nextTagValue, StringBuilder sb, List<String> tagKeys, boolean mTagList){
        // counts the mandatory tags 80, 81, 4F and 9F70
        int mandatoryCount = 0;
        TlvParser tlv = new TlvParser(nextTagValue);

        while(tlv.hasNextTag()){

            byte[] tagByte = tlv.getNextTagByte();

            switch (tagByte[0]) {

            case (byte)0x80:

                // This check is repeated for each known tag. With a tag list, a returned tag that
                // was not asked for fails the whole entry.
                if(mTagList && !tagKeys.contains("80")) {JCShell.error("ERROR : Tag not present in TagList = 80");return false;}

                int counterLength = tlv.getTagValueLength(tagByte);

                if(counterLength != 2) {JCShell.error("Wrong tag length for tag [80] : length = "+counterLength);return false;}

                sb.append("Application Update Counter (big endian): " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");
                mandatoryCount++;
                break;



            case (byte)0x81:

                if(mTagList && !tagKeys.contains("81")) {JCShell.error("ERROR : Tag not present in TagList = 81");return false;}

                int priorityLength = tlv.getTagValueLength(tagByte);

                if(priorityLength != 1) {JCShell.error("Wrong tag length for tag [81] : length = "+priorityLength);return false;}

                sb.append("Selection Priority : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");
                mandatoryCount++;
                break;



            case (byte)0x84:

                if(mTagList && !tagKeys.contains("84")) {JCShell.error("ERROR : Tag not present in TagList = 84"); return false;}

                int moduleLength = tlv.getTagValueLength(tagByte);

                // An AID length outside 5..16 fails silently here, with no error line, as it also
                // does for tag C4.
                if(moduleLength < 0x05 || moduleLength > 0x10) return false;

                sb.append("Executable Module AID : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");

                break;



            case (byte)0x87:

                if(mTagList && !tagKeys.contains("87")) {JCShell.error("ERROR : Tag not present in TagList = 87");return false;}

                int familyLength = tlv.getTagValueLength(tagByte);

                if(familyLength != 1) {JCShell.error("Wrong tag length for tag [87] : length = "+familyLength);return false;}

                sb.append("Application Family : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");
                break;



            case (byte)0x88:

                if(mTagList && !tagKeys.contains("88")) {JCShell.error("ERROR : Tag not present in TagList = 88");return false;}

                int displayLength = tlv.getTagValueLength(tagByte);

                if(displayLength != 1) {JCShell.error("Wrong tag length for tag [88] : length = "+displayLength);return false;}

                sb.append("Display Required Indicator : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");
                break;



            // Tags 8A, 8B, 8C, A6 and 6D are printed with no length check.
            case (byte)0x8A:

                if(mTagList && !tagKeys.contains("8A")) {JCShell.error("ERROR : Tag not present in TagList = 8A"); return false;}

                sb.append("Continuos Processing : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");

                break;



            case (byte)0x8B:

                if(mTagList && !tagKeys.contains("8B")) {JCShell.error("ERROR : Tag not present in TagList = 8B"); return false;}

                sb.append("Recognition Algorithm for Implicit Selection : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");

                break;



            case (byte)0x8C:

                if(mTagList && !tagKeys.contains("8C")) {JCShell.error("ERROR : Tag not present in TagList = 8C"); return false;}

                sb.append("Assigned Protocols for Inplicit Selection : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");

                break;



            case (byte)0xA6:

                if(mTagList && !tagKeys.contains("A6")) {JCShell.error("ERROR : Tag not present in TagList = A6"); return false;}

                sb.append("Application Discretionary Data : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");

                break;



            case (byte)0x4F:

                if(mTagList && !tagKeys.contains("4F")) {JCShell.error("ERROR : Tag not present in TagList = 4F");return false;}

                int length = tlv.getTagValueLength(tagByte);

                if(length < 0x05 || length > 0x10) {JCShell.error("ERROR: Invalid AID length : length = "+length);return false;}

                sb.append("Application AID : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");
                mandatoryCount++;
                break;



            case (byte)0xA3:

                if(mTagList && !tagKeys.contains("A3")){ JCShell.error("ERROR : Tag not present in TagList = A3");
                return false; }

                // An empty A3 group is rejected. Inside the group every subtag must be 4F with
                // 5..16 bytes, and the entries are numbered from 1. A4 and A5 follow the same
                // rule.
                int aLength = tlv.getTagValueLength(tagByte);
                /*Here we have handled case if only tag A3 is send by passing nothing*/
                if(aLength == 0){
                    JCShell.error("Wrong tag length for tag [A3] : length = "+aLength);
                    return false;
                }

                sb.append("Application Group : \n");
                int i = 1;
                byte[] b = tlv.getNextTagValue(tagByte);
                TlvParser tlvA = new TlvParser(b);

                while(tlvA.hasNextTag())
                {
                    byte[] tagA = tlvA.getNextTagByte();
                    int aidLength = tlvA.getTagValueLength(tagA);
                    if(tagA[0] != 0x4F || aidLength < 0x05 || aidLength > 0x10)
                    {
                        JCShell.error("ERROR : Invalid subtag in tag[A3] in response = "+CardHelper.bytesToHex(tagA));
                        return false;
                    }
                    sb.append("\tAID " + i++ + " : " + CardHelper.bytesToHex(tlvA.getNextTagValue(tagA)) + "\n");
                }
                break;



            case (byte)0xA4:

                if(mTagList && !tagKeys.contains("A4")){ JCShell.error("ERROR : Tag not present in TagList = A4");
                return false; }

                int bLength = tlv.getTagValueLength(tagByte);
                /*Here we have handled case if only tag A4 is send by passing nothing*/
                if(bLength == 0){
                    JCShell.error("Wrong tag length for tag [A4] : length = "+bLength);
                    return false;
                }

                sb.append("CREL Application AID List : \n");
                int j = 1;
                byte[] c = tlv.getNextTagValue(tagByte);
                TlvParser tlvB = new TlvParser(c);

                while(tlvB.hasNextTag())
                {
                    byte[] tagB = tlvB.getNextTagByte();
                    int b_length = tlvB.getTagValueLength(tagB);
                    if(tagB[0] != 0x4F || b_length < 0x05 || b_length > 0x10)
                    {
                        JCShell.error("ERROR : Invalid subtag in tag[A4] in response = "+CardHelper.bytesToHex(tagB));
                        return false;
                    }
                    sb.append("\tCREL AID " + j++ + " : " + CardHelper.bytesToHex(tlvB.getNextTagValue(tagB)) + "\n");
                }
                break;



            case (byte)0xA5:

                if(mTagList && !tagKeys.contains("A5")){ JCShell.error("ERROR : Tag not present in TagList = A5");
                return false; }

                int cLength = tlv.getTagValueLength(tagByte);
                /*Here we have handled case if only tag A5 is send by passing nothing*/
                if(cLength == 0){
                    JCShell.error("Wrong tag length for tag [A5] : length = "+cLength);
                    return false;
                }

                sb.append("Policy Restricted Applications : \n");
                int k = 1;
                byte[] d = tlv.getNextTagValue(tagByte);
                TlvParser tlvC = new TlvParser(d);

                while(tlvC.hasNextTag())
                {
                    byte[] tagC = tlvC.getNextTagByte();
                    int cLen = tlvC.getTagValueLength(tagC);
                    if(tagC[0] != 0x4F || cLen < 0x05 || cLen > 0x10)
                    {
                        JCShell.error("ERROR : Invalid subtag in tag[A5] in response = "+CardHelper.bytesToHex(tagC));
                        return false;
                    }
                    sb.append("\tAID " + k++ + " : " + CardHelper.bytesToHex(tlvC.getNextTagValue(tagC)) + "\n");
                }
                break;



            case (byte)0xC4:

                if(mTagList && !tagKeys.contains("C4")) {JCShell.error("ERROR : Tag not present in TagList = C4"); return false;}

                int cLoadLength = tlv.getTagValueLength(tagByte);

                if(cLoadLength < 0x05 || cLoadLength > 0x10) return false;

                sb.append("Application's Executable Load File AID : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");

                break;



            case (byte)0x6D:

                if(mTagList && !tagKeys.contains("6D")) {JCShell.error("ERROR : Tag not present in TagList = 6D"); return false;}

                sb.append("\tApplication Image Template : " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");

                break;



            case (byte)0xA2:

                if(mTagList && !tagKeys.contains("A2")) {JCShell.error("ERROR : Tag not present in TagList = A2"); return false;}

                int mLength = tlv.getTagValueLength(tagByte);

                byte[] e = tlv.getNextTagValue(tagByte);

                TlvParser tlv1 = new TlvParser(e);
                byte[] tagd = tlv1.getNextTagByte();
                int d_length = tlv1.getTagValueLength(tagd);
                // Only the first inner object of A2 is checked and printed. It must be a 4F AID of
                // 5..16 bytes, and an empty A2 fails.
                if(mLength == 0 || tagd[0] != 0x4F || d_length < 0x05 || d_length > 0x10) return false;

                sb.append("Application Group Head : " + CardHelper.bytesToHex(tlv1.getNextTagValue(tagd)) + "\n");

                break;



            // Under 9F, only 9F70 with exactly two value bytes is accepted and counted as
            // mandatory. Any other second byte, or another length, fails with a message saying
            // which.
            case (byte)0x9F:

                byte[] sTag = tlv.getNextTwoByteTag();
                int sLen = tlv.getTagValueLength(sTag);

                if(sTag[1] == 0x70 && sLen == 0x02){
                    if(mTagList && !tagKeys.contains("9F70")) {JCShell.error("ERROR : Tag not present in TagList = 9F70"); return false;}
                    sb.append("Application LifeCycle State : " + CardHelper.bytesToHex(tlv.getNextTagValue(sTag)) + "\n");
                    mandatoryCount++;
                }

                else{
                    if(sTag[1] != 0x70) JCShell.error("ERROR : Invalid tag in response = "+CardHelper.bytesToHex(sTag));
                    else JCShell.error("Wrong tag length for tag [9F70] : length = "+sLen);
                    return false;
                }

                break;



            // Under 5F, only 5F50 and 5F45 are accepted, and each is checked separately against
            // the tag list.
            case (byte)0x5F:

                byte[] sAidTag = tlv.getNextTwoByteTag();

                if(sAidTag[1] == 0x50){
                    if(mTagList && !tagKeys.contains("5F50")) {JCShell.error("ERROR : Tag not present in TagList = 5F50"); return false;}
                    sb.append("\tUniform Resource Locator : " + CardHelper.bytesToHex(tlv.getNextTagValue(sAidTag)) + "\n");
                }
                else if(sAidTag[1] == 0x45){
                    if(mTagList && !tagKeys.contains("5F45")) {JCShell.error("ERROR : Tag not present in TagList = 5F45"); return false;}
                    sb.append("\tDisplay Message : " + CardHelper.bytesToHex(tlv.getNextTagValue(sAidTag)) + "\n");
                }
                else{
                    JCShell.error("ERROR : Invalid tag in response = "+CardHelper.bytesToHex(sAidTag));
                    return false;
                }
                break;



            // Only 7F20 is accepted. Its nested 6D, 5F50 and 5F45 objects are printed and are not
            // checked against the tag list. Any other 5F subtag fails.
            case (byte)0x7F:

                byte[] fTag = tlv.getNextTwoByteTag();

                if(fTag[1] == 0x20){

                    if(mTagList && !tagKeys.contains("7F20")) {JCShell.error("ERROR : Tag not present in TagList = 7F20"); return false;}

                    sb.append("Display Control : \n");

                    byte[] f = tlv.getNextTagValue(fTag);
                    TlvParser tlvF = new TlvParser(f);

                    while(tlvF.hasNextTag()){
                        byte[] next = tlvF.getNextTagByte();
                        switch(next[0]){

                        case (byte)0x6D:
                            sb.append("\tApplication Image Template : " + CardHelper.bytesToHex(tlvF.getNextTagValue(next)) + "\n");
                            break;

                        case (byte)0x5F:
                            byte[] sTagM = tlvF.getNextTwoByteTag();

                            if(sTagM[1] == 0x50){
                                sb.append("\tUniform Resource Locator : " + CardHelper.bytesToHex(tlvF.getNextTagValue(sTagM)) + "\n");
                            }
                            else if(sTagM[1] == 0x45){
                                sb.append("\tDisplay Message : " + CardHelper.bytesToHex(tlvF.getNextTagValue(sTagM)) + "\n");
                            }
                            else{
                                JCShell.error("ERROR : Invalid subtag in tag[7F20] in response = "+CardHelper.bytesToHex(sTagM));
                                return false;
                            }
                            break;

                        }

                    }
                }
                else{
                    JCShell.error("ERROR : Invalid tag in response = "+CardHelper.bytesToHex(fTag));
                    return false;
                }
                break;

            // Tags not handled above are dumped as tag, length and data. They are not checked
            // against the tag list.
            default:
                sb.append("Tag    :: " + CardHelper.bytesToHex(tlv.getNextTagByte()));
                sb.append("\nLength :: " + tlv.getTagValueLength(tagByte));
                sb.append("\nData   :: " + CardHelper.bytesToHex(tlv.getNextTagValue(tagByte)) + "\n");
                break;

            }
        }

        // Without a tag list, tags 80, 81, 4F and 9F70 together must have been seen exactly four
        // times. The count is of occurrences, not of distinct tags.
        if(!mTagList && mandatoryCount != 4){
            JCShell.error("ERROR : Missing mandatory tag(s) in response");
            return false;
        }

        return true;
    }

}
