/*
 * Checks the EJB helper the runtime returns on an EAR folder built on disk. It checks which beans
 * the helper lists, in what order, and with which interfaces and JNDI names. It checks that a
 * shared library ends up in WebLogic's LibraryRegistry only once after two lookups. It checks that
 * an unreadable archive yields an empty list instead of an exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.wls.core.server.EJBProperty;
import com.bea.workshop.wls.core.server.IEJBHelper;
import com.bea.workshop.wls.core.server.Library;
import com.bea.workshop.wls.core.server.WlsDeployRuntimeImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.application.internal.library.LibraryRegistry;
import weblogic.application.library.LibraryDefinition;

/**
 * The EJBs of an archive with their JNDI names, through the helper the runtime hands out.
 */
public class EjbListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final IEJBHelper helper = new WlsDeployRuntimeImpl().getEJBHelper();

    /** An EAR folder whose EJB module is a jar file with three beans, one of them without a JNDI name. */
    File ear() throws Exception {
        File ear = tmp.newFolder("bank");
        new File(ear, "META-INF").mkdirs();
        // application.xml lists a single EJB module, accounts.jar, which is written below as a
        // real zip file rather than a folder.
        Files.writeString(new File(ear, "META-INF/application.xml").toPath(),
                "<application><module><ejb>accounts.jar</ejb></module></application>");
        try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(ear, "accounts.jar")))) {
            jar.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
            // Teller and Audit are session beans and Account is an entity bean. The client jar is
            // declared once, for the whole ejb-jar.
            jar.write(("<ejb-jar><enterprise-beans>"
                    + "<session><ejb-name>Teller</ejb-name><home>bank.TellerHome</home><remote>bank.Teller</remote></session>"
                    + "<entity><ejb-name>Account</ejb-name><local>bank.AccountLocal</local></entity>"
                    + "<session><ejb-name>Audit</ejb-name><home>bank.AuditHome</home></session>"
                    + "</enterprise-beans><ejb-client-jar>accounts-client.jar</ejb-client-jar></ejb-jar>").getBytes());
            jar.putNextEntry(new ZipEntry("META-INF/weblogic-ejb-jar.xml"));
            // Only Teller and Account get JNDI names here, so Audit has none.
            jar.write(("<weblogic-ejb-jar>"
                    + "<weblogic-enterprise-bean><ejb-name>Teller</ejb-name><jndi-name>ejb/Teller</jndi-name></weblogic-enterprise-bean>"
                    + "<weblogic-enterprise-bean><ejb-name>Account</ejb-name><jndi-name>ejb/Account</jndi-name></weblogic-enterprise-bean>"
                    + "</weblogic-ejb-jar>").getBytes());
        }
        return ear;
    }

    @Test
    public void listsTheSessionAndEntityBeansThatHaveJndiNames() throws Exception {
        List<EJBProperty> beans = helper.getEJBList(ear(), new Library[0]);

        // Two results: Audit is left out because it has no JNDI name, and the other two keep their
        // ejb-jar.xml order, Teller first, then Account.
        assertEquals(2, beans.size());
        EJBProperty teller = beans.get(0);
        // Teller's values come from both descriptors. The JNDI name comes from
        // weblogic-ejb-jar.xml, and the home, remote and client jar come from ejb-jar.xml.
        assertEquals("Teller ejb/Teller bank.TellerHome bank.Teller accounts-client.jar",
                teller.ejbName + " " + teller.jndiName + " " + teller.home + " " + teller.remote + " " + teller.ejbClientJar);
        assertTrue(teller.isSession && !teller.isEntity);
        EJBProperty account = beans.get(1);
        // Account declares only a local interface, so only local is checked for it.
        assertEquals("Account ejb/Account bank.AccountLocal", account.ejbName + " " + account.jndiName + " " + account.local);
        assertTrue(account.isEntity && !account.isSession);
    }

    @Test
    public void aRegisteredLibraryIsNotRegisteredAgain() throws Exception {
        File lib = tmp.newFile("audit-lib.war");
        // The library file is empty, because the test looks only at registration and not at the
        // library's contents.
        Library library = new Library("audit-lib", lib.getPath(), new String[] { "2.01", "2.1.0" });
        helper.getEJBList(ear(), new Library[] { library });
        // Calling ear() again would fail, because newFolder refuses a folder that already exists,
        // so the second lookup names the same bank folder directly.
        helper.getEJBList(new File(tmp.getRoot(), "bank"), new Library[] { library });

        int registered = 0;
        // Counts the registry definitions named audit-lib. Exactly one means the second lookup
        // found the library already registered and did not add it again.
        for (Object def : LibraryRegistry.getRegistry().getAll()) {
            if ("audit-lib".equals(((LibraryDefinition) def).getName()))
                registered++;
        }
        assertEquals(1, registered);
    }

    @Test
    public void aBrokenArchiveGivesAnEmptyList() throws Exception {
        File broken = tmp.newFile("broken.jar");
        // Plain text is not a zip, so reading the file fails. The helper must absorb that failure
        // and return an empty list.
        Files.writeString(broken.toPath(), "not a zip");
        assertTrue(helper.getEJBList(broken, new Library[0]).isEmpty());
    }
}
