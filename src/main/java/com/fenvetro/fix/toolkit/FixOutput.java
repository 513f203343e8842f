package com.fenvetro.fix.toolkit;

import com.fenvetro.fix.FixMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes FIX messages to a byte stream, flushing after each one. */
public class FixOutput {
    private final OutputStream out;

    public FixOutput(OutputStream out) {
        this.out = out;
    }

    public void writeMessage(FixMessage message) throws IOException {
        out.write(message.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
