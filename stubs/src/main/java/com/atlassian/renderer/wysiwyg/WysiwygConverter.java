/* Stand-in for the Confluence host API: XHTML back to wiki markup, for the plain elements mails hold. */
package com.atlassian.renderer.wysiwyg;

public class WysiwygConverter {
    public String convertXHtmlToWikiMarkup(String xhtml) {
        return xhtml.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>\\s*", "\n\n")
                .replaceAll("(?i)</?(b|strong)>", "*").replaceAll("(?i)</?(i|em)>", "_")
                .replaceAll("(?i)<a [^>]*href=\"([^\"]*)\"[^>]*>([^<]*)</a>", "[$2|$1]")
                .replaceAll("(?i)<li>", "* ").replaceAll("<[^>]+>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }
}
