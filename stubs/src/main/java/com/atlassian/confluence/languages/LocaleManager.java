/* Stand-in for the Confluence host API. */
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public class LocaleManager {
    public Locale getLocale(User user) { return Locale.ENGLISH; }
}
