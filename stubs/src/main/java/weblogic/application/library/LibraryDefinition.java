/* Stand-in, not WebLogic: a registered library, by name and versions. */
package weblogic.application.library;

import weblogic.application.internal.library.util.DeweyDecimal;

public class LibraryDefinition {

    private final String name;
    private final DeweyDecimal specificationVersion;
    private final String implementationVersion;

    public LibraryDefinition(String name, DeweyDecimal specificationVersion, String implementationVersion) {
        this.name = name;
        this.specificationVersion = specificationVersion;
        this.implementationVersion = implementationVersion;
    }

    public String getName() {
        return name;
    }

    public DeweyDecimal getSpecificationVersion() {
        return specificationVersion;
    }

    /** As given when registered, not normalised. */
    public String getImplementationVersion() {
        return implementationVersion;
    }
}
