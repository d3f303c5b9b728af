/*
 * Publishes itself as an OSGi service for the transmit persistence provider interface and hands
 * out JDBC connections from a proxy data source. The constructor registers the service through the
 * bundle context from Activator, and close withdraws it. getConnection looks up jdbc/ProxyDS over
 * JNDI on first use, caches it, and requests connections under the ESA application id. It is
 * synchronized, so concurrent callers wait on one lookup instead of each running their own.
 */
package com.ibm.esa.x86;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.lwi.database.datasources.proxy.IProxyDataSource;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.osgi.framework.ServiceRegistration;

/**
 * 
 * IBM ESA x86 Persistence Provider
 * 
 */
public class PersistenceProvider implements
    com.ibm.esa.transmit.PersistenceProvider {

    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    /**
     * Passed to the proxy data source on every connection request.
     */
    private static final String APP_ID = "ESA"; //$NON-NLS-1$

    private static Log cvLog = LogFactory.getLog(PersistenceProvider.class);

    /**
     * Filled on the first successful lookup and reused afterwards; it stays null if the lookup
     * fails, so the next call tries again.
     */
    private IProxyDataSource ivDataSource = null;
    private ServiceRegistration ivRegistration = null;

    /**
     * 
     * Constructs new PersistenceProvider instance
     * 
     * 
     */
    public PersistenceProvider() {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("PersistenceProvider()"); //$NON-NLS-1$
        }

        // The object is published as a service as soon as it is built; it stays registered until
        // close is called.
        register();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.esa.transmit.PersistenceProvider#close()
     */
    public void close() {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("close()"); //$NON-NLS-1$
        }

        unregister();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.esa.transmit.PersistenceProvider#getConnection()
     */
    public synchronized Connection getConnection() {
        Connection result = null;

        try {
            // Get data source reference if necessary
            if (ivDataSource == null) {
                InitialContext ctx = new InitialContext();
                ivDataSource = (IProxyDataSource) ctx
                    .lookup("jdbc/ProxyDS"); //$NON-NLS-1$
            }

            // Get connection
            result = ivDataSource.getConnection(APP_ID);

        } catch (Exception e) {
            // Lookup and connection failures are only logged, so callers receive null and must
            // check for it.
            cvLog.error("getConnection() unexpected exception", e); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Registers service
     */
    private void register() {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("register()"); //$NON-NLS-1$
        }

        // OSGi registerService takes its properties as a Dictionary, which Hashtable satisfies.
        Hashtable p = new Hashtable();
        p.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("service.description", "ESA x86 persistence provider"); //$NON-NLS-1$ //$NON-NLS-2$
        ivRegistration = Activator.getInstance()
            .getContext()
            .registerService(
                com.ibm.esa.transmit.PersistenceProvider.class.getName(),
                this,
                p);
    }

    /**
     * Unregisters service
     */
    private void unregister() {
        if (ivRegistration != null) {
            if (cvLog.isDebugEnabled()) {
                cvLog.debug("unregister()"); //$NON-NLS-1$
            }

            ivRegistration.unregister();
            // Clearing the field makes a second close do nothing, because of the null check above.
            ivRegistration = null;
        }
    }

}
