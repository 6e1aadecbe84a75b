/* Stand-in for the Confluence host API. */
package com.atlassian.confluence.util.io;

import java.io.Closeable;

public class IOUtils {
    public static void close(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception ignored) {
        }
    }
}
