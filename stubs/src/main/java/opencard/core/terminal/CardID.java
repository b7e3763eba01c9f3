package opencard.core.terminal;

/** Stands in for the OpenCard Framework's card identity (opencard.core.terminal): the ATR. */
public class CardID {
    private final byte[] atr;

    public CardID(byte[] atr) {
        this.atr = atr;
    }

    public byte[] getATR() {
        return atr;
    }
}
