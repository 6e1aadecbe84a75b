/*
 * Covers the mail tools: showing a stored mail inside a page with the includemail macro, and
 * exporting a mail to a new child page. Setup writes a text file, then stores one mail in DOC with
 * that file attached and an HTML body. The id the Host prints for it is kept in mailId. Tests
 * check the rendered HTML, the created page and its attachment through ContainerManager
 * components, and the export action's refusals.
 */
package com.zaldaria.confluence.mailtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Scripts.last;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;

public class MailToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private String mailId;

    @Before
    public void boot() throws Exception {
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "Attached notes".getBytes("UTF-8"));
        host = new Host();
        String out = host.runScript("user admin admin\nuser alice\nlogin admin\nspace DOC \"Documentation\"\npage DOC \"Home\"\nHome\n.\n"
                + "mail DOC \"Re: Release plans\" from=bob@example.com to=team@example.com attach=" + notes + "\n"
                + "<p>The release is <b>ready</b>.</p>\n> older text\n.\n");
        // The greedy regex keeps the digits from the last line of the form "mail <id> ", so a line
        // "mail 7 ..." leaves "7". If no line matches, the whole output is left unchanged.
        mailId = out.replaceAll("(?s).*\nmail (\\d+) .*", "$1");
    }

    @Test
    public void mailIsShownInsideAPage() throws Exception {
        // One page holds the real mail and an id with no mail, split by a literal |, so both
        // results appear in a single render.
        String out = last(host, "page DOC \"Mail page\"\n{includemail:" + mailId + "}|{includemail:4242}\n.\nrender DOC \"Mail page\"\n");
        assertTrue(out, out.contains("<h3 class=\"mail-subject\">Re: Release plans</h3>") && out.contains("<td>bob@example.com</td>")
                && out.contains("<td>team@example.com</td>") && out.contains("<th>Sent</th><td>"));
        // The body is shown as stored, with its HTML kept and the quoted line left as text.
        assertTrue(out, out.contains("<div class=\"mail-body\"><p>The release is <b>ready</b>.</p>\n> older text</div>"));
        // The preceding > shows that the link text drops the "Re: " prefix.
        assertTrue(out, out.contains(">Release plans</a>"));
        // The error stands right after the |, in the place of the second macro.
        assertTrue(out, out.contains("|ERROR: unable to locate mail for id '4242'"));
    }

    @Test
    public void mailIsExportedToAChildPageWithItsAttachments() throws Exception {
        // The parent is given as id:DOC:Home, while a plain number is tried later among the
        // refusals.
        String export = "action /plugins/builder/exportmailtopage.action mailId=" + mailId + " spaceKey=DOC parentId=id:DOC:Home\n";
        String out = last(host, export);
        assertTrue(out, out.contains("result: success") && out.contains("/pages/viewpage.action?pageId="));
        PageManager pages = (PageManager) ContainerManager.getComponent("pageManager");
        // The new page is titled "Mail - " followed by the mail id.
        Page page = pages.getPage("DOC", "Mail - " + mailId);
        assertEquals(pages.getPage("DOC", "Home"), page.getParent());
        // Its body lists the headers as a wiki table and embeds the mail itself through
        // includemail.
        assertTrue(page.getContent(), page.getContent().contains("|| From | bob@example.com |") && page.getContent().contains("{includemail:" + mailId + "}"));
        List attachments = ((AttachmentManager) ContainerManager.getComponent("attachmentManager")).getAttachments(page);
        // The mail's one attachment must be copied with its name and contents.
        assertEquals(1, attachments.size());
        assertEquals("notes.txt", ((Attachment) attachments.get(0)).getFileName());
        assertEquals("Attached notes", new String(((Attachment) attachments.get(0)).getContentsAsStream().readAllBytes(), "UTF-8"));
        // A second export under the same parent must not clash, so its title gains " (2)".
        last(host, export);
        assertTrue(pages.getPage("DOC", "Mail - " + mailId + " (2)") != null);
    }

    @Test
    public void exportRefusesWhatItChecks() throws Exception {
        String mail = "mailId=" + mailId;
        // Each check leaves out one input in turn: the space, a known space, the parent, a known
        // parent and a known mail.
        assertTrue(last(host, "action /plugins/builder/exportmailtopage.action " + mail + "\n").contains("You MUST specify a spaceKey"));
        assertTrue(last(host, "action /plugins/builder/exportmailtopage.action " + mail + " spaceKey=NOSUCH\n").contains("Invalid spaceKey: NOSUCH"));
        assertTrue(last(host, "action /plugins/builder/exportmailtopage.action " + mail + " spaceKey=DOC\n").contains("You MUST specify a parent page"));
        assertTrue(last(host, "action /plugins/builder/exportmailtopage.action " + mail + " spaceKey=DOC parentId=4242\n").contains("Unable to locate parent page using Id: 4242"));
        assertTrue(last(host, "action /plugins/builder/exportmailtopage.action mailId=4242 spaceKey=DOC parentId=id:DOC:Home\n").contains("unable to locate mail for id '4242'"));
        // After logout, the export is refused for lack of page-creation permission.
        assertTrue(last(host, "logout\naction /plugins/builder/exportmailtopage.action " + mail + " spaceKey=DOC parentId=id:DOC:Home\n")
                .contains("You do not have permission to create pages within this space"));
    }
}
