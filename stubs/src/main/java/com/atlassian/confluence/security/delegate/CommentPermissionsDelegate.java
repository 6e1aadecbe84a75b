/* Stand-in for the Confluence host API: rights on comments. */
package com.atlassian.confluence.security.delegate;

public class CommentPermissionsDelegate extends AbstractPermissionsDelegate {
}
