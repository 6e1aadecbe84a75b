/*
 * Checks the licence admin page and two helpers. The first test drives license.action through one
 * Host script, splits the output on the == marker and then asks ConfluenceLicenseHelper for the
 * resulting state. The second test builds a keystore with the certificate command. The third calls
 * LicenseUtils.formatX500Principal directly.
 */
package com.zaldaria.confluence.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.security.auth.x500.X500Principal;

import net.customware.license.support.LicenseUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;

public class LicensingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** J1: the page shows no licence; a forged file, and an upload without a file, are refused. */
    @Test
    public void licensePageRefusesWhatDoesNotVerify() throws Exception {
        File forged = folder.newFile("forged.lic");
        // A 64-byte file of zeros holds no licence, so its upload must fail.
        Files.write(forged.toPath(), new byte[64]);
        String out = new Host().runScript("user admin admin\nlogin admin\n"
                + "action /admin/builder/license.action\n"
                + "action /admin/builder/license.action upload=Upload file:licenseFile=" + forged + "\n"
                + "action /admin/builder/license.action upload=Upload file:licenseFile=\n"
                + "action /admin/builder/license.action uninstall=Uninstall\n");
        // Part 0 is the text before the first marker and parts 1 and 2 are the user and login
        // commands, so the four license actions are parts 3 to 6.
        String[] parts = out.split("== ");
        assertTrue(parts[3].startsWith("action") && parts[3].contains("result: input\n") && parts[3].contains("No valid license is installed."));
        assertTrue(parts[4].contains("result: error\n") && parts[4].contains("<div class=\"error\">"));
        assertTrue(parts[5].contains("result: error\n") && parts[5].contains("Please choose a license file to upload."));
        assertTrue(parts[6].contains("result: success\n"));
        assertFalse(ConfluenceLicenseHelper.isLicensed());
        // With no licence installed, the status must be -1.
        assertEquals(-1, ConfluenceLicenseHelper.getLicenseStatus().getStatus());
    }

    /** J24: a self-signed certificate in a new store, then imported into it as trusted. */
    @Test
    public void certificateIsCreatedAndImported() throws Exception {
        String store = new File(folder.getRoot(), "test.jks").getPath();
        // The listing must show key test in the new store and a trusted entry test-imported.
        String out = new Host().runScript("certificate " + store + " test \"CN=Tester, OU=QA, DC=example\"\n");
        assertTrue(out, out.contains("certificate CN=Tester, OU=QA, DC=example\n"));
        assertTrue(out, out.contains("\ntest key") && out.contains("\ntest-imported trusted certificate"));
    }

    @Test
    public void principalIsFormattedWithoutDomainParts() {
        // The DC parts are dropped and only the values are kept, joined with ", <br/>".
        assertEquals("Site Builder, <br/>Themes, <br/>Zaldaria",
                LicenseUtils.formatX500Principal(new X500Principal("CN=Site Builder, OU=Themes, O=Zaldaria, DC=example, DC=com")));
    }
}
