package opencard.core.terminal;

/** Stands in for the OpenCard Framework's command APDU (opencard.core.terminal). */
public class CommandAPDU {
    private final byte[] bytes;

    public CommandAPDU(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
