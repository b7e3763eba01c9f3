/*
 * Lists named trigger signals, each with an int value whose hundreds digit groups it by interface.
 * 0 to 4 are general signals, 100s are ISO7816, 200s SWP, 300s SPI and 400s I2C. Helpers return a
 * copy of all constants and look up a constant of any enum class by name, ignoring case.
 */
package com.ibm.jc.tools;

public enum TriggerIndex {
    LOGICAL_0(0),
    LOGICAL_1(1),
    CLK_SIGNAL(2),
    ICC_TRIGGER(3),
    VTP_TRIGGER(4),

    //ISO7816 triggers
    ISO7816_IO1(100),
    ISO7816_CLK(101),
    ISO7816_UART_WAIT(102),
    ISO7816_UART_IDLE(103),
    ISO7816_UART_RECV(104),
    ISO7816_UART_TRANSMIT(105),

    // SWP triggers
    SWP_OUT_S1(200),
    SWP_IN_S2(201),
    SWP_IN_S2_FILTERED(202),
    SWP_RECV_SOF(203),
    SWP_RECF_EOF(204),
    SWP_SEND_SOF(205),
    SWP_SEND_EOF(206),

    // SPI triggers
    SPI_MOSI(300),
    SPI_MISO(301),
    SPI_SCLK(302),
    SPI_NSS(303),
    
    // I2C triggers
    I2C_SCL_OUT(400),
    I2C_SCL_IN(401),
    I2C_SDA_OUT(402),
    I2C_SDA_IN(403),
    I2C_SCL(404),
    I2C_SDA(405);

    /**
     * Returns the constants as an array, in declaration order.
     */
    public static TriggerIndex[] copyValues() {
        return values().clone();
    }

    private TriggerIndex(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
    /**
     * Scans the constants of the given enum class and returns the first whose name matches,
     * ignoring case, or null when none matches.
     */
    public static Enum findConstant(String name, Class Enum) {
        Enum[] enums = (Enum[]) Enum.getEnumConstants();
        for(Enum constant : enums){
            if(constant.name().equalsIgnoreCase(name)){
                return constant;
            }
        }
        return null;
    }

    private int value;
}
