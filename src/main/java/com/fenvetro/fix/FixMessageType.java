package com.fenvetro.fix;

/** FIX 4.4 message types, sent as the MsgType (35) field. */
public enum FixMessageType {
    LOGON("A"),
    LOGOUT("5"),
    MARKET_DATA_REQUEST("V");

    private final String code;

    FixMessageType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
