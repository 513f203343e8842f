/*
 * Runs the FAST dump tools end to end: each test writes a text feed, encodes it into a FAST file
 * with a Groovy script, runs a tool on that file and compares what it prints. Printed text is
 * captured by swapping System.out or System.err, and output puts both back even when the job
 * throws. Nesting two output calls captures a tool's stdout and stderr together.
 */
package com.fenvetro.fast.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import groovy.lang.GroovyShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Like Runnable but allowed to throw checked exceptions, so tool mains can be passed as
     * lambdas.
     */
    interface Job {
        void run() throws Exception;
    }

    /** Encodes a feed with the exchange stand-in, the way a user writes a FAST file. */
    private String encode(String feed) throws Exception {
        // Both files come from the TemporaryFolder rule, which deletes them after each test.
        final File text = tmp.newFile();
        Files.write(text.toPath(), feed.getBytes(StandardCharsets.UTF_8));
        final File fast = tmp.newFile();
        // The script takes the mode "file", the text input path and the FAST output path; its own
        // path is relative, so it resolves against the working directory.
        new GroovyShell().run(new File("stubs/ExchangeStub.groovy"), new String[] { "file", text.getPath(), fast.getPath() });
        return fast.getPath();
    }

    /** Runs a job and returns what it prints on stdout, or on stderr when asked. */
    private static String output(boolean stderr, Job job) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both streams are saved first so the finally block can restore them.
        final PrintStream out = System.out, err = System.err;
        if (stderr)
            System.setErr(new PrintStream(bytes, true));
        else
            System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString("UTF-8");
    }

    private static String stdout(Job job) throws Exception {
        return output(false, job);
    }

    @Test
    public void printsEveryMessage() throws Exception {
        // The first heartbeat has an empty MessageType yet still prints "MessageType="; the groups
        // after each '|' become MDEntries, and an entry may omit MDEntryPx.
        final String fast = encode("Heartbeat MessageType= MsgSeqNum=0 SendingTime=4\n"
                + "Heartbeat MessageType=0 MsgSeqNum=1 SendingTime=5\n"
                + "MarketDataSnapshotFullRefresh MessageType=W MsgSeqNum=2 SendingTime=6 SecurityID=7"
                + " | MDEntryType=0 MDEntryPx=1.5 | MDEntryType=J\n");
        assertEquals("Heartbeat:templateId=1,MessageType=,MsgSeqNum=0,SendingTime=4\n"
                + "Heartbeat:templateId=1,MessageType=0,MsgSeqNum=1,SendingTime=5\n"
                + "MarketDataSnapshotFullRefresh:templateId=6,MessageType=W,MsgSeqNum=2,SendingTime=6,SecurityID=7,"
                + "MDEntries[[MDEntryType=0,MDEntryPx=1.5],[MDEntryType=J]]\n",
                stdout(() -> DumpPrinter.main(new String[] { fast })));
    }

    @Test
    public void retriesOneByteFurtherAfterDecodeError() throws Exception {
        final byte[] feed = Files.readAllBytes(new File(encode("Heartbeat MessageType=0 MsgSeqNum=1 SendingTime=5\n")).toPath());
        final File fast = tmp.newFile();
        // The file starts with three bytes that do not decode as a valid message, then the encoded
        // heartbeat; only the heartbeat must be printed.
        try (FileOutputStream out = new FileOutputStream(fast)) {
            // a skipped byte, then a message of the unknown template 99
            out.write(new byte[] { 0, (byte) 0xC0, (byte) 0xE3 });
            out.write(feed);
        }
        assertEquals("Heartbeat:templateId=1,MessageType=0,MsgSeqNum=1,SendingTime=5\n",
                stdout(() -> DumpPrinter.main(new String[] { fast.getPath(), "1" })));
    }

    @Test
    public void processorPrintsOnlyTypeU0011() throws Exception {
        final String fast = encode("Heartbeat MessageType= MsgSeqNum=0 SendingTime=4\n"
                + "Heartbeat MessageType=0 MsgSeqNum=1 SendingTime=5\n"
                + "Heartbeat MessageType=\u0011 MsgSeqNum=2 SendingTime=1798020005000\n");
        // The expected SendingTime treats 1798020005000 as epoch milliseconds, formatted with this
        // pattern in the JVM default time zone.
        final String time = new SimpleDateFormat("MM-dd HH:mm:ss:SSS").format(1798020005000L);
        assertEquals("Heartbeat:templateId=1,MessageType=\u0011,MsgSeqNum=2,SendingTime=" + time + "\n",
                stdout(() -> new DumpProcessor(fast, 0).run()));
        // main runs DumpPrinter, which prints every message
        assertEquals(3, stdout(() -> DumpProcessor.main(new String[] { fast })).split("\n").length);
    }

    @Test
    public void checksShippedFeed() throws Exception {
        final String feed = new String(Files.readAllBytes(new File("stubs/feed.txt").toPath()), StandardCharsets.UTF_8);
        final String fast = encode(feed);
        // A one-element array lets the inner lambda hand out the captured stdout while the outer
        // call captures stderr.
        final String[] out = new String[1];
        final String log = output(true,
                () -> out[0] = stdout(() -> CheckDomCrossed.main(new String[] { fast })));
        // Stdout holds only the status line; every report is checked in the stderr log.
        assertEquals("Status:101:17\n", out[0]);
        // Each entry may appear anywhere in the log; the leading newline makes the tab rows match
        // only at a line start.
        for (String report : Arrays.asList("Damaged msg1184 #5", "bid=101.5, ask=101 @ (101, rts0)",
                "Damaged msg1185 #6", "[prive level 2 not found in [101.0], delete: No previous value at price 102.0]",
                "\n600\t2\t5\t", "\n601\t2\t2\t"))
            assertTrue(report, log.contains(report));
        assertTrue(log.contains("No errors in msg #1183"));
    }
}
