/*
 * Starts one weblogic.Server process, from the jar that holds weblogic.appc, and shares it across
 * every test in the class. The tests drive publish operations through the example with settings
 * that can be overridden per test. Every line the server prints is collected into console. Most
 * assertions compare the positions of lines such as "deployed shop" to prove the order in which
 * the server saw operations. Others check the module list a command prints, or the CoreException
 * and status codes a failure carries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.wls.core.server.IJ2EEDeploymentHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The publish jobs through the helper, joined as the example joins it, against the
 * stand-in server started on a free loopback port.
 */
public class PublishJobsTest {

    /**
     * One folder serves the whole class, so the domain and every project the tests create share
     * one root, and folder names passed to newFolder must not repeat across tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started once in startServer and destroyed in stopServer, and every test talks to this one
     * process.
     */
    static Process server;

    /**
     * Synchronized because the reader thread appends lines while the tests read them through
     * line().
     */
    static final List<String> console = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Base settings, filled in by startServer. example() clones them, so one test's overrides
     * never reach another test.
     */
    static Properties settings = new Properties();

    @BeforeClass
    public static void startServer() throws Exception {
        File domain = tmp.newFolder("domain");
        // Port 0 lets the OS pick a free port. The socket is closed at once so the server process
        // can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The file goes into the folder that becomes the server's working directory. It carries
        // the free port and the domain values that the settings below repeat.
        write(domain, "stand-in.properties", "domain.name=testdomain\ndomain.version=10.3\nserver.name=AdminServer\n"
                + "listen.port=" + port + "\nadmin.user=weblogic\nadmin.password=secret1\n");
        String java = System.getProperty("java.home") + "/bin/java";
        // redirectErrorStream merges stderr into stdout, so the single reader thread sees every
        // line and neither pipe fills up unread.
        server = new ProcessBuilder(java, "-cp", stubsJar().getPath(), "weblogic.Server").directory(domain)
                .redirectErrorStream(true).start();
        // Released by the first output line containing "listening", and startup waits on it.
        CountDownLatch listening = new CountDownLatch(1);
        // Drains the server's output for as long as the process runs and keeps every line for the
        // order checks. A read failure just ends the loop.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    console.add(line);
                    if (line.contains("listening"))
                        listening.countDown();
                }
            } catch (Exception e) {
                // the server stopped
            }
        });
        // A daemon thread, so the reader cannot keep the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        // Waits at most 60 seconds. On a timeout, the failure message includes everything the
        // server has printed so far.
        assertTrue("stand-in server did not start: " + console, listening.await(60, TimeUnit.SECONDS));

        // Key and value pairs. Host, port, names, domain folder and administrator must match the
        // properties file above for the server checks to pass. split.src.ear is true so the
        // generated EAR step runs unless a test overrides it.
        String[] values = { "host", "127.0.0.1", "port", "" + port, "server.name", "AdminServer", "domain.name",
                "testdomain", "domain.version", "10.3", "domain.dir", domain.getPath(), "admin.user", "weblogic",
                "admin.password", "secret1", "temp.dir", tmp.newFolder("temp").getPath(), "split.src.ear", "true",
                "runtime.home", tmp.getRoot().getPath(), "library.path", tmp.newFolder("libraries").getPath() };
        // Steps by two: values[i] is the key and values[i + 1] is its value.
        for (int i = 0; i < values.length; i += 2)
            settings.setProperty(values[i], values[i + 1]);
    }

    @AfterClass
    public static void stopServer() {
        // Ending the process closes its output, which ends the reader loop.
        server.destroy();
    }

    static File stubsJar() throws Exception {
        // Resolves the jar or folder that loaded weblogic.appc from its code source. toURI turns
        // the URL into a form File accepts, so escaped characters in the path are decoded.
        return new File(Class.forName("weblogic.appc").getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    static File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        // Parent folders are made first, so a path such as orders.jar/META-INF/ejb-jar.xml creates
        // nested folders.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    static Example example(String... overrides) {
        // Each example gets its own copy of the base settings. Overrides come as key and value
        // pairs, so example("port", "1234") replaces only the port.
        Properties p = (Properties) settings.clone();
        for (int i = 0; i < overrides.length; i += 2)
            p.setProperty(overrides[i], overrides[i + 1]);
        return new Example(p);
    }

    /** A web project; with a library, its weblogic.xml refers to the library "shared". */
    static File web(File parent, String name, boolean library) throws Exception {
        // Built with File rather than newFolder, so an existing folder is written over instead of
        // refused, and one name can be used under different parents.
        File dir = new File(parent, name);
        write(dir, "WEB-INF/web.xml", "<web-app/>");
        write(dir, "index.jsp", "<html/>");
        if (library) {
            // Refers to the library shared at specification 1.0, the library that sharedLibrary
            // and CompileTest build.
            write(dir, "WEB-INF/weblogic.xml", "<weblogic-web-app><library-ref><library-name>shared</library-name>"
                    + "<specification-version>1.0</specification-version></library-ref></weblogic-web-app>");
        }
        return dir;
    }

    /** An EAR project holding a web module "web" and an EJB module "orders". */
    static File ear(String name) throws Exception {
        File dir = tmp.newFolder(name);
        // The EAR holds web.war and orders.jar as unpacked folders whose names end like archive
        // files.
        write(dir, "META-INF/application.xml", "<application><module><web><web-uri>web.war</web-uri>"
                + "<context-root>web</context-root></web></module><module><ejb>orders.jar</ejb></module></application>");
        web(dir, "web.war", false);
        write(dir, "orders.jar/META-INF/ejb-jar.xml", "<ejb-jar/>");
        return dir;
    }

    static int line(String text) {
        for (int i = 0; i < console.size(); i++) {
            // Matches a console line exactly, or the same text followed by a space and a
            // parenthesis, and returns the first index, or -1 when there is none. For example,
            // "deployed shop (1 module)" matches line("deployed shop"), but "deployed shopping"
            // does not.
            if (console.get(i).equals(text) || console.get(i).startsWith(text + " ("))
                return i;
        }
        return -1;
    }

    static int code(CoreException e) {
        return findCode(e.getStatus());
    }

    /** The first code other than 0 in the status tree. */
    static int findCode(IStatus status) {
        // Depth first: a node's own nonzero code wins, otherwise the first child subtree that has
        // one. For a root coded 0 whose children are coded 0 and 5004, the result is 5004.
        if (status.getCode() != 0)
            return status.getCode();
        for (IStatus child : status.getChildren()) {
            if (findCode(child) != 0)
                return findCode(child);
        }
        return 0;
    }

    @Test
    public void deployPublishesTheSharedLibraryFirst() throws Exception {
        // Places the library folder shared, specification 1.0 and implementation 1.0.2, in
        // library.path before publishing a project that refers to it.
        sharedLibrary();
        String out = example().run("deploy", web(tmp.getRoot(), "shop", true).getPath());

        assertTrue(out, out.contains("war:shared#1.0@1.0.2/") && out.contains("war:shop/"));
        // The library's deployed line must exist and must come before the project's.
        assertTrue(console.toString(), line("deployed shared#1.0@1.0.2") >= 0
                && line("deployed shared#1.0@1.0.2") < line("deployed shop"));
    }

    static void sharedLibrary() throws Exception {
        File lib = new File(settings.getProperty("library.path"), "shared");
        // The manifest's Extension-Name and the two versions are what identify this folder as
        // library shared 1.0 with implementation 1.0.2.
        write(lib, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nExtension-Name: shared\n"
                + "Specification-Version: 1.0\nImplementation-Version: 1.0.2\n");
        write(lib, "WEB-INF/web.xml", "<web-app/>");
    }

    @Test
    public void distributeAndStartStartsTheModule() throws Exception {
        example().run("distribute", web(tmp.getRoot(), "catalog", false).getPath());
        // The server's start line for the module must come after its deploy line.
        assertTrue(console.toString(), line("started catalog") > line("deployed catalog"));
    }

    @Test
    public void redeployOfAWebModuleRedeploysItUnderItsId() throws Exception {
        File web = web(tmp.getRoot(), "blog", false);
        // The first run deploys blog, so that the second run has something to redeploy.
        example().run("deploy", web.getPath());
        example().run("redeploy", web.getPath());
        assertTrue(console.toString(), line("redeployed blog") > line("deployed blog"));
    }

    @Test
    public void redeployOfChangedEarChildrenRedeploysEachChild() throws Exception {
        File ear = ear("bank");
        example().run("deploy", ear.getPath());
        // --children names the changed child modules. Each child is redeployed under the EAR's
        // name: the web module by its context root, web, and the EJB module by its uri,
        // orders.jar.
        example().run("redeploy", ear.getPath(), "--children=web,orders");
        assertTrue(console.toString(), line("redeployed bank/web") > 0 && line("redeployed bank/orders.jar") > 0);
        // "redeployed bank/web" does not count as "redeployed bank", because line only accepts a
        // following space and parenthesis. So -1 means the EAR itself was never redeployed.
        assertEquals(-1, line("redeployed bank"));
    }

    @Test
    public void fullRedeployOfAnEarUndeploysThenDeploys() throws Exception {
        File ear = ear("store");
        example().run("deploy", ear.getPath());
        // --full makes the EAR be undeployed and then deployed again, and afterwards it is listed
        // again as ear:store/.
        String out = example().run("redeploy", ear.getPath(), "--full");
        assertTrue(console.toString(), line("undeployed store") > line("deployed store"));
        assertTrue(out, out.contains("ear:store/"));
    }

    @Test
    public void redeployOfAModuleNotOnTheServerDeploysIt() throws Exception {
        // fresh was never deployed, so the redeploy must deploy it, and it then appears in the
        // list.
        String out = example().run("redeploy", web(tmp.getRoot(), "fresh", false).getPath());
        assertTrue(out, out.contains("war:fresh/"));
    }

    @Test
    public void undeployRemovesByModuleAndByNameAndRefusesAnUnknownName() throws Exception {
        File first = web(tmp.getRoot(), "first", false);
        File second = web(tmp.getRoot(), "second", false);
        example().run("deploy", first.getPath());
        example().run("deploy", second.getPath());

        // Undeploys by project path. The command's output starts with the boolean result.
        assertTrue(example().run("undeploy", first.getPath()).startsWith("undeployed: true"));
        // Undeploys by name. Afterwards, neither web module remains in the printed list.
        String out = example().run("undeploy", "second");
        assertTrue(out, out.startsWith("undeployed: true") && !out.contains("war:second/") && !out.contains("war:first/"));
        // An unknown name is answered with false, not with an exception.
        assertTrue(example().run("undeploy", "nosuchmodule").startsWith("undeployed: false"));
    }

    @Test
    public void autoGeneratedEarReplacesTheStandaloneWebModules() throws Exception {
        File parent = tmp.newFolder("auto");
        File one = web(parent, "one", false);
        // one is deployed on its own first. The generated EAR publish must remove it and publish
        // it inside the EAR together with two.
        example().run("deploy", one.getPath());

        String out = example().run("autoear", one.getPath(), web(parent, "two", false).getPath());

        // Both web modules are listed under the EAR name _workshop_auto_generated_ear_, and one is
        // no longer listed on its own.
        assertTrue(out, out.contains("war:_workshop_auto_generated_ear_/one/")
                && out.contains("war:_workshop_auto_generated_ear_/two/") && !out.contains("war:one/"));
        // The EAR may start only after the standalone copy of one was undeployed.
        assertTrue(console.toString(), line("started _workshop_auto_generated_ear_") > line("undeployed one"));
    }

    @Test
    public void autoGeneratedEarIsSkippedWhenTheServerDoesNotAskForIt() throws Exception {
        // With split.src.ear set to false, the EAR step must not publish three inside the
        // generated EAR.
        String out = example("split.src.ear", "false").run("autoear", web(tmp.newFolder("noear"), "three", false)
                .getPath());
        assertTrue(out, !out.contains("_workshop_auto_generated_ear_/three/"));
    }

    @Test
    public void autoGeneratedEarEndsThePublishCycleWhenALibraryIsMissing() throws Exception {
        // four refers to shared, which exists. five refers to absent, which library.path does not
        // hold.
        sharedLibrary();
        File parent = tmp.newFolder("unresolved");
        File missing = web(parent, "five", false);
        write(missing, "WEB-INF/weblogic.xml", "<weblogic-web-app><library-ref><library-name>absent</library-name>"
                + "</library-ref></weblogic-web-app>");
        Example example = example();
        // The helper is used directly here, so initialize has to run before the generated EAR
        // publish.
        IJ2EEDeploymentHelper helper = example.plugin.getJ2EEDeploymentHelper();
        assertFailsRestoringJndi("the missing library", () -> {
            helper.initialize(example.weblogicServer);
            // The publish must fail with a CoreException and still leave the JNDI provider URL as
            // it was set before the call.
            example.autoGeneratedEar(helper, List.of(web(parent, "four", true).getPath(), missing.getPath()));
            return null;
        });
    }

    @Test
    public void aPublishToAnUnreachableServerRestoresTheJndiProperties() throws Exception {
        File web = web(tmp.newFolder("down"), "six", false);
        assertFailsRestoringJndi("the unreachable server",
                () -> example("port", "" + closedPort()).run("deploy", web.getPath()));
    }

    /** Runs a publish that must fail; the JNDI properties cleared for its cycle are restored when it ends. */
    static void assertFailsRestoringJndi(String failure, Callable<?> publish) throws Exception {
        // A known provider URL is set first, and the catch checks that the URL survived the failed
        // publish.
        System.setProperty(Context.PROVIDER_URL, "t3://elsewhere:7001");
        try {
            // An exception other than CoreException propagates and fails the test, and a normal
            // return reaches fail.
            publish.call();
            fail(failure + " was not reported");
        } catch (CoreException e) {
            assertEquals("t3://elsewhere:7001", System.getProperty(Context.PROVIDER_URL));
        } finally {
            // Cleared whatever the outcome, so later tests start with no provider URL.
            System.clearProperty(Context.PROVIDER_URL);
        }
    }

    @Test
    public void listShowsApplicationsWithTheirChildren() throws Exception {
        example().run("deploy", ear("shelf").getPath());
        // The list output is module lines followed by one final line of available names.
        String[] out = example().run("list").split("\n");
        // Every line but the last is one module, such as ear:shelf/, war:shelf/web/ and
        // ejb:shelf/orders.jar/.
        List<String> modules = List.of(out).subList(0, out.length - 1);
        assertTrue(modules.toString(), modules.containsAll(List.of("ear:shelf/", "war:shelf/web/", "ejb:shelf/orders.jar/")));
        String names = out[out.length - 1];
        // The last line joins the names, each followed by a semicolon.
        assertTrue(names, names.contains("ear:shelf/;") && names.contains("ejb:shelf/orders.jar/;")
                && names.contains("war:shelf/web/;"));
    }

    @Test
    public void validateRemoteAcceptsTheConfiguredDomain() throws Exception {
        // The baseline waits for the count to reach zero, so leftover connections from earlier
        // tests are counted before validation runs.
        long before = jmxClients(0);
        assertTrue(example().run("validate").startsWith("OK"));
        // Validation must leave no more client connections open than there were before it.
        assertTrue("the connection is closed", jmxClients(before) <= before);
    }

    /** Open JMX client connections: each has a heartbeat thread, which ends soon after a close. */
    static long jmxClients(long expected) throws InterruptedException {
        long count = 0;
        // Polls up to 100 times, 50 ms apart, for about five seconds in all. It returns as soon as
        // the count is at or below expected, and otherwise returns the last count seen.
        for (int i = 0; i < 100; i++) {
            count = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().startsWith("JMX client heartbeat")).count();
            if (count <= expected)
                break;
            Thread.sleep(50);
        }
        return count;
    }

    @Test
    public void validateRemoteReportsMismatchBadPasswordAndNoServer() throws Exception {
        IJ2EEDeploymentHelper helper = example().plugin.getJ2EEDeploymentHelper();
        // Each case overrides one setting: another domain name, another domain folder, a wrong
        // password, and a port nothing listens on.
        String[][] cases = { { "domain.name", "otherdomain" }, { "domain.dir", tmp.newFolder("elsewhere").getPath() },
                { "admin.password", "wrong" }, { "port", "" + closedPort() } };
        // Expected codes in case order. Both domain mismatches give 5003.
        int[] codes = { 5003, 5003, 5002, 5000 };
        for (int i = 0; i < cases.length; i++) {
            Example example = example(cases[i]);
            // The overridden key is the assertion message, so a failure names its case.
            assertEquals(cases[i][0], codes[i], helper.validateRemote(example.weblogicServer).getCode());
        }
        // An unreachable server is a JMX failure whose cause carries the connection code.
        IStatus unreachable = helper.validateRemote(example(cases[3]).weblogicServer);
        // Beyond the top-level 5000 checked in the loop, the status wraps a CoreException whose
        // own status carries 5001.
        assertEquals(5001, ((CoreException) unreachable.getException()).getStatus().getCode());
    }

    static int closedPort() throws Exception {
        // The OS hands out a free port and the socket closes on return, so nothing listens there
        // when the test uses it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void credentialsComeFromTheDomain() throws Exception {
        // The administrator reported here is the one the properties file in the domain folder
        // names.
        assertEquals("user weblogic, password secret1", example().run("credentials"));
        IJ2EEDeploymentHelper helper = example().plugin.getJ2EEDeploymentHelper();
        String domain = settings.getProperty("domain.dir");
        // Two passes, user name first and then password. Each must fail for Managed1, which is not
        // the domain's server, with that name in the message.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0)
                    helper.getAdminUsername(domain, "Managed1");
                else
                    helper.getAdminPassword(domain, "Managed1");
                fail();
            } catch (CoreException e) {
                assertTrue(e.getStatus().getMessage(), e.getStatus().getMessage().contains("Managed1"));
            }
        }
    }

    @Test
    public void publishingFailsOnExistingModuleWrongDomainOrServerAndServerErrors() throws Exception {
        File dup = web(tmp.getRoot(), "dup", false);
        example().run("deploy", dup.getPath());
        try {
            // A second deploy of dup must fail, because the server already holds the module.
            example().run("deploy", dup.getPath());
            fail();
        } catch (CoreException e) {
            assertTrue(e.getStatus().getMessage(), e.getStatus().getMessage().contains("already exists"));
        }

        // Managed1's domain folder names the same administrator, but the server answering is AdminServer.
        File managed = tmp.newFolder("managed");
        write(managed, "stand-in.properties", "server.name=Managed1\nadmin.user=weblogic\nadmin.password=secret1\n");
        // Case 0 names another domain and expects 5003. Case 1 names Managed1 with a domain folder
        // for it and expects 5004. code searches the whole status tree, because the code may sit
        // in a child status.
        String[][] mismatches = { { "domain.name", "otherdomain" },
                { "server.name", "Managed1", "domain.dir", managed.getPath() } };
        int[] codes = { 5003, 5004 };
        for (int i = 0; i < mismatches.length; i++) {
            try {
                // Each case uses a new project, never0 or never1, so no earlier deploy of the same
                // name can interfere.
                example(mismatches[i]).run("deploy", web(tmp.getRoot(), "never" + i, false).getPath());
                fail();
            } catch (CoreException e) {
                assertEquals(codes[i], code(e));
            }
        }

        // An empty folder without any descriptors, and deploying it must fail.
        File broken = tmp.newFolder("broken");
        try {
            example().run("deploy", broken.getPath());
            fail();
        } catch (CoreException e) {
            // The failure for the folder is the first child status. It must name the folder's path
            // and wrap an exception whose cause is an IllegalArgumentException.
            IStatus failure = e.getStatus().getChildren()[0];
            assertTrue(failure.getMessage(), failure.getMessage().contains(broken.getPath()));
            assertTrue(failure.getException().getCause() instanceof IllegalArgumentException);
        }
    }
}
