/* Stand-in for the Confluence host API. */
package com.atlassian.user;

public interface Entity extends java.security.Principal {
    String getName();
}
