package opencard.core.terminal;

/** Stands in for the OpenCard Framework's terminal error (opencard.core.terminal). */
public class CardTerminalException extends Exception {
    public CardTerminalException(String message) {
        super(message);
    }
}
