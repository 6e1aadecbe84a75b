/*
 * Lists a page's siblings by forcing the direction parameter to siblings before delegating to
 * ListPagesMacro.execute, and maps sibling-named placeholders such as %siblingtitle% onto the
 * generic ceoid and ceotitle keys.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder Macro to list the siblings of a page
 */
public class ListSiblingsMacro extends ListPagesMacro {

    /**
     * Puts the sibling names into the given map, or into a new one when null, and returns that
     * same map; the parent's list names are not included.
     */
    protected HashMap getReplacements(HashMap replacements) {
        if ( replacements == null ) replacements= new HashMap();
        replacements.put("%siblingid%", "ceoid");
        replacements.put("%siblingtitle%", "ceotitle");
        replacements.put("%siblingname%", "ceotitle");
        replacements.put("%listsiblingid%", "ceoid");
        replacements.put("%listsiblingtitle%", "ceotitle");
        replacements.put("%listsiblingname%", "ceotitle");
        return replacements;
    }



    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Overrides any direction given in the macro call, writing into the caller's parameter
        // map.
        parameters.put("direction", "siblings");
        return super.execute(parameters, body, renderContext);
    }

}
