/*
 * Stand-in for the application server's base bundle activator. The server's own bookkeeping of its
 * bundles is not rebuilt; start and stop only keep the bundle context for the subclass's life.
 */
package com.ibm.wsspi.bootstrap.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class WsBundleActivator implements BundleActivator {
    private BundleContext bundleContext;

    public void start(BundleContext context) throws Exception {
        bundleContext = context;
    }

    public void stop(BundleContext context) throws Exception {
        bundleContext = null;
    }
}
