package com.fenvetro.fast.decoder;

import com.fenvetro.fast.client.openfast.OpenFastInput;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.openfast.FieldValue;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.NumericValue;
import org.openfast.SequenceValue;
import org.openfast.error.FastException;
import org.openfast.template.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(CheckDomCrossed.class);
    private final OpenFastInput input;

    static final NumberFormat dec = NumberFormat.getNumberInstance();
    private static final DateFormat timeFormat;

    static {
        dec.setGroupingUsed(false);
        dec.setMaximumFractionDigits(4);
        timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
    }

    public DumpProcessor(String dump, long skip) throws IOException {
        final FileInputStream inputStream = new FileInputStream(dump);
        // A short skip closes the file and fails, so decoding never starts from an unintended
        // offset.
        if (skip != inputStream.skip(skip)) {
            inputStream.close();
            throw new IllegalStateException("Cannot skip " + skip);
        }
        this.input = new OpenFastInput("", inputStream);
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Usage DumpPrinter filename [skip bytes]");
            System.exit(-1);
        }
        final String dump = args[0];
        long skip = 0;
        if (args.length > 1) {
            skip = Long.parseLong(args[1]);
        }
        try {
            new DumpPrinter(dump, skip).run();
        } catch (FastException e) {
            LOG.error("Error reading", e);
            // With a non-zero skip the start moves one byte forward and main recurses; with a skip
            // of 0 the error is only logged.
            if (skip > 0) {
                main(new String[] { args[0], String.valueOf(skip + 1) });
            }
        }
    }

    private void dumpGroup(final GroupValue group, StringBuilder result) {
        // Output length at entry, so commas go only between this group's own fields, including
        // inside nested brackets.
        final int start = result.length();
        for (int i = 0; i < group.getFieldCount(); i++) {
            FieldValue value = group.getValue(i);
            Field field = group.getGroup().getField(i);
            // Sequences print as Name[[...],[...]] and plain groups as [...]; each element is
            // flattened recursively into the same builder.
            if (value instanceof SequenceValue) {
                if (result.length() != start) {
                    result.append(",");
                }
                SequenceValue sv = (SequenceValue) value;
                result.append(sv.getSequence().getName()).append("[");
                for (int ii = 0; ii < sv.getLength(); ii++) {
                    if (ii != 0) {
                        result.append(",");
                    }
                    result.append("[");
                    dumpGroup(sv.get(ii), result);
                    result.append("]");
                }
                result.append("]");
            } else if (value instanceof GroupValue) {
                if (result.length() != start) {
                    result.append(",");
                }
                result.append("[");
                dumpGroup((GroupValue) value, result);
                result.append("]");
            } else if (value != null) {
                if (result.length() != start) {
                    result.append(",");
                }
                result.append(field.getName()).append("=").append(formatField(field.getName(), value));
            }
        }

    }

    public void run() {
        while (true) {
            final Message msg = input.readMessage();
            if (msg == null) {
                return;
            }
            final String msgType = msg.getString("MessageType");
            // Messages with no MessageType, or with one not starting with that prefix, are skipped
            // silently.
            if (msgType == null || !msgType.startsWith("\u0011")) {
                continue;
            }
            StringBuilder result = new StringBuilder(msg.getGroup().getName()).append(":");
            dumpGroup(msg, result);
            System.out.println(result);
        }
    }

    private CharSequence formatField(String fieldName, FieldValue value) {
        if ("SendingTime".equals(fieldName) && value instanceof NumericValue) {
            // The numeric value is taken as epoch milliseconds and rendered in the JVM default
            // time zone with 24-hour HH; for example, 0 in UTC prints as 01-01 00:00:00:000.
            return timeFormat.format(((NumericValue) value).toLong());
        } else {
            return value.toString();
        }
    }
}
