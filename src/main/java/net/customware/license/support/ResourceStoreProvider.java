/*
 * Reads a key store from a class-path resource resolved relative to the given class. A name
 * without a leading slash is therefore looked up in that class's package.
 */
package net.customware.license.support;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceStoreProvider implements StoreProvider {

    private String resourceName;
    private Class clazz;

    public ResourceStoreProvider(String resourceName, Class clazz) {
        this.resourceName = resourceName;
        this.clazz = clazz;
    }

    public InputStream createInputStream() throws IOException {
        InputStream in = clazz.getResourceAsStream(resourceName);
        // getResourceAsStream signals a missing resource with null. Turning that into a
        // FileNotFoundException that names the resource gives callers an IOException to handle
        // instead.
        if ( in == null ) {
            throw new FileNotFoundException(resourceName);
        }
        return in;
    }

}
