/*
 * Turns a terminal option string into a terminal object. Each getTerminal call reads the string
 * held by the StringData base. When the string names an SCComm reader it is first normalized: if
 * ':' follows SCComm and the first '|' comes right after a one-character reader type, every '|'
 * becomes ':'; for reader types 5 and 6 a leading non-numeric sub-field is also dropped. The
 * result is then split at its first '|' into a class name and a parameter string, which go to
 * JCTerminal.getInstance. DESCRIPTION is only help text; the parsing never reads it.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCTerminal;
import com.ibm.util.getopt.StringData;

/**
 * Terminal spec parameter class.
 * The string returned by getString is parsed into a class and a parameter sting.
 * getTerminal() returns the terminal specified by the string.
 */
public class JCTermSpec extends StringData
{
    /**
     * Help text for the terminal option. It covers the ':'-separated sub-parameters of the SCComm,
     * SCR, MP and Remote terminals. getTerminal checks none of these values against it. The only
     * formats the parsing below treats specially are SCComm strings, plus the split of any string
     * at its first '|'; all other fields pass through unchanged to JCTerminal.getInstance.
     */
    public static final String DESCRIPTION =
        "Specify either the name of a terminal or a name plus\n" +
        "some terminal parameter. The parameter must be separated by\n" +
        "a ':' character\n" +
        "If <term> is defined as 'SCComm', the following paramters\n" +
        "may be given:\n" +
        "1  for PCSC reader,\n" +
        "2  for TCL reader,\n" +
        "3  for OEM reader,\n" +
        "4  for the (Keil) simulation\n" +
        "   This reader may have the following sub-parameters\n" +
        "   /term SCComm:4:<simu-type>:<ip-addr>:<portNo>:<Debug>\n" +
        "   <simu-type>      =   0  TCL (old interface via MFGeneric.dll)\n" +
        "                        1  P60-CONTACT_TRANS    \n" +
        "                        2  P60-CONTACT_T1       \n" +
        "                        3  P60-CONTACTLESS_TRANS\n" +
        "                        4  P60-CONTACTLESS_L3   \n" +
        "                        5  P60-CONTACTLESS_TCL  \n" +
        "                        6  I2C\n" +
        "                        7  SPI\n" +
        "                        8  Remote\n" +
        "                        This parameter is required.\n" +
        "   <ip-addr> =          string containing either 'localhost',\n" +
        "                        an ip-address like '127.0.0.1' or the\n" +
        "                        computer name.\n" +
        "                        Default is 'localhost'\n" +
        "   <portNo> =           Number of the port to be used\n" +
        "                        Default is 8080\n" +
        "   <Debug> =            On   Means that all timeouts are set\n" +
        "                             to 'infinite' \n" +
        "                             This will cause the system not to\n" +
        "                             throw exceptions even if the \n" +
        "                             server doesn't respond in time.\n" +
        "                        Off  Use command timeouts\n" +
        "                        Default is 'Off'\n" +
        "   Example: \n" +
        "      SCComm:4:6:localhost:8080:off\n" +
        "5  for the I2C reader.\n" +
        "   This reader may have the following sub-parameters\n" +
        "   /term SCComm:5:<subType>:<I2C speed>:<I2C Addr (8bit)>\n" +
        "   <subType>  with the following possible values:\n" +
        "              0  USB Bird with external power supply\n" +
        "              1  USB Bird powering the target\n" +        
        "              2  Intel SMB (requires additional DLL)\n" +
        "              default is 1\n" +
        "   <I2C speed> from 1 to 255, defining the communication\n" +
        "              bit rate in kBit/sec\n" +
        "              default is 50kBit/sec\n" +
        "   <I2C Addr (8bit)> I2C slave address in hex/decimal-notation\n" +
        "              default is 0x90\n" +
        "   Example:\n" +
        "     SCComm:5:0:60:0x84    to select the I2C reader with external\n" +
        "     power, 60kBit/sec and I2C Slave address is 0x84\n" +
        "6  for the SPI reader.\n" +
        "   This reader may have the following sub-parameters\n" +
        "   /term SCComm:6:<SPI speed>\n" +
        "   <SPI speed> from 0 to 6, defining the communication\n" +
        "              bit rate\n" +
        "              0  500kBit/sec\n" +
        "              1  1MBit/sec\n" +
        "              2  2MBit/sec\n" +
        "              3  5MBit/sec\n" +
        "              4  8MBit/sec\n" +
        "              5  10MBit/sec\n" +
        "              6  12MBit/sec\n" +
        "              default is 500kBit/sec\n" +
        "   Example:\n" +
        "     SCComm:6:1    to select the SPI reader with 1MBit/sec\n\n" +
        "-----------------------------------------------------------------------------\n" +
        "SCR :: \n" +
        "If <term> is defined as 'SCR', the following paramters\n" +
        "may be given:\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|     interface     | DWP, SWP, SPI, SWP_SPI,   | Interface type to be used for    |\n" +
        "|                   | DWP_SPI or ISO7816        | communication                    |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|                   |                           | Value 0 selects T=0.             |\n" +
        "|     protocol      | 0, 1 or 2                 | Value 1 selects T=1              |\n" +
        "|                   |                           | Value 2 uses an AUTOMATIC        |\n" +
        "|                   |                           | detection.                       |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|                   |                           | f is a numeric float value to    |\n" +
        "|     frequency     | f                         | represent the frequency in MHz   |\n" +
        "|                   |                           | (e.g. 5.0 for 5 [MHz])           |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|                   |                           | Value 0 selects BUS.             |\n" +
        "|  activation-mode  | 0, 1 or 2                 | Value 1 selects ACT              |\n" +
        "|                   |                           | Value 2 selects HCI.             |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|power-cycle-enable | 0 or 1                    | Value 0 to disable.              |\n" +
        "|                   |                           | Value 1 to enable                |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|    target-gate    | 0 or 1                    | Value 0 to select card-emulation.|\n" +
        "|                   |                           | Value 1 to select wired-mode.    |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|                   |                           | wt is a integer value to set the |\n" +
        "|   waiting-time    | wt                        | waiting-time in [ms].            |\n" +
        "|                   |                           | Default value is 1000 [ms]       |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|    SWP voltage    | 1.8                       | value in V                       |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|   SWP frequency   | e.g. 0.5                  | value in MHz                     |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "|   SPI bit rate    | e.g. 1000                 | value in kbps                    |\n" +
        "+-------------------+---------------------------+----------------------------------+\n" +
        "\n" +
        "Usage ::\n" +
        " /terminal SCR:<interface>:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<frequency>:<SPI bit rate>\n" +
        "\n" +
        "ISO7816 ::\n" +
        "    Usage :: \n" +
        "    /terminal SCR:ISO7816:<protocol>:<waiting-time>:<voltage>:<frequency>:<SCR log Option>\n" +
        "        Example : \n" +
        "            SCR:ISO7816:2:180000:1.8:3.0\n" +
        "DWP ::\n" +
        "    Usage :: \n" +
        "    /terminal SCR:DWP:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<frequency>:<SCR log Option>\n" +
        "        Example : \n" +
        "            SCR:DWP:2:5.0:2:0:1:180000:1.8:0.5\n" +
        "SWP ::\n" +
        "    Usage :: \n" +
        "    /terminal SCR:SWP:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<frequency>:<SCR log Option>\n" +
        "        Example : \n" +
        "            SCR:SWP:2:5.0:2:0:1:180000:1.8:0.5\n" +
        "SPI ::\n" +
        "    Usage :: \n" +
        "    /terminal SCR:SPI:<protocol>:<SPI bit rate>:<voltage>:<frequency>:<SCR log Option>\n" +
        "        Example : \n" +
        "            SCR:SPI:2:1000.0:1.8:0.5\n" +
        "SWP_SPI ::\n" +
        "    Usage :: \n" +
        "    /terminal SCR:SWP_SPI:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<frequency>:<SPI bit rate>:<SCR log Option>\n" +
        "        Example : \n" +
        "            SCR:SWP_SPI:2:5.0:2:0:1:180000:1.8:0.5:1000.0\n" +
        "DWP_SPI ::\n" +
        "    Usage :: \n" +
        "    /terminal SCR:DWP_SPI:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>::<voltage>:<frequency>:<SPI bit rate>:<SCR log Option>\n" +
        "        Example : \n" +
        "            SCR:DWP_SPI:2:5.0:2:0:1:180000:1.8:0.5:1000.0\n" +
        "\n" +
        "\n" +
        "I2C ::\n" +
        "    Usage :: \n" +
        "    /terminal SCR:I2C:<protocol>:<frequency>:<bit rate>:<voltage>:<frequency>:<control byte>:<waiting-time>:<SCR log Option>:<IO mode Option>:<reset mode option>:<clock mode option>\n" +
        "        Example : \n" +
        "            SCR:I2C:0:100:3.0:1.0:0x20:1000:1:8:1:3\n" +
        " NOTE: <IO mode Option>, <reset mode option>, <clock mode option> are optional inputs. By default IO Mode = 8, reset mode = 1 and clock mode = 3 for raw I2C communication on SCR reader. \n" +
        "\n" +
        "SCI2C ::\n" +
        "    Usage :: \n" +
        "    /terminal SCR:SCI2C:<protocol>:<frequency>:<bit rate>:<voltage>:<frequency>:<power_cycle>:<waiting-time>:<SCR log Option>:<IO mode Option>:<reset mode option>:<clock mode option>\n" +
        "        Example : \n" +
        "            SCR:I2C:0:100:3.0:1.0:0:1000:1:8:1:3\n" +
        " NOTE: <IO mode Option>, <reset mode option>, <clock mode option> are optional inputs. By default IO Mode = 3, reset mode = 1 and clock mode = 3 for SC I2C communication on SCR reader. \n" +
        "\n" +
        "If <term> is defined as 'Micro Pross Reader', the following paramters\n" +
        "may be given:\n" +
        " 1. For MP300 readers: \n" +
        "      Usage :: \n" +
        "        /terminal MP300:<Connection Port>:<Serial Number>:<Resource ID>:<Coupler Number>:<Card Type>:<Tx Data Rate>:<Rx Data Rate>\n" +
        "       i.   <Connection Port> = USB (Default)\n" +
        "       ii.  <Serial Number>   = Serial number of Micro Pross Reader\n" +
        "       iii. <Resource ID>     = 122 \n" +
        "       iv.  <Coupler ID>      = 1 \n" +
        "       v.   <Card Type> \n" +
        "                   Card Type A             = 1 \n" +
        "                  Card Type B             = 2 \n" +
        "                  Card Type TYPE_MIFARE   = 3 \n" +
        "                  Card Type TYPE_VICINITY = 4 \n" +
        "                  Card Type TYPE_FELICA   = 5 \n" +
        "       vi.  <Tx Data Rate> : Transmission Data Rate \n" +
        "            +--------------------------------+--------------+\n" +
        "            |     Transmission Data Rate     | Value        |\n" +
        "            +-------+------------------------+--------------+\n" +
        "            |       TX_106KB                 |    106       |\n" +
        "            |       TX_212KB                 |    212       |\n" +
        "            |       TX_424KB                 |    424       |\n" +
        "            |       TX_848KB                 |    848       |\n" +
        "            |       TX_1695KB                |    1695      |\n" +
        "            |       TX_3390KB                |    3390      |\n" +
        "            |       TX_6780KB                |    6780      |\n" +
        "            +--------------------------------+--------------+\n" +
        "       vii. <Rx Data Rate> : Receving Data Rate \n" +
        "            +--------------------------------+--------------+\n" +
        "            |     Rece Data Rate     | Value        |\n" +
        "            +-------+------------------------+--------------+\n" +
        "            |       RX_106KB                 |    106       |\n" +
        "            |       RX_212KB                 |    212       |\n" +
        "            |       RX_424KB                 |    424       |\n" +
        "            |       RX_848KB                 |    848       |\n" +
        "            |       RX_1695KB                |    1695      |\n" +
        "            |       RX_3390KB                |    3390      |\n" +
        "            |       RX_6780KB                |    6780      |\n" +
        "            +--------------------------------+--------------+\n" +
        "                                                             \n" +
        "       NOTE:  For Card Type A and B supported Tx_Data Rate and RX Data Rate are 106KB/212KB/424KB/848KB.\n" +
        "        By Default Tx and Rx Data Rate are set to 106KB. \n" +
        "        Example: /term MP300:USB:9050:122:1:1 \n" +
        " \n" +
        " 2. For MP500 readers: \n" +
        "      Usage :: \n" +
        "        /terminal MP500:<Connection Port>:<Serial Number>:<Resource ID>:<Coupler Number>:<Card Type>:<Tx Data Rate>:<Rx Data Rate>\n" +
        "       i.   <Connection Port> = USB (Default)\n" +
        "       ii.  <Serial Number>   = Serial number of Micro Pross Reader\n" +
        "       iii. <Resource ID>     = 246 \n" +
        "       iv.  <Coupler ID>      = 0 \n" +
        "       v.   <Card Type> \n" +
        "                   Card Type A             = 1 \n" +
        "                  Card Type B             = 2 \n" +
        "                  Card Type TYPE_MIFARE   = 3 \n" +
        "                  Card Type TYPE_VICINITY = 4 \n" +
        "                  Card Type TYPE_FELICA   = 5 \n" +
        "       vi.  <Tx Data Rate> : Transmission Data Rate \n" +
        "            +--------------------------------+--------------+\n" +
        "            |     Transmission Data Rate     | Value        |\n" +
        "            +-------+------------------------+--------------+\n" +
        "            |       TX_106KB                 |    106       |\n" +
        "            |       TX_212KB                 |    212       |\n" +
        "            |       TX_424KB                 |    424       |\n" +
        "            |       TX_848KB                 |    848       |\n" +
        "            |       TX_1695KB                |    1695      |\n" +
        "            |       TX_3390KB                |    3390      |\n" +
        "            |       TX_6780KB                |    6780      |\n" +
        "            +--------------------------------+--------------+\n" +
        "       vii. <Rx Data Rate> : Receving Data Rate \n" +
        "            +--------------------------------+--------------+\n" +
        "            |     Rece Data Rate     | Value        |\n" +
        "            +-------+------------------------+--------------+\n" +
        "            |       RX_106KB                 |    106       |\n" +
        "            |       RX_212KB                 |    212       |\n" +
        "            |       RX_424KB                 |    424       |\n" +
        "            |       RX_848KB                 |    848       |\n" +
        "            |       RX_1695KB                |    1695      |\n" +
        "            |       RX_3390KB                |    3390      |\n" +
        "            |       RX_6780KB                |    6780      |\n" +
        "            +--------------------------------+--------------+\n" +
        "                                                             \n" +
        "       NOTE:  For Card Type A and B supported Tx_Data Rate and RX Data Rate are 106KB/212KB/424KB/848KB.\n" +
        "        By Default Tx and Rx Data Rate are set to 106KB. \n" +
        "        Example: /term MP500:USB:9050:246:0:1 \n" +
        " \n" +
        " 3. For MP65 reader: \n" +
        "      Usage :: \n" +
        "        /terminal MP65:<Protocol>:<Voltage>:<Frequency>:<Connection Port>:<Serial Number>\n" +
        "       i.   <Protocol>        = SWP         (Default)\n" +
        "       ii.  <Voltage>         = 1800mV      (Default)\n" +
        "       iii. <Frequency>       = 5000000MHz  (Default)\n" +
        "       iv.  <Connection Port> = USB         (Default)\n" +
        "       v.   <Serial Number>   = Serial number of Micro Pross Reader\n" +
        "       NOTE: Protocol supported for MP65 reader are : SWP and ISO7816 \n" +
        "       Example: /term MP65:SWP:3.0:5000000:USB:MCQ.05.27.18 \n" +
        " \n" +
        "\n" +
        "Remote :: \n" +
        "If <term> is defined as 'Remote', the following parameters\n" +
        "can be given:\n" +
        "a. PC Simulator\n" +
        "Usage ::\n" +
        "          /term Remote|[<protocol>]:<address>:<portC>:[<portCL>]\n" +
        "           <protocol>: Type of protocol supported by Remote Terminal:\n" +
        "                       +---------------+-----------------------------------------------------+\n" +
        "                       |     VALUE     |        DESCRIPTION                                  |\n" +
        "                       +---------------+-----------------------------------------------------+\n" +
        "                       |    T0         |  T=0 byte oriented transmission protocol            |\n" +
        "                       |    T0_TPDU    |  T=0 protocol , dislays only SW1SW2,                |\n" +
        "                       |               |  does not send GET RESPONSE command automatically   |\n" +
        "                       |    T1         |  T=1 block oriented transmission protocol           |\n" +
        "                       |    SWPDWP     |  SWP/DWP protocol                                   |\n" +
        "                       +---------------+-----------------------------------------------------+\n" +
        "           <address>:  string containing either 'localhost',an ip-address like '127.0.0.1' or the\n" +
        "                       computer name.\n" +
        "           <portC>  :  Number of the port to be used for contact based interface\n" +
        "                       Default is 8050\n" +
        "           <portCL> :  Number of the port to be used for contactless based interface\n" +
        "NOTE :: SWPDWP protocol would be supported in future. Current behavior would be same as like T=1 protocol.\n" +
        "EXAMPLE :: /term Remote|T0:localhost:8050\n" +
        "           /term Remote|T0_TPDU:localhost:8050\n" +
        "           /term Remote|T1\n" +
        "b. PCSC Reader over TCP interface\n" +
        "Usage ::\n" +
        "          /term Remote|[<protocol>]:<PCSC[|reader name]>:[port]:[log option]\n" +
        "           <protocol>          : Type of protocol supported by Remote Terminal:\n" +
        "                                 +---------------+-----------------------------------------------------+\n" +
        "                                 |     VALUE     |        DESCRIPTION                                  |\n" +
        "                                 +---------------+-----------------------------------------------------+\n" +
        "                                 |    T0         |  T=0 byte oriented transmission protocol            |\n" +
        "                                 |    T1         |  T=1 block oriented transmission protocol           |\n" +
        "                                 +---------------+-----------------------------------------------------+\n" +
        "           <PCSC[|reader name]>: string starting with 'PCSC' followed by '|' and reader name\n" +
        "                                 reader name is optional, if reader name not provided, \n" +
        "                                 JCShell checks for all connected PCSC readers for card present.\n" +
        "                                 if card is not present on any reader, throws error.\n" +
        "           <port>              : Number of the port to be used for TCP interface\n" +
        "                                 Default is 8060\n" +
        "           <log option>        : 1 to enable logging for TCP interface, disabled otherwise\n" +
        "EXAMPLE :: /term Remote|T0:\"PCSC|OMNIKEY CardMan 5x21 0\":8070\n" +
        "           /term Remote|\"PCSC|OMNIKEY CardMan 5x21 0\":8060\n" +
        "           /term Remote|PCSC\n";
    
