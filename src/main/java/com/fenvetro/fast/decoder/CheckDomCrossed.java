/*
 * Replays a FAST dump file and checks the order books it rebuilds from it. 'W' snapshots and 'X'
 * incremental messages set the best prices of a per-instrument TopOfBook from level-1 entries, and
 * 'X' entries also drive per-side MarketDepthBooks. After each message every book it touched is
 * checked, and any errors are logged with the message's sequence number. Packets, entries and
 * bytes are tallied per minute of day and logged when the stream ends, while 'd' messages print
 * their trading status.
 */
package com.fenvetro.fast.decoder;

import com.fenvetro.fast.client.openfast.OpenFastInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.SequenceValue;
import org.openfast.error.FastException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckDomCrossed implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(CheckDomCrossed.class);

    /**
     * Keyed by SecurityID; entries are created on demand by getTopOfBook and dropped on every 'W'
     * snapshot.
     */
    private final Map<Integer, TopOfBook> books = new HashMap<Integer, TopOfBook>();
    /**
     * Depth books exist only once a 'J' entry has arrived for the instrument; until then its depth
     * entries are ignored.
     */
    private final Map<Integer, MarketDepthBook> bidBooks = new HashMap<Integer, MarketDepthBook>();
    private final Map<Integer, MarketDepthBook> askBooks = new HashMap<Integer, MarketDepthBook>();

    private final OpenFastInput input;
    /**
     * Placeholder instrument for 'X' messages until each entry sets its own SecurityID; its top of
     * book is also the one debug-logged.
     */
    private static final int WATCH_INSTRUMENT = 0;
    /**
     * File size in bytes; position is this minus the bytes still unread, and that already accounts
     * for skipped bytes.
     */
    private final long length;

    static final NumberFormat dec = NumberFormat.getNumberInstance();

    static {
        dec.setGroupingUsed(false);
        dec.setMaximumFractionDigits(4);
    }

    public CheckDomCrossed(String dump, long skip) throws IOException {
        length = new File(dump).length();
        final FileInputStream inputStream = new FileInputStream(dump);
        // A short skip means the file is smaller than the offset, so the stream is closed and
        // construction fails.
        if (skip != inputStream.skip(skip)) {
            inputStream.close();
            throw new IllegalStateException("Cannot skip " + skip);
        }
        this.input = new OpenFastInput("", inputStream);
    }

    public static void main(String[] args) throws IOException {
        final String dump = args[0];
        long skip = 0;
        if (args.length > 1) {
            skip = Long.parseLong(args[1]);
        }
        try {
            new CheckDomCrossed(dump, skip).run();
        } catch (FastException e) {
            LOG.error("Error reading", e);
            if (skip > 0) {
                // On a decode error with a non-zero offset, the whole replay restarts one byte
                // later, recursing until decoding succeeds; with offset 0 the error is only
                // logged.
                main(new String[] { args[0], String.valueOf(skip + 1) });
            }
        }
    }

    public void run() {
        long prevPos = 0;
        // 1440 slots, one per minute of a day, indexed by getMinuteOfDay.
        int[] h_packets = new int[1440];
        int[] h_bytes = new int[1440];
        int[] h_entries = new int[1440];

        int cnt = 0;
        while (true) {
            // Counts every message read, including the types skipped below, so the progress count
            // and the "#" in warnings include them.
            cnt++;
            final Message msg = input.readMessage();
            if (msg == null) {
                final StringBuilder sb = new StringBuilder(1024);
                for (int t = 0; t < 1440; t++) {
                    sb.append(t).append('\t');
                    sb.append(h_packets[t]).append('\t');
                    sb.append(h_entries[t]).append('\t');
                    sb.append(h_bytes[t]).append('\n');
                }
                LOG.info("Messages sent per minute:\n{}", sb);
                return;
            }
            // Only the first character of MessageType decides handling; an unlisted type aborts
            // the run.
            final char msgType = msg.getString("MessageType").charAt(0);
            int instrument;
            switch(msgType) {
            case 'W':
                instrument = msg.getInt("SecurityID");
                // A 'W' message is a full snapshot of one instrument, so its top-of-book is
                // discarded first.
                books.remove(instrument);
                break;
            case 'X':
                instrument = WATCH_INSTRUMENT;
                break;
            case '0':
            case '4':
                // Types '0' and '4' are skipped before the histogram, so they are never counted.
                continue;
            case 'd':
                processSecurityDefinition(msg);
                continue;
            default:
                throw new IllegalArgumentException(msg.getString("MessageType"));
            }
            // A set, so a book touched by several entries of one message is checked once.
            final Set<Checkable> updatedBooks = new HashSet<Checkable>();

            final SequenceValue entries = msg.getSequence("MDEntries");
            final long sendingTime = msg.getLong("SendingTime");
            final int currMinute = getMinuteOfDay(sendingTime);
            // Bytes are recorded only at the first packet of each minute after minute 0. For
            // example, if the previous such packet ended at byte 800 and this one ends at 1200,
            // the slot gets 400.
            if (h_packets[currMinute] == 0 && currMinute > 0) {
                final long currPos = length - input.getRemainingBytes();
                h_bytes[currMinute] = (int) (currPos - prevPos);
                prevPos = currPos;
            }
            h_packets[currMinute] ++;
            h_entries[currMinute] += entries.getLength();

            // A failing entry is logged and skipped, and the remaining entries are still applied.
            for (GroupValue grp : entries.getValues()) {
                try {
                    // For 'X' each entry names its own instrument; for 'W' the header's SecurityID
                    // applies to all entries.
                    if (msgType == 'X') {
                        instrument = grp.getInt("SecurityID");
                        checkDOMOverflow(instrument, updatedBooks, grp);
                    }
                    checkDOMCrossed(msgType, instrument, updatedBooks, grp);
                } catch (Exception e) {
                    LOG.error("Error reading msg #{}: {}", msg.getInt("MsgSeqNum"), e.getMessage());
                }
            }
            boolean damaged = false;
            for (Checkable updBook : updatedBooks) {
                final String err = updBook.check();
                if (err != null) {
                    final String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL).format(new Date(sendingTime));
                    LOG.warn("Damaged msg{} #{} (sent {}): {}", msg.getInt("MsgSeqNum"), cnt, time, err);
                    damaged = true;
                }
            }

            if (!damaged) {
                LOG.info("No errors in msg #{}: ", msg.getInt("MsgSeqNum"));
            }
            // Progress every 10000 messages: 5,000,000 bytes read of 20,000,000 logs 25%.
            if (cnt % 10000 == 0) {
                final long currPos = length - input.getRemainingBytes();
                final String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL).format(new Date(sendingTime));
                LOG.debug("Read msg {}, done: {}% ({}) - {}", cnt, currPos * 100 / length, currPos, time);
            }
        }
    }

    private void processSecurityDefinition(Message msg) {
        final long securityId = msg.getLong("SecurityID");
        // The status is printed only when the field is present in the message.
        if (msg.getValue("SecurityTradingStatus") != null) {
            final int status = msg.getInt("SecurityTradingStatus");
            System.out.println("Status:" + securityId + ":" + status);
        }
    }

    private void checkDOMOverflow(int instrument, final Set<Checkable> updatedBooks, final GroupValue grp) {
        String type = grp.getString("MDEntryType");
        final MarketDepthBook book = getMarketDepthBook(instrument, type);
        if (book == null) {
            return;
        }
        updatedBooks.add(book);
        // Actions 0, 1 and 2 create, update and delete a level; other actions change nothing, but
        // the book was already added for checking.
        switch(grp.getInt("MDUpdateAction")) {
        case 0: book.create(getPrice(grp), grp.getInt("MDEntrySize"), grp.getInt("MDPriceLevel")); break;
        case 1: book.update(getPrice(grp), grp.getInt("MDEntrySize"), grp.getInt("MDPriceLevel")); break;
        case 2: book.delete(getPrice(grp), grp.getInt("MDPriceLevel")); break;
        default: return;
        }
    }

    private double getPrice(final GroupValue grp) {
        final double d = grp.getDouble("MDEntryPx");
        // Rounds to three decimals so tiny binary errors don't make separate map keys; 99.9996
        // becomes 100.0.
        return Math.round(d * 1000) / 1000.0;
    }

    private MarketDepthBook getMarketDepthBook(int instrument, final String type) {
        // A 'J' entry replaces both sides with empty books, bids sorted highest first, and returns
        // null so the entry itself is not applied; type "0" means bid, and any other type means
        // ask.
        if (type.equals("J")) {
            bidBooks.put(instrument, new MarketDepthBook(true));
            askBooks.put(instrument, new MarketDepthBook(false));
            return null;
        }
        Map<Integer, MarketDepthBook> collection;
        if (type.equals("0")) {
            collection = bidBooks;
        } else {
            collection = askBooks;
        }
        return collection.get(instrument);
    }

    private void checkDOMCrossed(char msgType, int instrument, final Set<Checkable> updatedBooks, final GroupValue grp) {
        final TopOfBook book = getTopOfBook(instrument);
        // 'J' resets both best prices to NaN; apart from that, only level-1 entries change the top
        // of book and deeper levels are ignored.
        if (grp.getString("MDEntryType").equals("J")) {
            book.setBestAsk(Double.NaN);
            book.setBestBid(Double.NaN);
            LOG.info("Cleared book {}", instr(instrument));
        } else if (grp.getInt("MDPriceLevel") == 1) {
            if (instrument == WATCH_INSTRUMENT) {
                final String s = book.toString();
                if (s != null) {
                    LOG.debug("Instr{}={}", WATCH_INSTRUMENT, s);
                }
            }
            // For 'X' the update action decides between setting and clearing; a 'W' snapshot
            // always sets the price.
            if (msgType == 'X') {
                update(book, grp);
            } else {
                book.set(grp.getString("MDEntryType"), getPrice(grp));
            }
            updatedBooks.add(book);
        }
    }

    private int getMinuteOfDay(final long absoluteMillis) {
        final long absoluteSeconds = absoluteMillis / 1000;
        // Takes the value as milliseconds and keeps the time within the day; 3,723,000 ms is 3723
        // s, which is 1 hour and 2 minutes, giving 62.
        final int minutes = (int) ((absoluteSeconds / 60) % 60);
        final int hours = (int) ((absoluteSeconds / 60 / 60) % 24);
        return hours * 60 + minutes;
    }

    private void update(TopOfBook book, final GroupValue grp) {
        switch(grp.getInt("MDUpdateAction")) {
        case 0: //'open'
        case 1: //'change'
            book.set(grp.getString("MDEntryType"), getPrice(grp));
            break;
        case 2: //'close'
            book.set(grp.getString("MDEntryType"), Double.NaN);
            break;
        default:
        }
    }

    private TopOfBook getTopOfBook(int instrument) {
        TopOfBook ret = books.get(instrument);
        if (ret == null) {
            ret = new TopOfBook(instrument);
            books.put(instrument, ret);
        }
        return ret;
    }

    static String instr(int instrument) {
        // The shifted value is the id divided by 256; for example, 1025 gives "(1025, rts4)".
        return "(" + instrument + ", rts" + (instrument >> 8) + ")";
    }
}
