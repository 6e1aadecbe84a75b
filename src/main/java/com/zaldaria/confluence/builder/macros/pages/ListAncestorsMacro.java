/*
 * Lists a page's ancestors by forcing the direction parameter to up and delegating to
 * ListPagesMacro.execute, and maps ancestor-named placeholders such as %ancestortitle% onto the
 * generic ceoid and ceotitle keys.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder Macro to list the ancestors of a page
 */
public class ListAncestorsMacro extends ListPagesMacro {

    /**
     * Fills the given map, or a new one when null, and returns it; this replaces rather than
     * extends the parent's mappings, so the %listpage...% names are not added.
     */
    protected HashMap getReplacements(HashMap replacements) {
        if ( replacements == null ) replacements = new HashMap();
        replacements.put("%ancestorid%", "ceoid");
        replacements.put("%ancestortitle%", "ceotitle");
        replacements.put("%ancestorname%", "ceotitle");
        replacements.put("%listancestorid%", "ceoid");
        replacements.put("%listancestortitle%", "ceotitle");
        replacements.put("%listancestorname%", "ceotitle");
        return replacements;
    }



    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Overwrites any direction the caller passed, so the parameter map must accept put.
        parameters.put("direction", "up");
        return super.execute(parameters, body, renderContext); 
    }

}
