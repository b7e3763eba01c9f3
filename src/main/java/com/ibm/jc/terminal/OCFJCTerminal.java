/*
 * Adapts an OpenCard Framework reader to the JCTerminal interface. init starts OCF and resolves
 * the named reader, or the first registered one. It then builds a card request bound to that
 * reader and registers a listener that tracks card insertion and removal on it. send copies the
 * chosen slice of the APDU and passes it to transmit, which checks card presence, fetches a
 * pass-through card service when none is cached and records whether the exchange failed. getState
 * reports that flag together with the slot status.
 */
package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;

import java.util.Enumeration;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.util.PassThruCardService;

public class OCFJCTerminal extends JCTerminal {

    private SmartCard smartCard;
    private CardTerminal terminal;
    private CardRequest cardRequest;
    private PassThruCardService passThru;
    private String readerName = "OCF Terminal";
    /**
     * Set by transmit: true after an OCF exception or a null reply, false after a reply arrives;
     * getState reports it as bit 8.
     */
    private boolean lastCommandFailed = false;

    /**
     * Caches the pass-through service of the current SmartCard; smartCardRemoved clears the cache
     * so the next card gets its own service. Throws -6 while no SmartCard has been obtained, by
     * insertion event or waitForCard.
     */
    private void ensureService() throws JCException {
        if (passThru != null)
          return;
        else if (smartCard == null)
            throw new JCException(-6, null, "No Smart Card Inserted");
        else {
            try {
                passThru = (PassThruCardService) smartCard.getCardService(PassThruCardService.class, true);
            } catch (Exception e) {
                throw new JCException(-6, null, "OCF error: " + e.toString());
            }
        }
    }

    public void close() {
        shutdownOcf();
    }

    /**
     * Starts OCF if needed, sizes the array from the registry count and fills it in enumeration
     * order; with no readers the array is empty.
     */
    public static String[] getAvailableTerminals() throws JCException {
        try {
            if (!SmartCard.isStarted())
                SmartCard.start();
            CardTerminalRegistry ctr = CardTerminalRegistry.getRegistry();
            String[] listTerminal = new String[ctr.countCardTerminals()];
            int i = 0;
            for (Enumeration<?> e = ctr.getCardTerminals(); e.hasMoreElements();) {
                CardTerminal ct = (CardTerminal) e.nextElement();
                listTerminal[i++] = ct.getName();
            }
            return listTerminal;
        } catch (Exception e) {
            throw new JCException(-6, null, "OCF initialization error: " + e.toString());
        }
    }

    /**
     * Example: a card is present and the last exchange failed, so 4 | 8 = 12; an empty slot with
     * no failure gives 2. isCardPresent may throw JCException.
     */
    public int getState() {
        int state = 0;

        // 4: card present, 2: slot empty, 8: last command failed
        if (isCardPresent()) {
            state |= 4;
        } else {
            state |= 2;
        }

        if (lastCommandFailed) {
            state |= 8;
        }
        return state;
    }

    public JCTerminal init(Object args) throws JCException {
        String target = (String) args;
        // The superclass receives the argument as given, null included, before a default reader is
        // chosen.
        super.init(target);
        if (target == null)
            target = getAvailableTerminals()[0];

        open();
        try {
            terminal = CardTerminalRegistry.getRegistry().cardTerminalForName(target);
            readerName = terminal.getName();
            cardRequest = new CardRequest(1, terminal, null);
            // Cleared so a card from an earlier init is not used; only an insertion event or
            // waitForCard sets it again.
            smartCard = null;
            // The OCF event generator is shared by all readers, so each callback compares the
            // event's terminal with this one before acting.
            EventGenerator.getGenerator().addCTListener(new CTListener() {
                public void cardInserted(CardTerminalEvent ctEvent) {
                    if (ctEvent.getCardTerminal().equals(terminal)) {
                        smartCardInserted(ctEvent);
                    }
                }
                public void cardRemoved(CardTerminalEvent ctEvent) {
                    if (ctEvent.getCardTerminal().equals(terminal)) {
                        smartCardRemoved(ctEvent);
                    }
                }
            });
            return this;
        } catch (Exception e) {
            throw new JCException(-6, null, "Terminal target not found! " + e.toString());
        }
    }

