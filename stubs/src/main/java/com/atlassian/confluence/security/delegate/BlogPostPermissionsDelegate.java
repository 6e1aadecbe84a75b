/* Stand-in for the Confluence host API: rights on blogposts. */
package com.atlassian.confluence.security.delegate;

public class BlogPostPermissionsDelegate extends AbstractPermissionsDelegate {
}
