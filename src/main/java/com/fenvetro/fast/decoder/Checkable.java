package com.fenvetro.fast.decoder;

/**
 * Implemented by books that collect errors while updates are applied.
 */
public interface Checkable {

    /**
     * @return an error or null if everything is fine
     */
    String check();

}
