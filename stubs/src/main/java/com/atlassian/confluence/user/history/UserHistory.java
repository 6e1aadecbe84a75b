/* Stand-in for the Confluence host API: the content a user saw lately. */
package com.atlassian.confluence.user.history;

import java.util.ArrayList;
import java.util.List;

public class UserHistory {
    private final List content = new ArrayList();

    public List getContent() { return content; }
}
