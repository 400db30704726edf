/* Stand-in, not WebLogic: a dotted version of non-negative integers, such as "1.2.10". */
package weblogic.application.internal.library.util;

import java.util.Arrays;

public final class DeweyDecimal {

    private final int[] components;

    /** Throws NumberFormatException unless version is non-negative integers joined by dots. */
    public DeweyDecimal(String version) {
        if (version == null) {
            throw new NumberFormatException("No version");
        }
        String[] parts = version.trim().split("\\.", -1);
        components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9]+")) {
                throw new NumberFormatException("Not a dotted version of non-negative integers: \"" + version + "\"");
            }
            components[i] = Integer.parseInt(parts[i]);
        }
    }

    /** Each component as a plain integer: "1.02" gives "1.2". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int c : components) {
            sb.append(sb.length() == 0 ? "" : ".").append(c);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeweyDecimal && Arrays.equals(components, ((DeweyDecimal) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }
}
