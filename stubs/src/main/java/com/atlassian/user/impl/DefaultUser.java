/* Stand-in for the Confluence host API: a plain user. */
package com.atlassian.user.impl;

import com.atlassian.user.User;

public class DefaultUser implements User {
    private final String name;
    private String fullName;
    private String email;

    public DefaultUser(String name) {
        this.name = name;
        this.fullName = name;
        this.email = name + "@example.com";
    }

    public String getName() { return name; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getEmail() { return email; }
    public String toString() { return name; }
}
