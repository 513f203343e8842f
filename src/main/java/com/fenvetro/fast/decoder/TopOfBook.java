/*
 * Tracks the best bid and best ask prices for one instrument and checks that the book is not
 * crossed. Prices start as NaN, and check() stays silent until both sides hold a price. setRptSeq
 * enforces consecutive report sequence numbers.
 */
package com.fenvetro.fast.decoder;

class TopOfBook implements Checkable {
    private final int instrument;

    private double bestAsk = Double.NaN;
    private double bestBid = Double.NaN;

    private int rptSeq = 0;

    public TopOfBook(int instrument) {
        this.instrument = instrument;
    }

    public void set(String type, double value) {
        // Any type other than "0" is taken as the ask side.
        if (type.equals("0")) setBestBid(value); else setBestAsk(value);
    }

    public void setBestBid(double bestBid) {
        this.bestBid = bestBid;
    }

    public void setBestAsk(double bestAsk) {
        this.bestAsk = bestAsk;
    }

    public String check() {
        // A comparison with NaN is false, so an unset side never reports a crossing.
        if (bestBid > bestAsk) {
            final String error = "bid=" + CheckDomCrossed.dec.format(bestBid) +
                    ", ask=" + CheckDomCrossed.dec.format(bestAsk) +
                    " @ " + CheckDomCrossed.instr(instrument);
            // Both sides are cleared after a report, so the next error needs two fresh prices.
            bestAsk = bestBid = Double.NaN;
            return error;
        }
        return null;
    }

    public void setRptSeq(int rptSeq) {
        final int old = this.rptSeq;
        this.rptSeq = rptSeq;
        // A stored 0 means no update has been seen yet, so the gap check is skipped. The new value
        // is stored before throwing, so 5 then 7 throws, and 8 after that passes.
        if (old != 0 && old + 1 != rptSeq)
            throw new IllegalArgumentException("rptSeq gap: " + old + " -> " + rptSeq + " @ " + instrument);
    }

    public String toString() {
        if (Double.isNaN(bestBid) || Double.isNaN(bestAsk))
            return null;
        return String.valueOf(bestBid) + '\t' + bestAsk;
    }
}
