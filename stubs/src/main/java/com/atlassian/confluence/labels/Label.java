/* Stand-in for the Confluence host API: a label, global or a user's own. */
package com.atlassian.confluence.labels;

public class Label {
    private final String name;
    private final Namespace namespace;
    private final String owner;

    public Label(String name) { this(name, Namespace.GLOBAL, null); }

    public Label(String name, Namespace namespace, String owner) {
        this.name = name;
        this.namespace = namespace;
        this.owner = owner;
    }

    public String getName() { return name; }
    public Namespace getNamespace() { return namespace; }
    public String getOwner() { return owner; }

    public boolean equals(Object o) {
        return o instanceof Label && toString().equals(o.toString());
    }

    public int hashCode() { return toString().hashCode(); }

    public String toString() { return namespace + ":" + owner + ":" + name; }
}
