/* Stand-in for the Confluence host API: the kinds of permission. */
package com.atlassian.confluence.security;

/**
 * Five constants compared by identity; toString gives their name.
 */
public class Permission {
    public static final Permission VIEW = new Permission("view");
    public static final Permission EDIT = new Permission("edit");
    public static final Permission ADMINISTER = new Permission("administer");
    public static final Permission REMOVE = new Permission("remove");
    public static final Permission EXPORT = new Permission("export");

    private final String name;

    private Permission(String name) { this.name = name; }

    public String toString() { return name; }
}
