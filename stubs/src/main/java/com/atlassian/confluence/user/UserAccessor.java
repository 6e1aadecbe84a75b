/* Stand-in for the Confluence host API: one object stands for both user accessor types. */
package com.atlassian.confluence.user;

public class UserAccessor extends bucket.user.UserAccessor {
}
