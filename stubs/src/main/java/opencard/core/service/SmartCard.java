package opencard.core.service;

import opencard.core.event.CardTerminalEvent;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.opt.util.PassThruCardService;

/**
 * Stands in for the OpenCard Framework's smart card (opencard.core.service). start() registers
 * one terminal, the stand-in card's; shutdown() closes and forgets it.
 */
public class SmartCard {
    private static boolean started;
    private final CardTerminal terminal;
    private final CardID id;

    private SmartCard(CardTerminal terminal, CardID id) {
        this.terminal = terminal;
        this.id = id;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void start() {
        CardTerminalRegistry.getRegistry().add(new CardTerminal());
        started = true;
    }

    public static void shutdown() {
        CardTerminalRegistry.getRegistry().closeAll();
        started = false;
    }

    public static SmartCard getSmartCard(CardTerminalEvent event, CardRequest request) throws CardTerminalException {
        return waitFor(event.getCardTerminal(), request);
    }

    /** Returns the card in the request's terminal (or the first one), or null if none answers. */
    public static SmartCard waitForCard(CardRequest request) throws CardTerminalException {
        CardTerminal t = request.getCardTerminal();
        return waitFor(t != null ? t : (CardTerminal) CardTerminalRegistry.getRegistry().getCardTerminals().nextElement(), request);
    }

    private static SmartCard waitFor(CardTerminal terminal, CardRequest request) throws CardTerminalException {
        CardID id = terminal.reset(request.getTimeout() * 1000);
        return id == null ? null : new SmartCard(terminal, id);
    }

    /**
     * serviceClass and block are ignored in this stub, which always returns a PassThruCardService
     * for the terminal; OCF returns a service of the class asked for.
     */
    public Object getCardService(Class serviceClass, boolean block) {
        return new PassThruCardService(terminal);
    }

    public CardID getCardID() {
        return id;
    }

    /**
     * Does nothing in this stub, while OCF's close() releases the card.
     */
    public void close() {
    }
}
