/*
 * Tests Service against a file-backed store. Each test copies samples/am-store.txt into a
 * temporary folder and points the am.store and admin credential properties at it. It then checks
 * the file's tab-separated lines after calling Service, either in process or through run. run
 * starts a separate JVM with the same classpath, so main's output and exit code can be captured.
 */
package com.sun.im.identity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File store;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh copy, so changes made by one test never reach another.
        store = tmp.newFile("am-store.txt");
        Files.copy(new File("samples/am-store.txt").toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // These properties serve the in-process calls; run passes its own settings to the child
        // JVM.
        System.setProperty("am.store", store.getPath());
        System.setProperty("am.admin.user", "amadmin");
        System.setProperty("am.admin.password", "secret");
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(store.toPath()), "UTF-8");
    }

    /** Runs the tool's main in its own JVM; returns its output and exit code. */
    private String run(String password, String[] args) throws Exception {
        // Seven fixed words come before the tool's arguments: java, -cp, the classpath, three -D
        // settings and the class name.
        String[] cmd = new String[7 + args.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "-Dam.store=" + store;
        cmd[4] = "-Dam.admin.user=amadmin";
        cmd[5] = "-Dam.admin.password=" + password;
        cmd[6] = Service.class.getName();
        System.arraycopy(args, 0, cmd, 7, args.length);
        // Output and error are merged, and reading to end of stream before waitFor keeps the child
        // from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int c = in.read(); c >= 0; c = in.read()) {
            out.write(c);
        }
        // The output is followed by "exit N", so a silent success reads exactly "exit 0".
        return out.toString() + "exit " + p.waitFor();
    }

    @Test
    public void assignServicesGivesBothToUsersHoldingNeither() throws Exception {
        String before = read();
        // The option is given in upper case here and in lower case in the next test, so both
        // spellings are accepted.
        assertEquals("exit 0", run("secret", new String[] {"-ASSIGN_SERVICES", "-b", "o=example"}));
        // The whole file must equal the old text with a tab, SunPresence, a tab and SunIM appended
        // to alice's and dave's lines only.
        String after = read();
        assertTrue(after.contains("uid=alice,ou=People,o=example\tSunPresence\tSunIM\n"));
        // the sub organization is searched too
        assertTrue(after.contains("uid=dave,ou=People,o=sales,o=example\tSunPresence\tSunIM\n"));
        // bob (both), carol (SunIM) and erin (SunPresence) are left alone
        assertEquals(before.replaceAll("(uid=(alice|dave)[^\n]*)", "$1\tSunPresence\tSunIM"), after);
    }

    @Test
    public void badArgumentsAndWrongCredentials() throws Exception {
        String before = read();
        // -b with no value prints the usage text and exits with 1.
        assertEquals("Usage: Service -assign_services -b baseDn\nexit 1",
                run("secret", new String[] {"-assign_services", "-b"}));
        // With a wrong password the tool reports the failed sign-in but still exits with 0, and
        // the store stays unchanged.
        String out = run("wrong", new String[] {"-assign_services", "-b", "o=example"});
        assertTrue(out, out.startsWith("init exception - authentication failed for amadmin\n"));
        assertTrue(out, out.endsWith("exit 0"));
        assertEquals(before, read());
    }

    @Test
    public void schemaRegistrationRolesAndPolicies() throws Exception {
        assertTrue(Service.exist("SunIM"));
        assertEquals("1.0", Service.getVersion("SunIM"));
        // the DTD named in the schema file is not there: AmXMLHandler must resolve it
        assertEquals("1.0", Service.getSchemaVersion("samples/archive-schema.xml", "IMArchive"));
        assertFalse(Service.exist("IMArchive"));
        // Order matters: add makes IMArchive exist, register attaches it to o=example and the
        // request file runs next. The lines checked below must still be in the store after remove.
        assertTrue(Service.add("samples/archive-schema.xml"));
        assertEquals("1.0", Service.getVersion("IMArchive"));
        Service.register("o=example", "IMArchive");
        assertTrue(Service.processRequestFile("samples/requests.xml"));
        assertTrue(Service.remove("IMArchive"));
        assertFalse(Service.exist("IMArchive"));
        String after = read();
        assertTrue(after.contains("orgservice\to=example\tIMArchive\n"));
        assertTrue(after.contains("role\tcn=IMArchiveUsers,o=example\tdescription\tusers of the IM archive\n"));
        assertTrue(after.contains("rule\to=example\tIMArchiveAccess\tread\tIMArchive\t*\tREAD=allow\n"));
        assertTrue(after.contains("subject\to=example\tIMArchiveAccess\tarchive users\tRole\tcn=IMArchiveUsers,o=example\n"));
    }

    @Test
    public void emptySearchAndBadBaseChangeNothing() throws Exception {
        // Appends an organization with no users, so a search under it finds nobody.
        FileOutputStream out = new FileOutputStream(store, true);
        out.write("org\to=empty\n".getBytes("UTF-8"));
        out.close();
        String before = read();
        // An empty organization, an unknown base and a null base must all leave the file byte for
        // byte as it was.
        Service.assignServicesToUsers("o=empty");
        Service.assignServicesToUsers("o=nowhere");
        Service.assignServicesToUsers(null);
        assertEquals(before, read());
    }

    @Test
    public void malformedRequestFilesAddNoPolicy() throws Exception {
        File req = tmp.newFile("req.xml");
        // Truncated XML makes processRequestFile return false.
        Files.write(req.toPath(), "<Requests><OrganizationRequests".getBytes("UTF-8"));
        assertFalse(Service.processRequestFile(req.getPath()));
        // an empty Value spoils the rule; a Subjects without Subject leaves no subject
        String policy = "<Requests><OrganizationRequests DN='o=example'><CreatePolicy createDN='o=example'>"
                + "<Policy name='p'><Rule name='r'><ServiceName name='SunIM'/><ResourceName name='*'/>"
                + "<AttributeValuePair><Attribute name='a'/><Value>%s</Value></AttributeValuePair></Rule>"
                + "<Subjects>%s</Subjects></Policy></CreatePolicy></OrganizationRequests></Requests>";
        String subject = "<Subject name='s' type='Role'><AttributeValuePair><Value>v</Value></AttributeValuePair></Subject>";
        // The first body has a rule with an empty Value and a valid subject, the second a valid
        // rule and empty Subjects. Both files are accepted, yet neither may write a policy line.
        String[] bodies = {String.format(policy, "", subject), String.format(policy, "x", "")};
        for (int i = 0; i < bodies.length; i++) {
            Files.write(req.toPath(), bodies[i].getBytes("UTF-8"));
            assertTrue(Service.processRequestFile(req.getPath()));
        }
        assertFalse(read().contains("policy\t"));
    }

    @Test
    public void policyRequestAloneAddsThePolicy() throws Exception {
        Service._ssoToken = null;   // no token cached by an earlier call
        File req = tmp.newFile("policy.xml");
        Files.write(req.toPath(), ("<Requests><OrganizationRequests DN='o=example'><CreatePolicy createDN='o=example'>"
                + "<Policy name='p' referralPolicy='false' description='d'><Rule name='r'><ServiceName name='SunIM'/>"
                + "<ResourceName name='*'/><AttributeValuePair><Attribute name='READ'/><Value>allow</Value></AttributeValuePair></Rule>"
                + "<Subjects><Subject name='s' type='Role'><AttributeValuePair><Attribute name='Values'/><Value>cn=r,o=example</Value>"
                + "</AttributeValuePair></Subject></Subjects></Policy></CreatePolicy></OrganizationRequests></Requests>").getBytes("UTF-8"));
        // With a complete rule and one Role subject, the subject line holds the organization,
        // policy name, subject name, type and value.
        assertTrue(Service.processRequestFile(req.getPath()));
        assertTrue(read().contains("subject\to=example\tp\ts\tRole\tcn=r,o=example\n"));
    }
}
