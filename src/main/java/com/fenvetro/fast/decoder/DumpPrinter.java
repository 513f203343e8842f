/*
 * Prints every message of a FAST dump file on standard output as one line: the template name, a
 * colon, then the fields flattened by dumpGroup. The file is read through a buffer after skipping
 * a given number of bytes. If decoding fails with a non-zero skip, the whole run restarts one byte
 * further on until a message boundary decodes.
 */
package com.fenvetro.fast.decoder;

import com.fenvetro.fast.client.openfast.OpenFastInput;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.openfast.FieldValue;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.SequenceValue;
import org.openfast.error.FastException;
import org.openfast.template.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpPrinter {
    private static final Logger LOG = LoggerFactory.getLogger(CheckDomCrossed.class);

    private final OpenFastInput input;

    static final NumberFormat dec = NumberFormat.getNumberInstance();
    private static final DateFormat timeFormat;

    static {
        dec.setGroupingUsed(false);
        dec.setMaximumFractionDigits(4);
        timeFormat = new SimpleDateFormat("MM-dd hh:mm:ss:SSS");
    }

    public DumpPrinter(String dump, long skip) throws IOException {
        final InputStream inputStream = new BufferedInputStream(new FileInputStream(dump));
        // If fewer bytes were skipped than requested, the stream is closed and construction fails
        // rather than decoding from the wrong offset.
        if (skip != inputStream.skip(skip)) {
            inputStream.close();
            throw new IllegalStateException("Cannot skip " + skip);
        }
        this.input = new OpenFastInput("", inputStream);
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Usage DumpPrinter filename [skip bytes]");
            // Exits with a non-zero status before args[0] is read when no file name is given.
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
            // Retrying with skip plus one shifts the start byte by byte; each retry nests another
            // call of main, and a skip of 0 just ends after logging.
            if (skip > 0) {
                main(new String[] { args[0], String.valueOf(skip + 1) });
            }
        }
    }

    /**
     * Appends the fields as name=value, separated by commas. A field with a null value is skipped.
     */
    public static void dumpGroup(final GroupValue group, StringBuilder result) {
        // Remembers where this group's output starts, so a comma is written only between its own
        // fields and never right after an opening bracket or the "Name:" prefix.
        final int start = result.length();
        for (int i = 0; i < group.getFieldCount(); i++) {
            FieldValue value = group.getValue(i);
            Field field = group.getGroup().getField(i);
            // A sequence is rendered as its name followed by bracketed elements; for example, two
            // entries become MDEntries[[a=1],[a=2]], with each element flattened by recursion.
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
            // The value is discarded.
            msg.getString("MessageType");
            // The line starts with the message's template name, for example "T:" followed by the
            // fields.
            StringBuilder result = new StringBuilder(msg.getGroup().getName()).append(":");
            dumpGroup(msg, result);
            System.out.println(result);
        }
    }

    private static CharSequence formatField(String fieldName, FieldValue value) {
        return value.toString();
    }
}
