/* Stand-in for the Confluence host API. */
package com.atlassian.user;

public interface Entity {
    String getName();
}
