/* Stand-in for the Confluence host API: the global settings. */
package com.atlassian.confluence.setup.settings;

/**
 * Settings in plain fields; base URL defaults to localhost, title to Confluence.
 */
public class Settings {
    private String baseUrl = "http://localhost:8080/confluence";
    private String siteHomePage;
    private boolean denyPublicSignup;
    private String siteTitle = "Confluence";

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getSiteHomePage() { return siteHomePage; }
    public void setSiteHomePage(String siteHomePage) { this.siteHomePage = siteHomePage; }
    public String getSiteTitle() { return siteTitle; }
    public void setSiteTitle(String siteTitle) { this.siteTitle = siteTitle; }
    public boolean isDenyPublicSignup() { return denyPublicSignup; }
    public void setDenyPublicSignup(boolean denyPublicSignup) { this.denyPublicSignup = denyPublicSignup; }
}
