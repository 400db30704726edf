/*
 * The example: the host's part, and no more. It plays the IDE around the plug-in: it builds the
 * stand-in project, runtime and server objects from its arguments and example/example.properties,
 * creates the plug-in's delegates and modules as the server framework would, gets the helpers from
 * WlsDeployRuntimeImpl and runs one job per command, printing the result. See the README.
 */
import com.bea.workshop.wls.core.facets.WlsEarFacet;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.EJBProperty;
import com.bea.workshop.wls.core.server.IJ2EEDeploymentHelper;
import com.bea.workshop.wls.core.server.IJspCompiler;
import com.bea.workshop.wls.core.server.IWlsDeployRuntime;
import com.bea.workshop.wls.core.server.Library;
import com.bea.workshop.wls.core.server.WlsDeployRuntimeImpl;
import com.bea.workshop.wls.core.server.internal.WeblogicEARModule;
import com.bea.workshop.wls.core.server.internal.WeblogicModule;
import com.bea.workshop.wls.core.server.internal.WeblogicServer;
import com.bea.workshop.wls.core.server.internal.WeblogicServerBehaviour;
import com.bea.workshop.wls.core.server.internal.WeblogicServerRuntime;
import com.bea.workshop.wls.core.server.internal.WeblogicStandaloneWARModule;
import com.bea.workshop.wls.core.server.internal.util.FacetUtil;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.Runtime;
import org.eclipse.wst.server.core.internal.Server;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Example {

    /**
     * One no-op progress monitor is shared by every plug-in call, so progress reports and
     * cancellation are ignored throughout.
     */
    static final IProgressMonitor MONITOR = new NullProgressMonitor();

    /**
     * The constructor registers the runtime with ServerCore under this name, and project() gives
     * each project a primary runtime answering it. WlsRuntimeClassLoader.Factory looks the runtime
     * up again by that name, so the two must agree.
     */
    static final String RUNTIME_NAME = "WebLogic";

    static {
        // The IDE starts the plug-in before anything asks it for an adapter.
        new CorePlugin().start(null);
    }

    /**
     * These are the properties from example/example.properties after main has let system
     * properties of the same keys override them. path() and every command read from them.
     */
    final Properties settings;

    final Server server;

    /**
     * The WebLogic delegate of server is kept apart because helper.initialize and validateRemote
     * take it rather than the Server itself.
     */
    final WeblogicServer weblogicServer;

    /**
     * run asks this object for a fresh helper on each call, and only run uses it.
     */
    final IWlsDeployRuntime plugin = new WlsDeployRuntimeImpl();

    public Example(Properties settings) {
        this.settings = settings;
        // LibraryModulesSvc.resolve reads this system property again on every call, so setting it
        // here, before any command runs, covers all later library lookups.
        System.setProperty(LibraryModulesSvc.LIBRARY_PATH, path("library.path"));
        Runtime runtime = new Runtime(RUNTIME_NAME, new Path(path("runtime.home")));
        runtime.addDelegate(new WeblogicServerRuntime(runtime));
        // Registering the runtime lets ServerCore.findRuntime(RUNTIME_NAME) succeed. Without it,
        // WlsRuntimeClassLoader.Factory finds no runtime and adapts every project to null.
        ServerCore.addRuntime(runtime);

        // The one server.name setting is both the Server's own name and, below, its WebLogic
        // server name attribute.
        server = new Server(settings.getProperty("server.name"), new Path(path("temp.dir")));
        server.setAttribute(WeblogicServer.ATTR_HOST, settings.getProperty("host"));
        server.setAttribute(WeblogicServer.ATTR_PORT, settings.getProperty("port"));
        server.setAttribute(WeblogicServer.ATTR_SERVER_NAME, settings.getProperty("server.name"));
        server.setAttribute(WeblogicServer.ATTR_DOMAIN_NAME, settings.getProperty("domain.name"));
        server.setAttribute(WeblogicServer.ATTR_DOMAIN_VERSION, settings.getProperty("domain.version"));
        // The domain folder goes in as an absolute path through path(), unlike the plain string
        // settings around it.
        server.setAttribute(WeblogicServer.ATTR_DOMAIN_PATH, path("domain.dir"));
        server.setAttribute(WeblogicServer.ATTR_USERNAME, settings.getProperty("admin.user"));
        server.setAttribute(WeblogicServer.ATTR_PASSWORD, settings.getProperty("admin.password"));
        server.setAttribute(WeblogicServerBehaviour.ATTR_SPLIT_SRC_EAR, settings.getProperty("split.src.ear"));
        // The delegates are built only after every attribute is set on the Server they wrap.
        weblogicServer = new WeblogicServer(server);
        server.addDelegate(weblogicServer);
        server.addDelegate(new WeblogicServerBehaviour(server));
    }

    /**
     * A relative setting is resolved against the current working directory. A missing key gives
     * null, and new File(null) throws NullPointerException.
     */
    String path(String key) {
        return new File(settings.getProperty(key)).getAbsolutePath();
    }

    /**
     * A project for a folder, named like it without an extension, with the facets its descriptors
     * show and the WebLogic runtime.
     */
    static IProject project(File dir) throws CoreException {
        // The pattern strips only a trailing lowercase extension. "shop.war" becomes "shop",
        // "app.b.ear" becomes "app.b", and "Shop.WAR" stays as it is.
        IProject project = new Project(dir.getName().replaceFirst("\\.[a-z]+$", ""), new Path(dir.getAbsolutePath()));
        IFacetedProject faceted = ProjectFacetsManager.create(project);
        // A folder gets one facet for each descriptor it has. It can get several, or none when it
        // has no descriptor at all.
        if (new File(dir, "WEB-INF/web.xml").isFile())
            faceted.installProjectFacet(FacetUtil.FACET_JST_WEB, null, MONITOR);
        if (new File(dir, "META-INF/ejb-jar.xml").isFile())
            faceted.installProjectFacet(FacetUtil.FACET_JST_EJB, null, MONITOR);
        if (new File(dir, "META-INF/application.xml").isFile())
            faceted.installProjectFacet(WlsEarFacet.FACET, null, MONITOR);
        // The lambda only answers the name RUNTIME_NAME, which is enough for
        // WlsRuntimeClassLoader.Factory to look the runtime up in ServerCore.
        faceted.setPrimaryRuntime(() -> RUNTIME_NAME, MONITOR);

        List<IClasspathEntry> libraries = new ArrayList<IClasspathEntry>();
        // listFiles gives null when WEB-INF/lib is missing, and the loop guard then leaves the
        // classpath without libraries. Every file found is added, not only jars.
        File[] jars = new File(dir, "WEB-INF/lib").listFiles();
        for (int i = 0; jars != null && i < jars.length; i++) {
            libraries.add(JavaCore.newLibraryEntry(new Path(jars[i].getAbsolutePath()), null, null));
        }
        // The raw classpath holds only the library entries gathered above. The output location is
        // the folder's name, extension kept, followed by WEB-INF/classes.
        JavaCore.create(project).setRawClasspath(libraries.toArray(new IClasspathEntry[0]),
                new Path(dir.getName()).append("WEB-INF/classes"), MONITOR);
        return project;
    }

    /**
     * The module of a project folder: an exploded EAR with the modules its application.xml names,
     * each a project of its own named without the extension, a standalone web module, or a module.
     */
    static WeblogicModule module(File dir, boolean child) throws Exception {
        // project() runs for every folder reached, so each child of an EAR also becomes a faceted
        // project of its own.
        IModule module = new Module(project(dir));
        File applicationXml = new File(dir, "META-INF/application.xml");
        if (applicationXml.isFile()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(applicationXml);
            List<IWeblogicModule> children = new ArrayList<IWeblogicModule>();
            // Only web-uri and ejb elements are read, web-uri first. The children therefore list
            // web modules before EJB modules, each group in document order.
            for (String tag : new String[] { "web-uri", "ejb" }) {
                NodeList uris = doc.getElementsByTagName(tag);
                for (int i = 0; i < uris.getLength(); i++) {
                    String uri = uris.item(i).getTextContent().trim();
                    // Each URI is resolved against the EAR folder and built with child=true. A web
                    // child thus stays a plain WeblogicModule, and a child that has its own
                    // application.xml becomes a nested EAR.
                    children.add(module(new File(dir, uri), true));
                }
            }
            return new WeblogicEARModule(module, children.toArray(new IWeblogicModule[0]));
        }
        // Only a top-level folder with the web facet becomes a standalone WAR. For example,
        // "deploy shop.war" with WEB-INF/web.xml gives WeblogicStandaloneWARModule, while the same
        // folder named inside an EAR gives WeblogicModule.
        return !child && FacetUtil.hasWebFacet(module) ? new WeblogicStandaloneWARModule(module)
                : new WeblogicModule(module);
    }

    /** Runs one command and gives what it printed. */
    public String run(String... args) throws Exception {
        // At least one argument is required; with none, this throws
        // ArrayIndexOutOfBoundsException.
        String command = args[0];
        IJ2EEDeploymentHelper helper = plugin.getJ2EEDeploymentHelper();
        // This command, "ejbs" and "compile" return before helper.initialize, so they never touch
        // the server delegate.
        if (command.equals("credentials")) {
            return "user " + helper.getAdminUsername(path("domain.dir"), settings.getProperty("server.name"))
                    + ", password " + helper.getAdminPassword(path("domain.dir"), settings.getProperty("server.name"));
        }
        if (command.equals("ejbs")) {
            // This needs the archive argument. With "ejbs" alone the size is -1 and
            // NegativeArraySizeException follows.
            Library[] libraries = new Library[args.length - 2];
            for (int i = 0; i < libraries.length; i++) {
                // Each later argument must split on commas into at least four parts, or indexing
                // fails. For example, "n,s,i,j" gives new Library("n", "s", {"i", "j"}), and any
                // parts after the fourth are ignored.
                String[] lib = args[i + 2].split(",");
                libraries[i] = new Library(lib[0], lib[1], new String[] { lib[2], lib[3] });
            }
            StringBuilder out = new StringBuilder();
            for (EJBProperty ejb : plugin.getEJBHelper().getEJBList(new File(args[1]), libraries)) {
                out.append(ejb).append('\n');
            }
            // An empty result becomes "no EJBs", and trim drops the newline after the last entry.
            return out.append(out.length() == 0 ? "no EJBs" : "").toString().trim();
        }
        if (command.equals("compile")) {
            IJspCompiler compiler = plugin.getJspCompiler();
            // The project comes from args[1] and the output folder from args[2], made absolute.
            // appc's return value is reported unchanged, followed by the compiler's output.
            int result = compiler.compile(project(new File(args[1])), new File(args[2]).getAbsoluteFile(), MONITOR);
            return "appc returned " + result + "\n" + compiler.getCompilerOutputMessage();
        }

        // Every command from here on needs the helper bound to the server first.
        helper.initialize(weblogicServer);
        if (command.equals("validate")) {
            return describe(helper.validateRemote(weblogicServer));
        }
        if (command.equals("list")) {
            // The module names are joined one per line, and the available names are appended
            // through string concatenation.
            return String.join("\n", helper.getModules(MONITOR)) + "\n" + helper.getAvailableModuleNames(MONITOR);
        }
        String result = "done";
        // deployStart and deployFinish bracket every deploying command. The finally block runs
        // deployFinish even when a command fails or is unknown.
        helper.deployStart(MONITOR);
        try {
            if (command.equals("deploy")) {
                helper.deploy(module(new File(args[1]), false), MONITOR);
            } else if (command.equals("distribute")) {
                helper.distributeAndStart(module(new File(args[1]), false), MONITOR);
            } else if (command.equals("redeploy")) {
                // The options after the folder go to changed(). For example, "redeploy app.ear
                // --children=web" marks only the EAR child named web.
                helper.redeploy(changed(module(new File(args[1]), false), Arrays.asList(args).subList(2, args.length)),
                        MONITOR);
            } else if (command.equals("undeploy")) {
                File dir = new File(args[1]);
                // An existing folder is undeployed as a module; anything else is taken as the name
                // of something already deployed.
                result = "undeployed: " + (dir.isDirectory() ? helper.undeploy(module(dir, false), MONITOR)
                        : helper.undeploy(args[1], MONITOR));
            } else if (command.equals("autoear")) {
                autoGeneratedEar(helper, Arrays.asList(args).subList(1, args.length));
            } else {
                throw new IllegalArgumentException("Unknown command " + command);
            }
        } finally {
            helper.deployFinish(MONITOR);
        }
        // The module list is fetched after deployFinish, so it shows the server's state once the
        // command is done.
        return result + "\n" + String.join("\n", helper.getModules(MONITOR));
    }

    /**
     * Marks what changed as the server framework would: the whole module, the whole EAR with
     * "--full", or only the EAR's modules named by "--children=a,b".
     */
    static WeblogicModule changed(WeblogicModule module, List<String> options) {
        // "--full" is passed only to the top-level module; each child always gets false.
        boolean full = options.contains("--full");
        List<String> children = new ArrayList<String>();
        for (String option : options) {
            if (option.startsWith("--children=")) {
                children.addAll(Arrays.asList(option.substring("--children=".length()).split(",")));
            }
        }
        // The top-level module is marked only when no children are named. With
        // "--children=web,ejb" it is unmarked, and only the children whose deploy names are web or
        // ejb are marked.
        module.setRedeploy(children.isEmpty(), full);
        for (IWeblogicModule child : module.getChildModules()) {
            ((WeblogicModule) child).setRedeploy(children.contains(child.getDeployName()), false);
        }
        return module;
    }

    /**
     * Gives the server the web modules, writes the generated EAR's application.xml naming them, and
     * publishes them inside it.
     */
    void autoGeneratedEar(IJ2EEDeploymentHelper helper, List<String> webDirs) throws Exception {
        // Folders are built with child=false, so a web folder becomes a standalone WAR module
        // here.
        List<IWeblogicModule> modules = new ArrayList<IWeblogicModule>();
        List<IModule> serverModules = new ArrayList<IModule>();
        StringBuilder xml = new StringBuilder("<application>\n");
        for (String dir : webDirs) {
            WeblogicModule module = module(new File(dir), false);
            modules.add(module);
            serverModules.add(module.getModule());
            // One deploy name serves as both the WAR URI and the context root. For example, "shop"
            // gives web-uri shop.war and context-root shop.
            xml.append("  <module><web><web-uri>").append(module.getDeployName()).append(".war</web-uri><context-root>")
                    .append(module.getDeployName()).append("</context-root></web></module>\n");
        }
        // The server's module list is replaced by exactly these modules before the EAR is
        // published.
        server.setModules(serverModules.toArray(new IModule[0]));
        // With domain "base", the folder is <temp dir>/base_workshop_auto_generated_ear_.
        File ear = server.getTempDirectory().append(settings.getProperty("domain.name"))
                .append("_workshop_auto_generated_ear_").toFile();
        new File(ear, "META-INF").mkdirs();
        // application.xml must exist before deployAutoGenerateEarApplication runs.
        // Files.writeString replaces any earlier copy.
        Files.writeString(new File(ear, "META-INF/application.xml").toPath(), xml.append("</application>\n"));
        helper.deployAutoGenerateEarApplication(server, modules, MONITOR);
    }

    /** A status with its code, its children and the chain of causes. */
    static String describe(IStatus status) {
        // isOK is tested first. An ERROR bit then wins over WARNING, and every other non-OK
        // severity, CANCEL included, prints as INFO.
        String severity = status.isOK() ? "OK" : status.matches(IStatus.ERROR) ? "ERROR"
                : status.matches(IStatus.WARNING) ? "WARNING" : "INFO";
        StringBuilder out = new StringBuilder(severity + " " + status.getCode() + ": " + status.getMessage());
        // The loop walks the whole cause chain of the status's exception, one line per cause.
        for (Throwable t = status.getException(); t != null; t = t.getCause()) {
            out.append("\n  caused by ").append(t);
        }
        for (IStatus child : status.getChildren()) {
            // Children are described recursively, and each nested line is indented two more spaces
            // per level.
            out.append("\n  ").append(describe(child).replace("\n", "\n  "));
        }
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // The relative path means the example must be started from the folder that contains
        // example/.
        try (Reader reader = new FileReader("example/example.properties")) {
            settings.load(reader);
        }
        // A system property overrides the file only for keys the file already has. For example,
        // -Dport=7002 replaces the file's port, while keys absent from the file are ignored.
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        try {
            // A CoreException prints its status and exits with 1; any other exception propagates
            // out of main.
            System.out.println(new Example(settings).run(args));
        } catch (CoreException e) {
            System.out.println(describe(e.getStatus()));
            System.exit(1);
        }
    }
}
