package opencard.core.service;

import opencard.core.terminal.CardTerminal;

/** Stands in for the OpenCard Framework's card request (opencard.core.service): terminal and timeout. */
public class CardRequest {
    private final CardTerminal terminal;
    private int timeout;

    /**
     * Unlike OCF, ignores wait and service.
     */
    public CardRequest(int wait, CardTerminal terminal, Class service) {
        this.terminal = terminal;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    /** @param seconds how long to wait for a card */
    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public int getTimeout() {
        return timeout;
    }
}
