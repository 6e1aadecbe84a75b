/*
 * Lists a page's descendants by forcing the direction parameter to down before delegating to
 * ListPagesMacro.execute, and maps descendant-named placeholders such as %descendantid% onto the
 * generic ceoid and ceotitle keys.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder Macro to list the descendants of a page
 */
public class ListDescendantsMacro extends ListPagesMacro {


    /**
     * Adds to the supplied map, creating one when null, without calling the parent version, so
     * only these six descendant names are registered here.
     */
    protected HashMap getReplacements(HashMap replacements) {
        if ( replacements == null ) replacements = new HashMap();
        replacements.put("%descendantid%", "ceoid");
        replacements.put("%descendanttitle%", "ceotitle");
        replacements.put("%descendantname%", "ceotitle");
        replacements.put("%listdescendantid%", "ceoid");
        replacements.put("%listdescendanttitle%", "ceotitle");
        replacements.put("%listdescendantname%", "ceotitle");
        return replacements;
    }



    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Any caller-supplied direction is replaced; the map is changed in place.
        parameters.put("direction", "down");
        return super.execute(parameters, body, renderContext); 
    }

}
