/* Stand-in for the Confluence host API: the context a macro's view starts from. */
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.util.GeneralUtil;
import com.opensymphony.webwork.ServletActionContext;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    public static Map defaultVelocityContext() {
        Map context = new HashMap();
        context.put("generalUtil", new GeneralUtil());
        context.put("req", ServletActionContext.getRequest());
        return context;
    }
}
