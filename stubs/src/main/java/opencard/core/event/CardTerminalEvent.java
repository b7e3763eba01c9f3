package opencard.core.event;

import opencard.core.terminal.CardTerminal;

/** Stands in for the OpenCard Framework's terminal event (opencard.core.event). */
public class CardTerminalEvent {
    private final CardTerminal terminal;

    public CardTerminalEvent(CardTerminal terminal) {
        this.terminal = terminal;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }
}
