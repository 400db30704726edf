/*
 * Stand-in, not WebLogic: the archive compiler run in a separate JVM. It checks an archive (file or
 * folder) and its libraries instead of compiling: usage [-verbose] [-library a,b,] <archive>.
 * With -verbose it lists on stdout what it checked; problems go to stderr and give exit code 1.
 */
package weblogic;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import weblogic.utils.Descriptors;

public class appc {

    public static void main(String[] args) {
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        run(args, out, err);
        System.out.print(out);
        System.out.flush();
        System.err.print(err);
        System.err.flush();
        System.exit(err.length() == 0 ? 0 : 1);
    }

    private static void run(String[] args, StringBuilder out, StringBuilder err) {
        boolean verbose = false;
        String libraries = "";
        String archive = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-verbose")) {
                verbose = true;
            } else if (args[i].equals("-library") && i + 1 < args.length) {
                libraries = args[++i];
            } else if (args[i].startsWith("-") || archive != null) {
                err.append("unexpected argument ").append(args[i]).append('\n');
            } else {
                archive = args[i];
            }
        }
        for (String library : libraries.split(",")) {
            if (library.isEmpty()) {
                continue;
            }
            if (verbose) {
                out.append("library ").append(library).append('\n');
            }
            // Each library is only checked for existence, whereas WebLogic's appc registers the
            // listed libraries so that the archive's library references resolve against them.
            if (!new File(library).exists()) {
                err.append("library not found: ").append(library).append('\n');
            }
        }
        if (archive == null) {
            err.append("usage: appc [-verbose] [-library list] <archive>\n");
            return;
        }
        if (!new File(archive).exists()) {
            err.append("archive not found: ").append(archive).append('\n');
            return;
        }
        Map<String, byte[]> entries;
        try {
            entries = Descriptors.read(new File(archive));
        } catch (IOException e) {
            err.append(archive).append(": ").append(e.getMessage()).append('\n');
            return;
        }
        String type = Descriptors.moduleType(entries);
        String descriptor = "ear".equals(type) ? Descriptors.APPLICATION_XML : "war".equals(type) ? Descriptors.WEB_XML
                : "ejb".equals(type) ? Descriptors.EJB_JAR_XML : null;
        if (descriptor == null) {
            err.append("no application.xml, web.xml or ejb-jar.xml in ").append(archive).append('\n');
        } else {
            if (verbose) {
                out.append("descriptor ").append(descriptor).append('\n');
            }
            try {
                Descriptors.parse(entries.get(descriptor));
            } catch (IOException e) {
                err.append(descriptor).append(": ").append(e.getMessage()).append('\n');
            }
        }
        for (String entry : entries.keySet()) {
            if (verbose && entry.endsWith(".jsp")) {
                out.append("jsp ").append(entry).append('\n');
            }
        }
    }
}
