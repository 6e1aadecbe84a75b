package net.customware.license.support;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of key store data for SimpleLicenseParam; both implementations open a new stream on every
 * call.
 */
public interface StoreProvider {

    /**
     * Creates an InputStream for the key store.
     *
     * @return an InputStream instance to read the key store.
     * @throws java.io.IOException  If something goes wrong with accessing the key store.
     */
    InputStream createInputStream() throws IOException;

}