    private boolean isCardPresent() throws JCException {
        try {
            // Only slot 0 of the reader is queried.
            return terminal.isCardPresent(0);
        } catch (Exception e) {
            throw new JCException(-6, null, "OCF error: " + e.toString());
        }
    }

    public void open() {
        try {
            if (!SmartCard.isStarted())
                SmartCard.start();
        } catch (Exception e) {
            throw new JCException(-6, null, "OCF could not initialise! " + e.toString());
        }
    }

    public byte[] send(int obase, byte[] apdu, int offset, int count) throws JCException {
        // Example: offset 2 and count 5 on a 6-byte array give 7 > 6 and are rejected; a count of
        // 0 is rejected too.
        if (offset < 0 || count <= 0 || offset + count > apdu.length)
            throw new JCException(-3, apdu, "Invalid parameters");

        byte[] temp = new byte[count];
        System.arraycopy(apdu, offset, temp, 0, count);
        return transmit(new CommandAPDU(temp)).getBytes();
    }

    private ResponseAPDU transmit(CommandAPDU command) throws JCException {
        // Presence is checked before the service lookup, so an empty slot reports "No Smart Card
        // in terminal!" rather than a service error; neither of these failures changes
        // lastCommandFailed.
        if (!isCardPresent()) {
            throw new JCException(-6, null, "No Smart Card in terminal!");
        }

        ensureService();
        ResponseAPDU reply = null;

        try {
            reply = passThru.sendCommandAPDU(command);
            lastCommandFailed = false;
        } catch (CardTerminalException e) {
            lastCommandFailed = true;
            throw new JCException(-6, null, "OCF error: " + e.toString());
        }

        if (reply == null) {
            lastCommandFailed = true;
            // A missing reply gets code -4, distinct from the -6 used for OCF exceptions.
            throw new JCException(-4, null, "Reply from terminal is null");
        }
        return reply;
    }

    private void shutdownOcf() throws JCException {
        try {
            // SmartCard.shutdown is static, so closing this terminal stops OCF for every reader in
            // the process.
            SmartCard.shutdown();
        } catch (Exception e) {
            throw new JCException(-6, null, "Error shutting OCF down: " + e.toString());
        }
    }

    protected void smartCardInserted(CardTerminalEvent ctEvent) {
        try {
            smartCard = SmartCard.getSmartCard(ctEvent, cardRequest);
        } catch (Exception e) {
            // Leaving the field null makes ensureService report that no card is inserted.
            smartCard = null;
        }
    }

    protected void smartCardRemoved(CardTerminalEvent ctEvent) {
        try {
            // The fields are cleared only after close returns; any exception, including one from a
            // null smartCard, is swallowed and leaves them unchanged.
            smartCard.close();
            passThru = null;
            smartCard = null;
        } catch (Exception e) {
        }
    }

    public String toString() {
        return readerName;
    }

    public byte[] waitForCard(int timeout) throws JCException {
        try {
            // The timeout is given in milliseconds and integer division turns it into whole
            // seconds: 2500 becomes 2 and 999 becomes 0.
            cardRequest.setTimeout(timeout / 1000);
            smartCard = SmartCard.waitForCard(cardRequest);
            if (smartCard == null) {
                return null;
            }
            return smartCard.getCardID().getATR();
        } catch (Exception e) {
            // Every failure is reported as null, the same result as a wait that finds no card.
            return null;
        }
    }

    public byte[] waitForCard(int timeout, boolean forceReset) {
        return waitForCard(timeout, forceReset, false);
    }

    public byte[] waitForCard(int timeout, boolean forceReset, boolean warmAtr) {
        // Only a plain wait is supported; asking for a reset or a warm ATR fails with -8.
        if (forceReset || warmAtr)
            throw new JCException(-8, null, "Power-On-Reset &/or warm ATR not supported");
        return waitForCard(timeout);
    }

    public byte[] send(int obase, byte[] apdu, int offset, int count, byte echoValue) {
        // This echo variant always fails with -8 on this terminal type.
        throw new JCException(-8, null, "Supported only for SCR readers!!!");
    }

    public byte[] sendWithoutLog(int obase, byte[] apdu, int offset, int count) {
        // Delegates to send, so it performs the same bounds check and exchange.
        return send(obase, apdu, offset, count);
    }
}
