/*
 * Confluence action that copies a stored mail into a new page under a chosen parent page. execute
 * checks its inputs in a fixed order (space key, space, create permission, parent id, parent page,
 * mail visibility) and stops at the first failure with an action error and ERROR. It then renders
 * the mail through a Velocity template to form the page body, picks a title not yet used in the
 * space, saves the page, copies the mail's attachments onto it when the user may create
 * attachments, and links it under the parent. The managers arrive through the setters and must be
 * set before execute runs; pageId is only filled in on SUCCESS.
 */
package com.zaldaria.confluence.mailtools;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.mail.Mail;
import com.atlassian.confluence.mail.MailContentManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.io.IOUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

public class ExportMailToPageAction extends ConfluenceActionSupport
{
    
    /**
     * Collaborators injected through the setters below; execute uses each of them without a null
     * check.
     */
    private MailContentManager mailContentManager;
    private PermissionManager permissionManager;
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private AttachmentManager attachmentManager;

    /**
     * Request inputs: the target space key, the mail to export and the parent page id; parentId
     * keeps its default 0 when not supplied, which execute rejects.
     */
    private String spaceKey;
    private long mailId;
    private long parentId;
    /**
     * Output only: the id of the created page, left at 0 unless execute reaches SUCCESS.
     */
    private long pageId;

    public String execute() throws MessagingException
    {
        if (spaceKey == null)
        {
            addActionError("You MUST specify a spaceKey");
            return ERROR;
        }

        final Space space = spaceManager.getSpace(spaceKey);
        if (space == null)
        {
            addActionError("Invalid spaceKey: " + spaceKey);
            return ERROR;
        }
        final User user = AuthenticatedUserThreadLocal.getUser();

        if (!permissionManager.hasCreatePermission(user, space, Page.class))
        {
            addActionError("You do not have permission to create pages within this space");
            return ERROR;
        }

        // Ids below 1, including the default 0 of an unset parameter, are treated as missing.
        if (parentId < 1)
        {
            addActionError("You MUST specify a parent page");
            return ERROR;
        }

        Page parentPage = pageManager.getPage(parentId);
        if (parentPage == null)
        {
            addActionError("Unable to locate parent page using Id: "+parentId);
            return ERROR;
        }

        Mail mail = mailContentManager.getMailById(mailId);

        // A mail the user may not view gets the same message as a missing one, so the response
        // does not tell the two cases apart.
        if (mail == null || !permissionManager.hasPermission(user, Permission.VIEW, mail))
        {
            addActionError("unable to locate mail for id '" + mailId + "'");
            return ERROR;
        }

        Map velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("mail", mail);
        // The template receives the mail object plus its creation date already turned into a
        // string.
        velocityContext.put("creationdate", mail.getCreationDate().toString());

        String content = VelocityUtils.getRenderedTemplate("templates/builder/macros/exportmailtopageaction.vm",velocityContext);

        String title = "Mail - " + mailId;
        // Title collision: if 'Mail - 42' exists, the loop tries 'Mail - 42 (2)', then 'Mail - 42
        // (3)' and so on, and takes the first title not found in the space.
        if (pageManager.getPage(spaceKey, title) != null)
        {
            int titleId=2;
            while (pageManager.getPage(spaceKey, title+" ("+titleId+")") != null)
                titleId++;

            title = title+" ("+titleId+")";
        }

        Page newPage = new Page();
        newPage.setTitle(title);
        newPage.setSpace(space);
        newPage.setContent(content);
        // Saved before any attachment is copied, so the page exists even if later attachment
        // copies fail.
        pageManager.saveContentEntity(newPage, null);
        
        //Add attachments if allowed
        if (spacePermissionManager.hasPermission("CREATEATTACHMENT", space, user))
        {
            List mailAttachments = mail.getAttachments();
            for (Iterator iterator = mailAttachments.iterator(); iterator.hasNext();)
            {
                // Each mail attachment is recreated as a new Attachment with the same file name,
                // content type, size and comment, added to the new page and saved with the
                // original's content stream.
                Attachment mailAttachment = (Attachment) iterator.next();
                InputStream mailAttachmentStream = null;

                try
                {
                    mailAttachmentStream = mailAttachment.getContentsAsStream();

                    Attachment attachment = new Attachment(mailAttachment.getFileName(), mailAttachment.getContentType(), mailAttachment.getFileSize(), mailAttachment.getComment());
                    newPage.addAttachment(attachment);

                    attachmentManager.saveAttachment(attachment, null, mailAttachmentStream);
                }
                catch (IOException e)
                {
                    // An IOException on one attachment is recorded as an action error, but the
                    // loop goes on with the rest and execute still returns SUCCESS.
                    addActionError(e.getMessage());
                }
                finally
                {
                    // The stream is closed whether or not the copy succeeded; it is still null
                    // here if getContentsAsStream threw.
                    IOUtils.close(mailAttachmentStream);
                }
            }
        }        

        // Linking under the parent happens last, after the page and its attachments were saved.
        parentPage.addChild(newPage);

        // Exposed through getPageId to the caller after SUCCESS.
        pageId = newPage.getId();

        return SUCCESS;
    }

    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager)
    {
        this.spaceManager = spaceManager;
    }

    public void setMailContentManager(MailContentManager mailContentManager)
    {
        this.mailContentManager = mailContentManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
    }

    public void setSpaceKey(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public void setMailId(long mailId)
    {
        this.mailId = mailId;
    }

    public long getMailId()
    {
        return mailId;
    }

    public void setParentId(long parentId)
    {
        this.parentId = parentId;
    }

    public long getParentId()
    {
        return parentId;
    }

    public long getPageId()
    {
        return pageId;
    }
}
