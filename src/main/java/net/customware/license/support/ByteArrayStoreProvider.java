/*
 * Serves a key store held in memory. Each call returns a fresh stream over the same array,
 * starting at its first byte.
 */
package net.customware.license.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayStoreProvider implements StoreProvider {

    private byte[] bytes;

    public ByteArrayStoreProvider(byte[] bytes) {
        this.bytes = bytes;
    }

    public InputStream createInputStream() throws IOException {
        return new ByteArrayInputStream(bytes);
    }
}
