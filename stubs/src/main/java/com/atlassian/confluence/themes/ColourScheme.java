/* Stand-in for the Confluence host API: a colour scheme as stored in old settings files. */
package com.atlassian.confluence.themes;

public class ColourScheme {
}
