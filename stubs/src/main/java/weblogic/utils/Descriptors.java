/*
 * Stand-in, not WebLogic: shared by the stand-in WebLogic classes (server, deployment model, appc)
 * to read an archive, a folder or a zip file, and its deployment descriptors with the JDK's XML parser.
 */
package weblogic.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class Descriptors {

    public static final String APPLICATION_XML = "META-INF/application.xml";
    public static final String WEB_XML = "WEB-INF/web.xml";
    public static final String EJB_JAR_XML = "META-INF/ejb-jar.xml";
    public static final String RA_XML = "META-INF/ra.xml";

    private Descriptors() {
    }

    /** The files of a folder or a zip archive, by their path inside it with '/' separators. */
    public static Map<String, byte[]> read(File archive) throws IOException {
        if (archive.isDirectory()) {
            Map<String, byte[]> entries = new TreeMap<String, byte[]>();
            Path root = archive.toPath();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    if (Files.isRegularFile(p)) {
                        entries.put(root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                    }
                }
            }
            return entries;
        }
        try (InputStream in = new FileInputStream(archive)) {
            return read(in);
        }
    }

    /** The entries of a zip stream; a stream with no entries is not an archive. */
    public static Map<String, byte[]> read(InputStream zip) throws IOException {
        Map<String, byte[]> entries = new TreeMap<String, byte[]>();
        ZipInputStream in = new ZipInputStream(zip);
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            if (!e.isDirectory()) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        if (entries.isEmpty()) {
            throw new IOException("Not an archive, or an empty one");
        }
        return entries;
    }

    /** Parses a descriptor without fetching its DTD or schema. */
    public static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            return b.parse(new ByteArrayInputStream(xml));
        } catch (SAXException e) {
            throw new IOException("Malformed descriptor: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    /** "ear", "war", "ejb" or "rar" by the descriptor the archive holds; null for none. */
    public static String moduleType(Map<String, byte[]> entries) {
        if (entries.containsKey(APPLICATION_XML))
            return "ear";
        if (entries.containsKey(WEB_XML))
            return "war";
        if (entries.containsKey(EJB_JAR_XML))
            return "ejb";
        if (entries.containsKey(RA_XML))
            return "rar";
        return null;
    }

    /** The modules of an application.xml as {uri, type}, type "war", "ejb" or "rar". */
    public static List<String[]> modules(Document applicationXml) {
        List<String[]> modules = new ArrayList<String[]>();
        for (Element module : children(applicationXml.getDocumentElement(), "module")) {
            Element web = child(module, "web");
            if (web != null) {
                modules.add(new String[] { text(web, "web-uri"), "war" });
            } else if (text(module, "ejb") != null) {
                modules.add(new String[] { text(module, "ejb"), "ejb" });
            } else if (text(module, "connector") != null) {
                modules.add(new String[] { text(module, "connector"), "rar" });
            }
        }
        return modules;
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    public static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The trimmed text of the first child element of that name, or null. */
    public static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }
}
