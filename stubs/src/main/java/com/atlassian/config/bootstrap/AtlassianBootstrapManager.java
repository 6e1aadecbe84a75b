/* Stand-in for the Confluence host API: where Confluence is installed and its build number. */
package com.atlassian.config.bootstrap;

public class AtlassianBootstrapManager {
    private String confluenceHome = System.getProperty("java.io.tmpdir");

    public String getBuildNumber() { return "1000"; }

    public String getConfluenceHome() { return confluenceHome; }

    public void setConfluenceHome(String confluenceHome) { this.confluenceHome = confluenceHome; }
}
