/*
 * Turns a rendered wiki bullet list into bare menu items. A body without any link yields nothing,
 * and a horizontal rule inside an item becomes a separator item. The enclosing div and ul are
 * stripped so that only the li elements remain.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class WikiMenuMacro extends BaseMacro {

    /**
     * @see com.atlassian.renderer.v2.macro.BaseMacro#isInline()
     */
    public boolean isInline() {
        return false;
    }

    /**
     * @see com.atlassian.renderer.v2.macro.BaseMacro#hasBody()
     */
    public boolean hasBody() {
        return true;
    }

    /**
     * @see com.atlassian.renderer.v2.macro.BaseMacro#getBodyRenderMode()
     */
    public RenderMode getBodyRenderMode() {
        return RenderMode.suppress(258L);
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        // A body with no closing anchor has no menu entries, so the macro outputs nothing.
        if (body.indexOf("</a>") < 0) return "";

        // Turn horizontal rules into menu separators and strip the enclosing div and list
        body = body.replaceAll("li>\\<hr[^>]*>","li class=\"menu-separator\"> ");
        // The div goes first so that the ul becomes the leading tag; each pattern allows only
        // tag-free text outside it, e.g. <div><ul><li>A</li></ul></div> becomes <li>A</li>.
        body = body.replaceFirst("^[^<]*<div[^>]*>","");
        body = body.replaceFirst("</div>[^<]*$","");
        body = body.replaceFirst("^[^<]*<ul[^>]*>","");
        body = body.replaceFirst("</ul>[^<]*$","");

        return body;

    }

}
