/* Stand-in for the Confluence host API: encoding helpers. */
package com.atlassian.confluence.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GeneralUtil {
    public static String htmlEncode(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String urlEncode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getBuildNumber() {
        return ((com.atlassian.config.bootstrap.AtlassianBootstrapManager) com.atlassian.spring.container.ContainerManager.getComponent("bootstrapManager")).getBuildNumber();
    }

    public static String getPageUrl(com.atlassian.confluence.pages.AbstractPage page) { return page.getUrlPath(); }

    public static String getUploadFileTooLargeMessage(String error) { return "The file could not be uploaded: " + error; }

    public static String doubleUrlEncode(String s) { return urlEncode(urlEncode(s)); }
}
