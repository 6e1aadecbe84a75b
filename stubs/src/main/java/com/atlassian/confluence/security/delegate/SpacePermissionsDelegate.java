/* Stand-in for the Confluence host API: rights on a space. */
package com.atlassian.confluence.security.delegate;

public class SpacePermissionsDelegate extends AbstractPermissionsDelegate {
}