    /**
     * Creates the option from its name, default value and description. Nothing is parsed or
     * validated here, because getTerminal parses the current string again on every call.
     */
    public JCTermSpec(String name, String val, String des) 
    {
        // The three arguments go unchanged to StringData, which holds the string that getString
        // later returns.
        super(name, val, des);
    }
    
    /**
     * Builds a terminal from the option's current string. Each call reads getString afresh and
     * calls JCTerminal.getInstance again, so the result follows whatever value the option holds at
     * that moment. The class name passed on is the normalized string up to its first '|'. The
     * parameter is the text after that '|', or null when no '|' remains.
     */
    public JCTerminal getTerminal()
    {
        // param stays null unless a '|' is still present after the SCComm normalization. For
        // example, 'SCComm:6:1' reaches getInstance whole as the class name, with a null
        // parameter.
        String  classname = getString(),
                param = null; 
                
        // modifications for SC readers  
        if(classname.startsWith("SCComm") && (classname.indexOf(":") == 6) && (classname.indexOf("|") == 8))
        {
            // Example: 'SCComm:5|0:60' has ':' at index 6 and '|' at index 8, so it becomes
            // 'SCComm:5:0:60'. Every '|' is replaced, not just the first, so the later split finds
            // none. A two-digit type such as 'SCComm:12|x' puts '|' at index 9 and is left
            // unchanged.
            classname = classname.replace('|', ':');
        }    
        // Holds the part of an SCComm string after the reader type and its separator, or the
        // marker 'NotSpecified' when the string is too short to have such a part.
        String change = "";
        // Holds what follows the literal 'SCComm', starting with its separator. For
        // 'SCComm:5:USB:0:60' this is ':5:USB:0:60'.
        String tmp = "";
        // This check runs whether or not the '|' replacement above took place. It therefore also
        // sees forms such as 'SCComm|5|0', which keep their bars because their index 6 is not ':'.
        if(classname.startsWith("SCComm"))
        {
            // Because classname starts with 'SCComm', scIndex is always 0 here. tmp is then
            // everything after those six characters.
            int scIndex = classname.indexOf("SCComm");
            // For a bare 'SCComm', tmp is empty, so the separator check below fails and the string
            // goes straight to the split.
            tmp = classname.substring(scIndex+6);
            // Only a ':' or '|' directly after 'SCComm' starts the sub-field handling. A name such
            // as 'SCCommX' passes through untouched to the split below.
            if( tmp.startsWith("|") || tmp.startsWith(":"))
            {
                // Reading from index 3 assumes a one-character reader type between two separators.
                // Anything shorter than that throws here.
                try
                {
                    // substring(3) skips the separator, the reader type and the next separator.
                    // For example, ':5:USB:0:60' yields 'USB:0:60' and '|5|0' yields '0'.
                    change = tmp.substring(3);
                }   
                catch (IndexOutOfBoundsException e)
                {
                    // Strings with fewer than three characters after 'SCComm', such as ':5', have
                    // no sub-fields. The marker makes the next check skip the rewrite entirely.
                    change = "NotSpecified";
                }
                // The comparison ignores case, so a sub-field whose text equals 'notspecified' in
                // any letter case is also left in place.
                if(!change.equalsIgnoreCase("NotSpecified"))
                {
                    // tmp.charAt(1) is the reader type, because tmp starts with its separator.
                    // Only types 5 and 6 (I2C and SPI in DESCRIPTION) can lose their first
                    // sub-field, and only when that field does not start with a digit. Numeric
                    // fields, such as the I2C sub-type in 'SCComm:5:0:60' or the SPI speed in
                    // 'SCComm:6:1', are kept.
                    if((tmp.charAt(1) == '5' || tmp.charAt(1) == '6')&& !Character.isDigit(change.charAt(0)))
                    {
                      // The separator after the dropped field is looked for as ':' first. '|' is
                      // tried only when the remainder has no ':' anywhere. If it has neither, as
                      // in 'SCComm:5:USB', nothing is removed.
                      if(change.indexOf(':') != -1)
                      {
                         // For change 'USB:0:60' the first ':' is at index 3.
                         int index_colon = change.indexOf(':');
                         // The text up to that colon is the field to drop, here 'USB'.
                         String i2c_text = change.substring(0,index_colon);
                         // String.replace removes every occurrence of the field plus ':' across
                         // the whole classname, not just the first. 'SCComm:5:USB:0:60' becomes
                         // 'SCComm:5:0:60'. That string has no '|', so getInstance later receives
                         // it whole with a null parameter.
                         classname = classname.replace(i2c_text + ":", "");
                      }
                      else if(change.indexOf('|') != -1)
                      {
                        // Reached only when change has '|' but no ':'. For 'SCComm|6|X|1', change
                        // is 'X|1' and the first '|' is at index 1.
                        int index_colon = change.indexOf('|');
                        // The field to drop is the text before that bar, here 'X'.
                        String i2c_text = change.substring(0,index_colon);
                        // Removing 'X|' gives 'SCComm|6|1'. The remaining bars are kept, so the
                        // split below yields class 'SCComm' and parameter '6|1'.
                        classname = classname.replace(i2c_text + "|", "");
                      }
                    }
                }
            }   
        }
        
        // parameter begins after the first '|'
        int parPos = classname != null ? classname.indexOf('|') : -1;
        // A negative position means no '|' is left. classname is then passed whole and param stays
        // null.
        if (parPos >= 0) 
        {
            // Only the first '|' splits. 'Remote|T0:localhost:8050' gives the parameter
            // 'T0:localhost:8050', and 'Remote|PCSC|reader' keeps the second bar inside the
            // parameter 'PCSC|reader'.
            param = classname.substring(parPos + 1);
            // For both examples above the class name becomes 'Remote'. The bar itself belongs to
            // neither part.
            classname = classname.substring(0, parPos);
        } 
        // JCTerminal.getInstance decides how the name is resolved and how the parameter is read.
        // This method adds no checks of its own and returns that result directly.
        return JCTerminal.getInstance(classname, param);
    }
}
