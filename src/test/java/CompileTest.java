/*
 * Exercises the example's compile command. Each test builds a fresh runtime home whose
 * server/lib/weblogic.jar is a copy of the jar that holds weblogic.appc on the test classpath. The
 * test then checks the text the command returns, which starts with the compiler's exit code and
 * includes the compiler's output. The two path arguments are the project folder and the archive
 * handed to the compiler.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * weblogic.appc run in its own JVM from the project's WebLogic runtime, joined as the example
 * joins it.
 */
public class CompileTest {

    /**
     * Each test gets its own root, so the fixed folder names wlhome, libraries and site never
     * clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The example with a runtime whose server/lib holds the stand-in WebLogic jar. */
    Example example() throws Exception {
        File home = tmp.newFolder("wlhome");
        new File(home, "server/lib").mkdirs();
        // The runtime is expected to find weblogic.jar under server/lib. The copy comes from the
        // location PublishJobsTest.stubsJar resolves.
        Files.copy(PublishJobsTest.stubsJar().toPath(), new File(home, "server/lib/weblogic.jar").toPath());
        Properties settings = new Properties();
        settings.setProperty("runtime.home", home.getPath());
        settings.setProperty("library.path", tmp.newFolder("libraries").getPath());
        settings.setProperty("temp.dir", tmp.getRoot().getPath());
        settings.setProperty("domain.dir", tmp.getRoot().getPath());
        return new Example(settings);
    }

    @Test
    public void aGoodWebArchiveCompiles() throws Exception {
        Example example = example();
        File web = PublishJobsTest.web(tmp.getRoot(), "site", false);
        String out = example.run("compile", web.getPath(), web.getPath());
        // The exit code is read from the start of the output, and the page name must appear as
        // well, which shows the compiler's report is passed through.
        assertTrue(out, out.startsWith("appc returned 0") && out.contains("index.jsp"));
    }

    @Test
    public void aBrokenArchiveFails() throws Exception {
        Example example = example();
        File web = PublishJobsTest.web(tmp.getRoot(), "bad", false);
        // Overwriting web.xml with an unclosed element makes the descriptor unparsable. The result
        // must be -1, and the output must name the file.
        Files.writeString(new File(web, "WEB-INF/web.xml").toPath(), "<web-app>");
        String out = example.run("compile", web.getPath(), web.getPath());
        assertTrue(out, out.startsWith("appc returned -1") && out.contains("web.xml"));
    }

    @Test
    public void outputLongerThanOneReadIsKeptWhole() throws Exception {
        Example example = example();
        File web = PublishJobsTest.web(tmp.getRoot(), "pages", false);
        // Forty pages with 200-digit names make the output much longer than one read of the
        // process stream. For i = 39 the name is 198 zeros, then 39, then .jsp, and finding it
        // shows the last part of the output was kept.
        for (int i = 0; i < 40; i++) {
            PublishJobsTest.write(web, String.format("%0200d.jsp", i), "<html/>");
        }
        String out = example.run("compile", web.getPath(), web.getPath());
        assertTrue(out, out.startsWith("appc returned 0") && out.contains(String.format("%0200d.jsp", 39)));
    }

    @Test
    public void anArchiveThatCannotBeReachedFails() throws Exception {
        Example example = example();
        File web = PublishJobsTest.web(tmp.getRoot(), "site", false);
        // The project folder exists but the archive path given to the compiler does not, and that
        // must also give -1.
        String out = example.run("compile", web.getPath(), new File(tmp.getRoot(), "missing/site.war").getPath());
        assertTrue(out, out.startsWith("appc returned -1"));
    }

    @Test
    public void theCompilerIsHandedTheExplodedLibrary() throws Exception {
        Example example = example();
        // A library archive in library.path whose manifest names it shared at specification 1.0,
        // which matches the reference web(..., true) writes.
        File archive = new File(example.settings.getProperty("library.path"), "shared.war");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\nExtension-Name: shared\nSpecification-Version: 1.0\n".getBytes());
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write("<web-app/>".getBytes());
        }
        File web = PublishJobsTest.web(tmp.getRoot(), "portal", true);
        String out = example.run("compile", web.getPath(), web.getPath());
        // The library is expected to be unpacked under the JVM's temp directory, in
        // exploded-libraries/shared.war. That folder must appear in the output and hold the
        // library's web.xml.
        File exploded = new File(System.getProperty("java.io.tmpdir"), "exploded-libraries/shared.war");
        assertTrue(out, out.startsWith("appc returned 0") && out.contains("library " + exploded));
        assertTrue(new File(exploded, "WEB-INF/web.xml").isFile());
    }
}
