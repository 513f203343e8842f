package com.fenvetro.fast.decoder;

import com.fenvetro.fix.FixTag;

/** FIX tags used by the recovery channel. */
public class RecoveryFixTag extends FixTag {

    /** Identifier of the sending feed */
    public static final FixTag APPL_FEED_ID = new RecoveryFixTag(1180, "ApplFeedID");

    /** The sequence number of the beginning message requested for resending */
    public static final FixTag APPL_BEGIN_SEQ_NO = new RecoveryFixTag(1182, "ApplBeginSeqNo");
    /** The sequence number of the ending message requested for resending */
    public static final FixTag APPL_END_SEQ_NO = new RecoveryFixTag(1183, "ApplEndSeqNo");


    protected RecoveryFixTag(int code, String name) {
        super(code, name);
    }
}
