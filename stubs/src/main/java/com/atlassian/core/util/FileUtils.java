/* Stand-in for the Confluence host API. */
package com.atlassian.core.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    public static void ensureFileAndPathExist(File file) throws IOException {
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    public static boolean deleteDir(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            deleteDir(files[i]);
        return dir.delete();
    }
}
