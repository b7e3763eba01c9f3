package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Vector;

/** Stands in for the OpenCard Framework's terminal registry (opencard.core.terminal). */
public class CardTerminalRegistry {
    private static final CardTerminalRegistry registry = new CardTerminalRegistry();
    private final Vector<CardTerminal> terminals = new Vector<CardTerminal>();

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    public void add(CardTerminal terminal) {
        terminals.add(terminal);
    }

    public void closeAll() {
        for (CardTerminal t : terminals)
            t.close();
        terminals.clear();
    }

    public int countCardTerminals() {
        return terminals.size();
    }

    public Enumeration getCardTerminals() {
        return terminals.elements();
    }

    public CardTerminal cardTerminalForName(String name) {
        for (CardTerminal t : terminals)
            if (t.getName().equals(name))
                return t;
        return null;
    }
}
