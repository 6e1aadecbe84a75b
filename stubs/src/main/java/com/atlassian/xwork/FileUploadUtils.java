/* Stand-in for the Confluence host API: the files of a multipart request. */
package com.atlassian.xwork;

import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

public class FileUploadUtils {

    /** Every file posted; the wrapper's errors (such as a file too large) are thrown. */
    public static UploadedFile[] handleFileUpload(MultiPartRequestWrapper request, boolean clean) throws FileUploadException {
        if (request.hasErrors()) {
            Collection errors = request.getErrors();
            throw new FileUploadException((String[]) errors.toArray(new String[errors.size()]));
        }
        List files = new ArrayList();
        for (Enumeration names = request.getFileParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            File[] posted = request.getFiles(name);
            String[] fileNames = request.getFileNames(name);
            String[] types = request.getContentTypes(name);
            for (int i = 0; posted != null && i < posted.length; i++)
                if (posted[i] != null)
                    files.add(new UploadedFile(posted[i], fileNames[i], types[i]));
        }
        return (UploadedFile[]) files.toArray(new UploadedFile[files.size()]);
    }

    public static class UploadedFile {
        private final File file;
        private final String fileName;
        private final String contentType;

        public UploadedFile(File file, String fileName, String contentType) {
            this.file = file;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public File getFile() { return file; }
        public String getFileName() { return fileName; }
        public String getContentType() { return contentType; }
    }

    public static class FileUploadException extends Exception {
        private final String[] errors;

        public FileUploadException(String[] errors) {
            super(String.join(", ", errors));
            this.errors = errors;
        }

        public String[] getErrors() { return errors; }
    }
}
