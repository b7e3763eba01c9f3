/*
 * Asks the PC/SC subsystem, through javax.smartcardio, for the attached card readers. One method
 * returns the CardTerminal list and the other returns only the reader names.
 */
package com.ibm.jc.tools;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/*
 * Class containing utility methods for linux environment
 */
public class LinuxUtil {

    /*
     * Gets list of PCSC terminals
     */
    public static List getPCSCTerminals() throws CardException {
        try {
            // Any failure to get the factory or its list yields null instead of an exception, so
            // callers must check for null.
            TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);
            return factory.terminals().list();
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /*
     * Gets names of all the connected PCSC readers on the system. 
     */

    public static String[] getConnectedPCSCReaderNames() throws CardException {
        ArrayList readerList = new ArrayList();
        // Uses the default factory. A CardException from list() propagates, and when no readers
        // are attached the result is an empty array.
        TerminalFactory factory = TerminalFactory.getDefault();

        List<CardTerminal> terminals = factory.terminals().list();
        
        for (CardTerminal cardTerminal : terminals) {
            readerList.add(cardTerminal.getName());
        }
       
        String[] names = new String[readerList.size()];
        readerList.toArray(names);

        return names;
    }
}
