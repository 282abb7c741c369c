/*
 * Stand-in for the mashup server's extension-point helper. start hands every configuration element
 * of the point to createExtensionInfo, whose subclass keeps what it needs. It uses the extension
 * registry's own types, so it loads in the bundle's class space, not the host's.
 */
package com.ibm.mm.framework.utils;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;

public abstract class ExtensionPointManager<T> {
    private final IExtensionRegistry registry;
    private final String extensionPointId;

    protected ExtensionPointManager(IExtensionRegistry registry, String extensionPointId) {
        this.registry = registry;
        this.extensionPointId = extensionPointId;
    }

    /** Returns the info for one element, or null to skip it. */
    protected abstract T createExtensionInfo(IConfigurationElement element);

    public synchronized void start() {
        for (IConfigurationElement element : registry.getConfigurationElementsFor(extensionPointId)) {
            createExtensionInfo(element);
        }
    }

    /** Nothing is held here once start is done. */
    public synchronized void stop() {
    }
}
