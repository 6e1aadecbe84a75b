/* Stand-in for the Confluence host API: the mail accounts of each space. */
package com.atlassian.confluence.mail;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-space account lists in memory, made on first lookup.
 */
public class MailAccountManager {
    private final Map accounts = new HashMap();

    public void addMailAccount(Space space, PopMailAccount account) { getMailAccounts(space).add(account); }

    public List getMailAccounts(Space space) {
        List list = (List) accounts.get(space);
        if (list == null) {
            list = new ArrayList();
            accounts.put(space, list);
        }
        return list;
    }
}
