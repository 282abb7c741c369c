/* Stand-in for the mashup server's model bundle: serves the navigation model provider. */
package com.ibm.mm.framework.model;

public final class Activator {
    private Activator() {
    }

    /** The provider of that name, or null. */
    public static Object getModelProvider(String name) {
        if ("com.ibm.mashups.model.navigation".equals(name)) {
            return new PreferencesNavigationModelProvider();
        }
        return null;
    }
}
