/* Stand-in for the Confluence host API: the search index, which the stand-in has none of. */
package com.atlassian.confluence.search;

public class ConfluenceIndexer {
    public void index(Object searchable) {
    }
}
