/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): the attributes the host
 * stores on a server or runtime, and the delegates contributed for it.
 */
package org.eclipse.wst.server.core.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class Base {

    private final Map<String, String> attributes = new HashMap<String, String>();

    private final List<Object> delegates = new ArrayList<Object>();

    public String getAttribute(String key, String defaultValue) {
        String value = attributes.get(key);
        return value != null ? value : defaultValue;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void addDelegate(Object delegate) {
        delegates.add(delegate);
    }

    /** The first delegate of the given type, or null. */
    public Object loadAdapter(Class adapter, IProgressMonitor monitor) {
        for (Object delegate : delegates) {
            if (adapter.isInstance(delegate)) {
                return delegate;
            }
        }
        return null;
    }
}
