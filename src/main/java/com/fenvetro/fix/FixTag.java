package com.fenvetro.fix;

/** A FIX 4.4 tag: its number and its name. */
public class FixTag {

    public static final FixTag BEGIN_STRING = new FixTag(8, "BeginString");
    public static final FixTag SENDER_COMP_ID = new FixTag(49, "SenderCompID");
    public static final FixTag TARGET_COMP_ID = new FixTag(56, "TargetCompID");
    public static final FixTag MARKET_DATA_REQUEST_ID = new FixTag(262, "MDReqID");
    public static final FixTag USERNAME = new FixTag(553, "Username");
    public static final FixTag PASSWORD = new FixTag(554, "Password");

    private final int code;
    private final String name;

    /**
     * Protected, so only subclasses and classes in this package can define further tags.
     */
    protected FixTag(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }
}
