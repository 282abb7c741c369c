/* Stand-in for the application server's WIM helper that builds request data objects. */
package com.ibm.websphere.wim.util;

import com.ibm.websphere.wim.client.LocalServiceProvider;

import commonj.sdo.DataObject;

public final class SDOHelper {
    private SDOHelper() {
    }

    public static DataObject createRootDataObject() {
        return LocalServiceProvider.newRoot();
    }

    /** Adds a control of that type (in the WIM namespace when namespace is null) to the root. */
    public static DataObject createControlDataObject(DataObject root, String namespace, String type) {
        return root.createDataObject("controls", namespace == null ? LocalServiceProvider.WIM_NS : namespace, type);
    }

    /** Adds an entity of that type (in the WIM namespace when namespace is null) to the root. */
    public static DataObject createEntityDataObject(DataObject root, String namespace, String type) {
        return root.createDataObject("entities", namespace == null ? LocalServiceProvider.WIM_NS : namespace, type);
    }
}
