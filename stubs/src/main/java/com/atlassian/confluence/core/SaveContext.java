/* Stand-in for the Confluence host API. */
package com.atlassian.confluence.core;

public interface SaveContext {
}
