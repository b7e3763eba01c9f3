package opencard.opt.util;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/** Stands in for the OpenCard Framework's pass-through service (opencard.opt.util): APDUs as they are. */
public class PassThruCardService {
    private final CardTerminal terminal;

    public PassThruCardService(CardTerminal terminal) {
        this.terminal = terminal;
    }

    public ResponseAPDU sendCommandAPDU(CommandAPDU command) throws CardTerminalException {
        return terminal.sendAPDU(command);
    }
}
