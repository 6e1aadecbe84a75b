/* Stand-in for the Confluence host API: the names of the configured mail servers. */
package com.atlassian.mail.server;

import com.atlassian.mail.MailException;

import java.util.ArrayList;
import java.util.List;

public class MailServerManager {
    private final List serverNames = new ArrayList();

    public void addServer(String name) { serverNames.add(name); }

    public List getServerNames() throws MailException { return new ArrayList(serverNames); }
}
