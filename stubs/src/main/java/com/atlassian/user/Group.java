/* Stand-in for the Confluence host API. */
package com.atlassian.user;

public interface Group extends Entity {
}
