package opencard.core.event;

/** Stands in for the OpenCard Framework's card insertion listener (opencard.core.event). */
public interface CTListener {
    void cardInserted(CardTerminalEvent event);

    void cardRemoved(CardTerminalEvent event);
}
