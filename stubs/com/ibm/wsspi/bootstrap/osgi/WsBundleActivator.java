/*
 * Stand-in for the application server's base bundle activator. The server's own bookkeeping of its
 * bundles is not rebuilt: start and stop have nothing to do here.
 */
package com.ibm.wsspi.bootstrap.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class WsBundleActivator implements BundleActivator {
    public void start(BundleContext context) throws Exception {
    }

    public void stop(BundleContext context) throws Exception {
    }
}
