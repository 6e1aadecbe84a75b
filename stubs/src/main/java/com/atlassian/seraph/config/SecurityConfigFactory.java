/* Stand-in for the Confluence host API. */
package com.atlassian.seraph.config;

public class SecurityConfigFactory {
    private static final SecurityConfig config = new SecurityConfig();

    public static SecurityConfig getInstance() { return config; }
}
