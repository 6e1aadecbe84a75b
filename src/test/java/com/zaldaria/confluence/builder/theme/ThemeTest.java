/*
 * Checks how pages are drawn under Theme Builder layouts. It drives a standin Host with text
 * scripts and searches the HTML that each command printed. Setup logs in as admin and makes a DOC
 * space with a Home page and a Child page whose body holds a uselayout macro. It then defines
 * layouts blue and print through ManageLayoutsDWR.setLayout, with print naming BLUE as its parent.
 * Later commands refer to both layouts in upper case. The last test reads the xwork session to see
 * which layout id is latched.
 */
package com.zaldaria.confluence.builder.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import static standin.Scripts.outputs;

import com.opensymphony.xwork.ActionContext;

import org.junit.Before;
import org.junit.Test;

import standin.Host;

public class ThemeTest {

    private Host host;

    @Before
    public void boot() throws Exception {
        host = new Host();
        host.runScript("user admin admin\nuser alice\nlogin admin\nspace DOC \"Documentation\"\n"
                + "page DOC \"Home\" labels=intro,guide\nWelcome home.\n\nMore text.\n.\n"
                + "page DOC \"Child\" parent=\"Home\"\n{uselayout:blue}Child text\n.\n"
                + "dwr ManageLayoutsDWR.setLayout {layoutId=blue,name=Blue,header.content=Blue_header,printableLayout=PRINT,"
                + "robotsIndex=false,pragma=cache,expires=30,favicon=/favicon.ico,metaAuthor=true}\n"
                + "dwr ManageLayoutsDWR.setLayout {layoutId=print,parentId=BLUE,name=Print,header.content=Print_header}\n");
    }

    /** Unlicensed, a page is drawn through DEFAULT whatever its space or the request asks for. */
    @Test
    public void unlicensedPageUsesDefaultLayoutAndShowsNotice() throws Exception {
        // Index 1 skips the lockLayout action's output and keeps the view's. The view asks for
        // BLUE, yet the assertions below expect DEFAULT's tags.
        String out = outputs(host, "action /plugins/builder/xmlapi.action command=lockLayout key=DOC\n"
                + "view DOC \"Home\" layoutId=BLUE\n")[1];
        assertTrue(out, out.contains("Invalid theme builder license!") && out.contains("<meta name=\"generator\" content=\"Theme Builder 1.0\">"));
        assertTrue(out, out.contains("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">"));
        assertTrue(out, out.contains("<meta name=\"description\" content=\"Welcome home.\">"));
        assertTrue(out, out.contains("<meta name=\"keywords\" content=\"intro,guide\">"));
        assertTrue(out, out.contains("<div class=\"atb-content\" id=\"atb-content\">\nWelcome home."));
        assertTrue(out, out.contains("<li class=\"breadcrumb breadcrumb2\"> <a href=\"/display/DOC/Home\">Home</a> </li></ol>"));
        assertTrue(out, out.contains("<div class=\"atb-footer\" id=\"atb-footer\">Example Site Designer</div>"));
        assertTrue(out, out.contains(".atb-page {background-color:#FFFFFF;}") && out.contains("var Visibility"));
        // Neither BLUE's header nor a left sidebar may appear, which shows the requested layoutId
        // was not used.
        assertFalse(out, out.contains("Blue_header") || out.contains("atb-leftSidebar\""));
    }

    /** A macro in the body that fixes the layout wins; its tags follow that layout. */
    @Test
    public void layoutFixedByTheBodyDrawsThePage() throws Exception {
        // No layoutId is requested here, so BLUE can only come from the {uselayout:blue} macro in
        // Child's body.
        String out = outputs(host, "view DOC \"Child\"\n")[0];
        assertTrue(out, out.contains("<div class=\"atb-header\" id=\"atb-header\">Blue_header</div>"));
        assertTrue(out, out.matches("(?s).*<meta name=\"robots\" content=\"[^\"]*NOINDEX[^\"]*\">.*"));
        assertTrue(out, out.contains("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"cache\">") && out.contains(" GMT\">"));
        assertTrue(out, out.contains("<link rel=\"shortcut icon\" href=\"/favicon.ico\">"));
        // metaAuthor=true must yield admin, the user logged in when the script made the page.
        assertTrue(out, out.contains("<meta name=\"author\" content=\"admin\">"));
        // Child was made without labels, so no keywords tag may appear.
        assertFalse(out, out.contains("<meta name=\"keywords\""));
    }

    @Test
    public void printableViewSwitchesToThePrintableLayout() throws Exception {
        // decorator=printable must follow BLUE's printableLayout=PRINT, which is seen as
        // Print_header in place of Blue_header.
        String out = outputs(host, "view DOC \"Child\" decorator=printable\n")[0];
        assertTrue(out, out.contains("<div class=\"atb-header\" id=\"atb-header\">Print_header</div>"));
    }

    @Test
    public void latchedLayoutStaysUntilReleased() throws Exception {
        // latch=true stores the layout in the session, and the two plain views after it must leave
        // it there.
        outputs(host, "view DOC \"Home\" latch=true\nview DOC \"Home\"\nview DOC \"Home\"\n");
        assertEquals("DEFAULT", ActionContext.getContext().getSession().get(VelocityHelper.LAYOUT_ID));
        // latch=false must remove the key, so the session lookup after it gives null.
        outputs(host, "view DOC \"Home\" latch=false\n");
        assertNull(ActionContext.getContext().getSession().get(VelocityHelper.LAYOUT_ID));
    }
}
