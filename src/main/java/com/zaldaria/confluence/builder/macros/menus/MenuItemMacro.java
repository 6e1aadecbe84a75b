/*
 * Turns a rendered body into one menu list item. It applies optional anonymous hiding, class and
 * id attributes for the li and any sub-list, and removes the body's wrapping span, empty lists and
 * stray separators. A body with a link, or with autohide set to false or disabled, is emitted;
 * otherwise the item renders as nothing. Bodies without nested list items become a single li,
 * while bodies with li elements are split into a title and a submenu ul.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.licensing.ConfluenceLicenseMacro;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Map;

/**
 * Renders a single menu item, wrapping any nested list items in a sub-menu.
 */
public class MenuItemMacro extends ConfluenceLicenseMacro
{
    /**
     * Body render mode shared by every instance and returned from getBodyRenderMode.
     */
    private static final RenderMode rm=RenderMode.suppress(259L);
    
    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#isInline()
     */
    public boolean isInline()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#hasBody()
     */
    public boolean hasBody()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#getBodyRenderMode()
     */
    public RenderMode getBodyRenderMode()
    {
        return rm;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#execute(java.util.Map, java.lang.String, com.atlassian.renderer.RenderContext)
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        boolean hideAnon="true".equalsIgnoreCase((String)parameters.get("hideanon"));
        if (hideAnon)
        {
            User user = AuthenticatedUserThreadLocal.getUser();
            if (user==null)
                return "";
        }

        
        if (body==null)
            body="";
        
        // class and subclass are escaped and appended after the fixed menuitem and submenu class
        // names. id and subid become whole " id='...'" fragments, so an absent value adds nothing.
        String liClass=(String)parameters.get("class");
        if (liClass==null)
            liClass="";
        else
            liClass=encodeAttribute(liClass);

        String ulClass=(String)parameters.get("subclass");
        if (ulClass==null)
            ulClass="";
        else
            ulClass=encodeAttribute(ulClass);

        String liID=(String)parameters.get("id");
        if (liID==null)
            liID="";
        else
            liID=" id='"+encodeAttribute(liID)+"'";
        
        String ulID=(String)parameters.get("subid");
        if (ulID==null)
            ulID="";
        else
            ulID=" id='"+encodeAttribute(ulID)+"'";
        
        String autohide=(String)parameters.get("autohide");
        
        String custom = (String)parameters.get("custom");
        // custom=true defaults autohide to false, so a custom item is kept even without a link.
        if ("true".equalsIgnoreCase(custom) && autohide==null)
        	autohide="false";

        // Strip an enclosing span and empty lists from the body
        if (body.indexOf("span")>-1)
        {
            // Only the text up to and including the first span opening tag, and from the last
            // closing span tag onward, is removed. For example, "<span class="x"><a>..</a></span>"
            // becomes "<a>..</a>".
            body=body.replaceAll("^[^<]*<span[^>]*>","");
            body=body.replaceAll("</span>[^<]*$","");
        }
        if (body.indexOf("<ul></ul>")>-1)
        {
            body=body.replaceAll("<ul></ul>","");
        }
            
        // An item survives when it contains a link or when autohide is false or disabled. disabled
        // without a link also adds the disabled class.
        if ("false".equalsIgnoreCase(autohide)
        || "disabled".equalsIgnoreCase(autohide)
		|| body.indexOf("</a>")>-1)
        {
            if ("disabled".equalsIgnoreCase(autohide) && body.indexOf("</a>")<0)
            {
                liClass+=" disabled";
            }
            // Custom items and bodies without list items are returned as one li, with custom ones
            // wrapped in a custom-menuitem div. flat=true returns just the body, without the li.
            if ("true".equalsIgnoreCase(custom) || body.indexOf("</li>")<0)
            {
                if ("true".equalsIgnoreCase(custom))
                	body="<div class=\"custom-menuitem\">"+body+"</div>";
                if ("true".equalsIgnoreCase((String)parameters.get("flat")))
	                return body;
                return "<li class=\"menuitem "+liClass+"\""+liID+">"+body+"</li>";
            }
            StringBuffer output=new StringBuffer();
            boolean flat = "true".equalsIgnoreCase((String)parameters.get("flat"));
            // Text before the first li, or before an earlier ul, becomes the item title. When a ul
            // already opens the sub-list, that ul is kept and no extra submenu ul is added.
            int i=body.indexOf("<li");
            String title;
            boolean addUl;
            int uli = body.indexOf("<ul");
            if (uli>-1 && uli<i)
            {
                title=body.substring(0,uli).trim();
                body=body.substring(uli);
                addUl=false;
            }
            else
            {
	            title=body.substring(0,i).trim();
	            body=body.substring(i);
	            addUl=true;
            }
            if (!flat)
            {
				boolean notitle = "true".equalsIgnoreCase((String)parameters.get("notitle"));
				// An empty title becomes No Title unless notitle=true.
				if (title.length()<1 && !notitle)
				{
					title="No Title";
				}
            	output.append("<li class=\"menuitem "+liClass+"\""+liID+">"+title);
            }
            
			// Strip double seperators
			body=body.replaceAll("(<li class=\"menu-separator[^>]*> *</li>)([^<]*<li class=\"menu-separator[^>]*> *</li>)+[^<]*","$1");
			// Strip seperators with other html in-between
			body=body.replaceAll("(<li class=\"menu-separator[^>]*> *</li>)([^<]|(?!<li)<)*(<li class=\"menu-separator[^>]*> *</li>)+[^<]*","$1");
			// Strip leading/trailing separators
			body=body.replaceFirst("^[^<]*<li class=\"menu-separator[^>]*> *</li>[^<]*","");
			// This is the last of four separator clean-ups, the same ones the menu bar applies,
			// here run on the sub-list items.
			body=body.replaceFirst("<li class=\"menu-separator[^>]*> *</li>[^<]*$","");

            // With flat=true the outer li and title are dropped, leaving only the sub-list,
            // wrapped in the submenu ul when one is added.
            if (addUl)
            	output.append("<ul class=\"submenu "+ulClass+"\""+ulID+">");
            output.append(body);
            if (addUl)
            	output.append("</ul>");
            if (!flat)
            	output.append("</li>");
            return output.toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * Escapes & < > " and ' as entities for use inside quoted attributes, including the
     * single-quoted id fragments built above.
     */
    private static String encodeAttribute(String value)
    {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
