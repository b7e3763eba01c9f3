package com.nxp.id.javacard.wrapper.sccomm;

import standin.CardLink;

/**
 * Stands in for the SCComm driver's native reader listing (com.nxp.id.javacard.wrapper.sccomm).
 * The only reader here is the stand-in card, which serves every reader type.
 */
public class JNISCCommWrapper {
    public static class StructReader {
        public String readerName;
    }

    public StructReader[] JSCListReader(int type) {
        StructReader reader = new StructReader();
        reader.readerName = "Stand-in card " + new CardLink();
        return new StructReader[] { reader };
    }
}
