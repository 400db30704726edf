/*
 * Stand-in for the IDE's Java model (runs only inside a running IDE): one Java project per project,
 * kept as long as the JVM runs, holding what the host set on it.
 */
package org.eclipse.jdt.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public final class JavaCore {

    private static final Map<IProject, IJavaProject> PROJECTS = new HashMap<IProject, IJavaProject>();

    private JavaCore() {
    }

    public static synchronized IJavaProject create(final IProject project) {
        IJavaProject javaProject = PROJECTS.get(project);
        if (javaProject == null) {
            javaProject = new IJavaProject() {
                private IClasspathEntry[] entries = new IClasspathEntry[0];

                private IPath output;

                public IProject getProject() {
                    return project;
                }

                public IPath getOutputLocation() {
                    return output;
                }

                // The flag is ignored and the stored entries come back as they are, whereas the
                // IDE first resolves variables and containers.
                public IClasspathEntry[] getResolvedClasspath(boolean ignoreUnresolvedEntry) {
                    return entries;
                }

                public void setRawClasspath(IClasspathEntry[] entries, IPath outputLocation, IProgressMonitor monitor) {
                    this.entries = entries;
                    this.output = outputLocation;
                }
            };
            PROJECTS.put(project, javaProject);
        }
        return javaProject;
    }

    /**
     * Both source attachment paths are dropped here, whereas the IDE keeps them on the entry.
     */
    public static IClasspathEntry newLibraryEntry(final IPath path, IPath sourceAttachmentPath, IPath sourceAttachmentRootPath) {
        return new IClasspathEntry() {
            public int getEntryKind() {
                return CPE_LIBRARY;
            }

            public IPath getPath() {
                return path;
            }
        };
    }
}
