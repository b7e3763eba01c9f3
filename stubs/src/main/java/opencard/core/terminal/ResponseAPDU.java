package opencard.core.terminal;

/** Stands in for the OpenCard Framework's response APDU (opencard.core.terminal): data and status word. */
public class ResponseAPDU {
    /**
     * There is only getBytes, not OCF's sw() and data(). The status word is the last two bytes.
     */
    private final byte[] bytes;

    public ResponseAPDU(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
