/*
 * Block macro that shows a stored mail inside a page, taking the mail id from its first positional
 * parameter. execute looks the mail up, returns a plain error string instead of throwing when it
 * is missing or not viewable by the current user, and otherwise fills a Velocity context with the
 * mail's fields under keys prefixed with M before rendering the includemail template. The excerpt,
 * body and unquoted summary go through the injected SubRenderer in simple-text mode, and the body
 * is also converted to wiki markup through the WysiwygConverter. The sub-renderer, permission
 * manager, mail content manager and converter come from the setters and must be set before execute
 * runs.
 */
package com.zaldaria.confluence.mailtools;

import com.atlassian.confluence.mail.Mail;
import com.atlassian.confluence.mail.MailContentManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.renderer.wysiwyg.WysiwygConverter;

import java.util.Map;

import org.dom4j.io.SAXReader;

/**
 * A macro to display a mail in a Confluence page.
 */
public class IncludeMailMacro extends BaseMacro {
    private static SAXReader reader = new SAXReader();
    private MailContentManager mailContentManager;
    protected SubRenderer subRenderer;
    
    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#execute(java.util.Map, java.lang.String, com.atlassian.renderer.RenderContext)
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        //Obtain mail id
        long id;
        try
        {
            // The value under key "0" is the first positional parameter; a missing value makes
            // parseLong(null) throw NumberFormatException as well, so both a missing and a
            // non-numeric id end in the MacroException.
            id = Long.parseLong((String) parameters.get("0"));
        }
        catch (NumberFormatException e)
        {
            throw new MacroException("A mail id is required.");
        }
        
        //Find mail
        Mail mail = mailContentManager.getMailById(id);
        
        //Complain if mail not found or not viewable.
        if (mail == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, mail))
            return "ERROR: unable to locate mail for id '" + id + "'";
        
        //Setup velocity and render output
        Map velocityContext = MacroUtils.defaultVelocityContext();
        
        // The template must use these keys exactly as written, including
        // Mdisplayablecaononicalsubject.
        velocityContext.put("Mcanonicalsubject", mail.getCanonicalSubject());
        velocityContext.put("Mcreated", mail.getCreationDate());
        velocityContext.put("Mdisplayablecaononicalsubject", mail.getDisplayableCanonicalSubject());
        velocityContext.put("Mdisplayablesubject", mail.getDisplayableSubject());
        
        String excerpt = mail.getExcerpt();
        // The excerpt is rendered with the page's own render context before it reaches the
        // template.
        String renderedExcerpt = subRenderer.render(excerpt, renderContext, RenderMode.SIMPLE_TEXT);
        
        velocityContext.put("Mexcerpt", renderedExcerpt);
        velocityContext.put("Mfrom", mail.getFrom());
        velocityContext.put("MinReplyto", mail.getInReplyTo());

        String messageBody = mail.getMessageBody();
        String renderedBody = subRenderer.render(messageBody, renderContext, RenderMode.SIMPLE_TEXT);
        
        velocityContext.put("Mbody", renderedBody);

        // Strips any text before the first '<' and after the last '>' so only the markup span
        // reaches the converter; for example 'Hi <p>x</p> bye' becomes '<p>x</p>'.
        String trimmedBody = messageBody.replaceAll("\\A[^<]+", "");
        trimmedBody = trimmedBody.replaceAll("[^>]+\\Z", "");

        // The body thus reaches the template twice: rendered as Mbody and as wiki markup in
        // Mwikibody.
        String wikiBody = wysiwygConverter.convertXHtmlToWikiMarkup(trimmedBody);

        velocityContext.put("Mwikibody", wikiBody);

        velocityContext.put("Mid", mail.getMessageId());
        velocityContext.put("Mto", mail.getRecipients());
        velocityContext.put("Msent", mail.getSentDate());
        velocityContext.put("Msubject", mail.getSubject());
        velocityContext.put("Mtitle", mail.getTitle());
        velocityContext.put("Mtype", mail.getType());
        
        String unquoted = mail.getUnquotedTextForSummary();
        String renderedUnquoted = subRenderer.render(unquoted, renderContext, RenderMode.SIMPLE_TEXT);
        
        velocityContext.put("Munquoted", renderedUnquoted);
        velocityContext.put("Murlpath", mail.getUrlPath());
        
        return VelocityUtils.getRenderedTemplate(
                  "templates/macros/includemail.vm",velocityContext);
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#isInline()
     */
    public boolean isInline()
    {
        // Rendered as a block rather than inline.
        return false;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#hasBody()
     */
    public boolean hasBody()
    {
        // Takes no body; the mail is chosen only by the id parameter.
        return false;
    }

    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#getBodyRenderMode()
     */
    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }

    /**
     * Used by confluence to setup the subrenderer
     */
    public void setSubRenderer(SubRenderer subrenderer)
    {
        subRenderer = subrenderer;
    }

    /**
     * Used by execute to check VIEW permission for the current user on the mail.
     */
    private PermissionManager permissionManager;

    /**
     * Used by confluence to set the permissionManager
     */
    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    /**
     * Used by confluence to set the mailContentManager
     */
    public void setMailContentManager(MailContentManager mailContentManager)
    {
        this.mailContentManager = mailContentManager;
    }

    /**
     * Used by execute to turn the trimmed XHTML body into wiki markup.
     */
    private WysiwygConverter wysiwygConverter;

    /**
     * Used by confluence to set the wysiwygConverter
     */
    public void setWysiwygConverter(WysiwygConverter wysiwygConverter)
    {
        this.wysiwygConverter = wysiwygConverter;
    }
}
