package com.ibm.jc.tools;

/**
 * Plain holder of fields with getters and setters; the array fields start at fixed sizes but
 * setters replace them with whatever array is passed, so lengths are not guaranteed.
 */
public class ScrInfo {

    private byte kind;

    private int length;

    private byte[] buffer = new byte[10];

    private byte tag;

    private byte[] status = new byte[2];

    private int count;

    private byte[] payload = new byte[32];

    private byte flags;

    private byte level;

    private byte code;

    private byte[] header = new byte[3];

    /**
     * @return the kind
     */
    public byte getKind() {
        return kind;
    }

    /**
     * @param kind the kind to set
     */
    public void setKind(byte kind) {
        this.kind = kind;
    }

    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @return the buffer
     */
    public byte[] getBuffer() {
        // Returns the stored array itself, so changes by the caller are seen by this object.
        return buffer;
    }

    /**
     * @param buffer the buffer to set
     */
    public void setBuffer(byte[] buffer) {
        // Stores the given reference as is; later changes to the caller's array show up here, and
        // null is accepted.
        this.buffer = buffer;
    }

    /**
     * @return the tag
     */
    public byte getTag() {
        return tag;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(byte tag) {
        this.tag = tag;
    }

    /**
     * @return the status
     */
    public byte[] getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(byte[] status) {
        this.status = status;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @return the payload
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @param payload the payload to set
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * @return the flags
     */
    public byte getFlags() {
        return flags;
    }

    /**
     * @param flags the flags to set
     */
    public void setFlags(byte flags) {
        this.flags = flags;
    }

    /**
     * @return the level
     */
    public byte getLevel() {
        return level;
    }

    /**
     * @param level the level to set
     */
    public void setLevel(byte level) {
        this.level = level;
    }

    /**
     * @return the code
     */
    public byte getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(byte code) {
        this.code = code;
    }

    /**
     * @return the header
     */
    public byte[] getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(byte[] header) {
        this.header = header;
    }

    /**
     * Named numeric constants; the suffix gives the decimal value of each hex literal, for example
     * VALUE_48 is 0x30.
     */
    public static final int VALUE_0 = 0x00;
    public static final int VALUE_11 = 0x0B;
    public static final int VALUE_12 = 0x0C;
    public static final int VALUE_48 = 0x30;
    public static final int VALUE_47 = 0x2F;
    public static final int VALUE_49 = 0x31;
    public static final int VALUE_50 = 0x32;
    public static final int VALUE_51 = 0x33;

    public static final int VALUE_13 = 0x0D;

}
