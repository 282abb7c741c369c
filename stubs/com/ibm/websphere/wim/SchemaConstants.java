/* Stand-in for the application server's WIM schema constants; its callers use none of them. */
package com.ibm.websphere.wim;

public interface SchemaConstants {
}
