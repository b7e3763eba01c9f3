package opencard.core.terminal;

import java.io.IOException;

import standin.CardLink;

/**
 * Stands in for the OpenCard Framework's card terminal (opencard.core.terminal): one slot holding
 * the stand-in card, reached through standin.CardLink.
 */
public class CardTerminal {
    private final CardLink link = new CardLink();

    public String getName() {
        return "Stand-in card " + link;
    }

    /**
     * The slot is ignored because there is only one, where OCF checks the slot asked for.
     */
    public boolean isCardPresent(int slot) throws CardTerminalException {
        connect();
        return (link.state() & 4) != 0;
    }

    /** Powers the card up and returns its identity, or null when no card answers. */
    public CardID reset(int timeoutMs) throws CardTerminalException {
        connect();
        try {
            byte[] atr = link.powerUp(timeoutMs, false);
            return atr == null ? null : new CardID(atr);
        } catch (IOException e) {
            throw new CardTerminalException(e.getMessage());
        }
    }

    public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
        connect();
        try {
            byte[] c = command.getBytes(), r = link.transmit(c, 0, c.length);
            return r == null ? null : new ResponseAPDU(r);
        } catch (IOException e) {
            throw new CardTerminalException(e.getMessage());
        }
    }

    public void close() {
        link.close();
    }

    private void connect() throws CardTerminalException {
        try {
            link.open();
        } catch (IOException e) {
            throw new CardTerminalException(getName() + ": " + e.getMessage());
        }
    }
}
