/* Stand-in for the Confluence host API: global or personal. */
package com.atlassian.confluence.spaces;

public class SpaceType {
    public static final SpaceType GLOBAL = new SpaceType("global");
    public static final SpaceType PERSONAL = new SpaceType("personal");

    private final String type;

    private SpaceType(String type) { this.type = type; }

    public String toString() { return type; }
}
