/* Stand-in for the Confluence host API: texts from the i18n properties the plug-in declares. */
package com.atlassian.confluence.util.i18n;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class I18NBean {
    private static final List locations = new ArrayList();
    private static Properties texts;

    /** A class-path properties file (without ".properties") that holds texts. */
    public static synchronized void addLocation(String location) {
        locations.add(location);
        texts = null;
    }

    private static synchronized Properties texts() {
        if (texts == null) {
            texts = new Properties();
            for (int i = 0; i < locations.size(); i++) {
                try (InputStream in = I18NBean.class.getClassLoader().getResourceAsStream(locations.get(i) + ".properties")) {
                    if (in != null)
                        texts.load(in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return texts;
    }

    /** The text of the key, or the key itself when none is known. */
    public String getText(String key) {
        return key == null ? null : texts().getProperty(key, key);
    }

    public String getText(String key, Object[] args) {
        String text = getText(key);
        return text == null ? null : MessageFormat.format(text, args);
    }
}
