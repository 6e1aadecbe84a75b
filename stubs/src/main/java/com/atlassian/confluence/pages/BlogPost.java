/* Stand-in for the Confluence host API: a news item of a space. */
package com.atlassian.confluence.pages;

import java.text.SimpleDateFormat;

public class BlogPost extends AbstractPage {
    public String getType() { return "blogpost"; }

    public String getDatePath() { return new SimpleDateFormat("yyyy/MM/dd").format(getCreationDate()); }

    public String getUrlPath() {
        return "/display/" + getSpaceKey() + "/" + getDatePath() + "/" + com.atlassian.confluence.util.GeneralUtil.urlEncode(getTitle());
    }
}
