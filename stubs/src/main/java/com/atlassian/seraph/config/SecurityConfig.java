/* Stand-in for the Confluence host API: where users log in and out. */
package com.atlassian.seraph.config;

public class SecurityConfig {
    public String getLinkLoginURL() { return "/login.action"; }

    public String getLogoutURL() { return "/logout.action"; }
}
