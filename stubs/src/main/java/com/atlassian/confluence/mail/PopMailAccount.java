/* Stand-in for the Confluence host API: a mail account as stored in old settings files. */
package com.atlassian.confluence.mail;

public class PopMailAccount {
    private String name;

    public String getName() { return name; }
}
