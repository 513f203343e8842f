package com.fenvetro.fix;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * A FIX message as tag=value fields, one value per tag, kept in the order they were added until
 * normalize puts the header first and the CheckSum last.
 */
public class FixMessage {
    private static final int BEGIN_STRING = FixTag.BEGIN_STRING.getCode();
    private static final int BODY_LENGTH = 9;
    private static final int CHECK_SUM = 10;
    private static final int SENDING_TIME = 52;
    /** Header order: BeginString, BodyLength, MsgType, SenderCompID, TargetCompID, MsgSeqNum, SendingTime */
    private static final int[] HEADER = { BEGIN_STRING, BODY_LENGTH, 35, FixTag.SENDER_COMP_ID.getCode(), FixTag.TARGET_COMP_ID.getCode(), 34, SENDING_TIME };
    private static final char SOH = '\u0001';

    private Map<Integer, String> fields = new LinkedHashMap<Integer, String>();

    public FixMessage(FixMessageType type) {
        fields.put(35, type.getCode());
    }

    public void addField(FixTag tag, String value) {
        fields.put(tag.getCode(), value);
    }

    public void addField(FixTag tag, int value) {
        addField(tag, String.valueOf(value));
    }

    /** Sets SendingTime to the current UTC time, with milliseconds when asked. */
    public void setSendingTime(boolean millis) {
        final SimpleDateFormat format = new SimpleDateFormat(millis ? "yyyyMMdd-HH:mm:ss.SSS" : "yyyyMMdd-HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        fields.put(SENDING_TIME, format.format(new Date()));
    }

    public void setProtocol(String beginString) {
        fields.put(BEGIN_STRING, beginString);
    }

    /** BodyLength counts the characters of every field after BodyLength and before CheckSum. */
    public void setBodyLength() {
        fields.remove(BODY_LENGTH);
        int length = 0;
        for (Map.Entry<Integer, String> field : fields.entrySet())
            if (field.getKey() != BEGIN_STRING && field.getKey() != CHECK_SUM)
                length += format(field).length();
        fields.put(BODY_LENGTH, String.valueOf(length));
    }

    public void clearChecksum() {
        fields.remove(CHECK_SUM);
    }

    public void normalize() {
        final Map<Integer, String> ordered = new LinkedHashMap<Integer, String>();
        for (int tag : HEADER)
            if (fields.containsKey(tag))
                ordered.put(tag, fields.get(tag));
        for (Map.Entry<Integer, String> field : fields.entrySet())
            if (!ordered.containsKey(field.getKey()) && field.getKey() != CHECK_SUM)
                ordered.put(field.getKey(), field.getValue());
        if (fields.containsKey(CHECK_SUM))
            ordered.put(CHECK_SUM, fields.get(CHECK_SUM));
        fields = ordered;
    }

    /** Sets CheckSum, the byte sum of everything before it modulo 256 in three digits. */
    public void markFinalized() {
        clearChecksum();
        int sum = 0;
        for (byte b : toString().getBytes(StandardCharsets.US_ASCII))
            sum += b & 0xFF;
        fields.put(CHECK_SUM, String.format("%03d", sum % 256));
    }

    private static String format(Map.Entry<Integer, String> field) {
        return field.getKey() + "=" + field.getValue() + SOH;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String> field : fields.entrySet())
            sb.append(format(field));
        return sb.toString();
    }
}
