/*
 * Tests that the depth book and the top of book report inconsistent updates through check, which
 * returns null when all is consistent and otherwise the collected errors; the next check starts
 * empty again.
 */
package com.fenvetro.fast.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BooksTest {

    @Test
    public void depthBookLevels() {
        MarketDepthBook bids = new MarketDepthBook(true);
        bids.create(100, 10, 1);
        bids.create(101, 5, 1);
        bids.update(100, 7, 2);
        // New prices plus an update of an existing one are consistent.
        assertNull(bids.check());
        // Bids sort highest first, after 101 and 100, so 99 is level 3, not 1.
        bids.create(99, 3, 1);
        bids.create(101, 5, 1);
        // 98 was never created, so it cannot be updated.
        bids.update(98, 1, 4);
        bids.update(100, 7, 2);
        bids.create(100, 8, 2);
        bids.delete(102, 1);
        assertEquals("[incorrect level 1 expected 3, useless create at 101.0 for 5, update: No previous value at price 98.0,"
                + " useless update at price 100.0 to 7,"
                + " create: Previous value at price 100.0 was 7 new size 8, prive level 1 not found in [101.0, 100.0, 99.0, 98.0],"
                + " delete: No previous value at price 102.0]", bids.check());
        assertNull(bids.check());
    }

    @Test
    public void depthBookKeepsFiveLevels() {
        MarketDepthBook asks = new MarketDepthBook(false);
        for (int level = 1; level <= 6; level++)
            asks.create(100 + level, 1, level);
        // Only five of the six levels are kept, so level 6 at 106 is gone.
        asks.delete(106, 6);
        assertEquals("[prive level 6 not found in [101.0, 102.0, 103.0, 104.0, 105.0], delete: No previous value at price 106.0]",
                asks.check());
    }

    @Test
    public void topOfBookCrossed() {
        TopOfBook book = new TopOfBook(513);
        book.set("0", 101);
        assertNull(book.check());
        book.set("1", 101);
        assertNull(book.check());
        book.set("1", 100.5);
        // Bid 101 above ask 100.5 is crossed; an equal bid and ask at 101 is not.
        assertEquals("bid=101, ask=100.5 @ (513, rts2)", book.check());
        book.set("0", 101);
        assertNull(book.check());
    }
}
