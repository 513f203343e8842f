package com.fenvetro.fix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixMessageTest {

    @Test
    public void headerFirstWithBodyLengthAndCheckSum() {
        FixMessage logon = new FixMessage(FixMessageType.LOGON);
        logon.addField(FixTag.BEGIN_STRING, "FIX.4.4");
        logon.addField(FixTag.USERNAME, "user");
        logon.addField(FixTag.PASSWORD, "pw");
        logon.setProtocol("FIX.4.4");
        logon.addField(FixTag.SENDER_COMP_ID, "S");
        logon.addField(FixTag.TARGET_COMP_ID, "T");
        logon.setBodyLength();
        logon.clearChecksum();
        logon.normalize();
        logon.markFinalized();
        assertEquals("8=FIX.4.4|9=31|35=A|49=S|56=T|553=user|554=pw|10=059|", logon.toString().replace('\u0001', '|'));
    }
}
