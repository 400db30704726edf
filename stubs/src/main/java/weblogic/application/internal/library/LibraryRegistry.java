/* Stand-in, not WebLogic: the libraries registered in this JVM, in registration order. */
package weblogic.application.internal.library;

import java.util.ArrayList;
import java.util.List;

import weblogic.application.library.LibraryDefinition;

public final class LibraryRegistry {

    private static final LibraryRegistry REGISTRY = new LibraryRegistry();

    private final List<LibraryDefinition> libraries = new ArrayList<LibraryDefinition>();

    private LibraryRegistry() {
    }

    public static LibraryRegistry getRegistry() {
        return REGISTRY;
    }

    /** A copy; a library registered twice appears twice. */
    public synchronized List<LibraryDefinition> getAll() {
        return new ArrayList<LibraryDefinition>(libraries);
    }

    public synchronized void add(LibraryDefinition library) {
        libraries.add(library);
    }
}
