/* Stand-in for the Confluence host API: a plain group. */
package com.atlassian.user.impl;

import com.atlassian.user.Group;

public class DefaultGroup implements Group {
    private final String name;

    public DefaultGroup(String name) { this.name = name; }

    public String getName() { return name; }
    public String toString() { return name; }
}
