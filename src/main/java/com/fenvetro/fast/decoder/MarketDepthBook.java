/*
 * Holds one side of a market depth as price to size, ordered so that iteration starts at level 1:
 * highest first when invertPrices is set, lowest first otherwise. create, update and delete apply
 * incremental actions and record inconsistencies such as duplicate or missing prices, changes that
 * alter nothing, and level numbers that don't match the price's position. check returns the
 * collected errors as one string and clears them, so each call reports only what happened since
 * the previous call.
 */
package com.fenvetro.fast.decoder;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class MarketDepthBook implements Checkable {
    private final NavigableMap<Double, Integer> dom;
    private final List<String> errors = new ArrayList<String>();

    public MarketDepthBook(boolean invertPrices) {
        if (invertPrices) {
            // The descending view makes iteration and pollLastEntry work from the other end, so
            // the trim in create drops the lowest bid.
            dom = new TreeMap<Double, Integer>().descendingMap();
        } else {
            dom = new TreeMap<Double, Integer>();
        }
    }

    public String check() {
        if (errors.isEmpty()) {
            return null;
        }
        final String merged = errors.toString();
        errors.clear();
        return merged;
    }

    @SuppressWarnings("boxing")
    public void create(double price, int size, int level) {
        final Integer prev = dom.put(price, size);
        if (prev != null) {
            if (prev == size) {
                errors.add("useless create at " + price + " for " + size);
            } else {
                errors.add("create: Previous value at price " + price + " was " + prev + " new size " + size);
            }
        }
        match(price, level);

        // Keeps at most five levels; after an insert that makes six, the worst-priced level is
        // dropped.
        if (dom.size() > 5) {
            dom.pollLastEntry();
        }
    }

    @SuppressWarnings("boxing")
    public void update(double price, int size, int level) {
        final Integer prev = dom.put(price, size);
        if (prev == null) {
            errors.add("update: No previous value at price " + price);
        } else if (prev == size) {
            errors.add("useless update at price " + price + " to " + size);
        }
        match(price, level);
    }

    @SuppressWarnings("boxing")
    public void delete(double price, int level) {
        // Matched before removal so the price is still present and its level can be counted.
        match(price, level);
        final Integer prev = dom.remove(price);
        if (prev == null) {
            errors.add("delete: No previous value at price " + price);
        }
    }

    /**
     * Levels are 1-based positions in iteration order, and prices match within 0.0001. With bids
     * 10.5, 10.4 and 10.3, price 10.4 at level 2 passes, while level 3 records "expected 2".
     */
    private void match(double price, int level) {
        int i = 1;
        for (Double prc : dom.keySet()) {
            if (Math.abs(prc - price) < 0.0001) {
                if (i != level) {
                    errors.add("incorrect level " + level + " expected " + i);
                }
                return;
            }
            i++;
        }
        errors.add("prive level " + level + " not found in " + dom.keySet());
    }
}
