/*
 * Stand-in for the mashup server's extension-point helper. start hands every configuration element
 * of the point to createExtensionInfo and keeps what it returns; stop lets them go. It uses the
 * extension registry's own types, so it loads in the bundle's class space, not the host's.
 */
package com.ibm.mm.framework.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;

public abstract class ExtensionPointManager<T> {
    private final IExtensionRegistry registry;
    private final String extensionPointId;
    private final List<T> infos = new ArrayList<T>();

    protected ExtensionPointManager(IExtensionRegistry registry, String extensionPointId) {
        this.registry = registry;
        this.extensionPointId = extensionPointId;
    }

    /** Returns the info for one element, or null to skip it. */
    protected abstract T createExtensionInfo(IConfigurationElement element);

    public synchronized void start() {
        for (IConfigurationElement element : registry.getConfigurationElementsFor(extensionPointId)) {
            T info = createExtensionInfo(element);
            if (info != null) {
                infos.add(info);
            }
        }
    }

    public synchronized void stop() {
        infos.clear();
    }
}
