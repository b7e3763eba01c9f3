package opencard.core.event;

import java.util.Vector;

/**
 * Stands in for the OpenCard Framework's event source (opencard.core.event). The stand-in card
 * is never inserted or removed, so the listeners are kept but get no events.
 */
public class EventGenerator {
    private static final EventGenerator generator = new EventGenerator();
    private final Vector<CTListener> listeners = new Vector<CTListener>();

    public static EventGenerator getGenerator() {
        return generator;
    }

    public void addCTListener(CTListener listener) {
        listeners.add(listener);
    }
}
