/* Stand-in for the application server's WIM helper that prints data objects. */
package com.ibm.websphere.wim.util;

import com.ibm.websphere.wim.client.LocalServiceProvider;

import commonj.sdo.DataObject;

public final class SDOUtils {
    private SDOUtils() {
    }

    /** The data object as SDO XML, or "null". */
    public static String getDataGraphAsString(DataObject dataObject) {
        if (dataObject == null) {
            return "null";
        }
        return commonj.sdo.impl.HelperProvider.getDefaultContext().getXMLHelper().save(dataObject, LocalServiceProvider.WIM_NS, "Root");
    }
}
