/* Stand-in for the Confluence host API: rights on pages. */
package com.atlassian.confluence.security.delegate;

public class PagePermissionsDelegate extends AbstractPermissionsDelegate {
}
