/*
 * Receives policy updates and copies each policy's data file to where this plugin reads it. start
 * registers the listener with the two policy ids it handles, and stop withdraws the registration.
 * The country/state policy goes to a policy directory under the workspace as country_state.xml.
 * The event policy replaces ServiceableConditions.cfg in the plugin state location, the file that
 * ServiceableEventFilter re-reads once its modification time is newer. Updates for any other id
 * are ignored.
 */
package com.ibm.esa.x86.policy;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.policy.IPolicyUpdateListener;
import com.ibm.esa.policy.Policy;
import com.ibm.esa.x86.Activator;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PolicyUpdateListener implements IPolicyUpdateListener, BundleActivator
{
    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

    private static final String COUNTRY_STATE_FILE = "country_state.xml";

    private static final String POLICY_ID_COUNTRY_STATE = "com.ibm.esa.policy.statecountry";
    private static final String POLICY_ID_EVENT_POLICY = "Standalone X Serviceable Events"; 

    /**
     * Must match the file name that ServiceableEventFilter loads from the same state directory.
     */
    private static final String SERVICEABLE_EVENTS_FILE = "ServiceableConditions.cfg";

    private static Log logger = LogFactory.getLog(PolicyUpdateListener.class);
    private ServiceRegistration registration = null;

    /**
     * Only logs; a withdrawn policy leaves any previously copied file in place.
     */
    public void policyUnavailable(String policyId, int reason)
    {
        if (logger.isDebugEnabled())
            logger.debug("policyUnavailable(" + policyId + ", " + reason + ")");
    }

    public void policyUpdated(Policy policy)
    {
        if (logger.isDebugEnabled())
            logger.debug("policyUpdated(" + policy + ")");

        Activator activator = Activator.getInstance();

        String id = policy.getPolicyId();
        // The source directory and the source name are passed to copyFile separately, and the
        // target name is fixed for each policy whatever the source file is called.
        File file = policy.getPolicyData();
        File sourceDirectory = file.getParentFile();

        if (POLICY_ID_COUNTRY_STATE.equals(id))
        {
            File workspace = new File(Platform.getInstanceLocation().getURL().getFile());
            File location = new File(workspace, "policy");
            // mkdir creates only the final level, so the workspace directory itself is expected to
            // exist already.
            if (!location.exists())
                location.mkdir();
            try
            {
                // copy the file to the new location
                activator.copyFile(sourceDirectory, file.getName(), location, COUNTRY_STATE_FILE);
            }
            catch (IOException e)
            {
                // The failure is logged and not rethrown, so policyUpdated returns normally.
                logger.error("Exception copying file", e);
            }
        }
        else if (POLICY_ID_EVENT_POLICY.equals(id))
        {           
            //PlugIn state location is the plugin specific directory
            File location = Activator.getInstance().getStateLocation().toFile();
            
            try
            {
                // copy the file to the new location
                activator.copyFile(sourceDirectory, file.getName(), location, SERVICEABLE_EVENTS_FILE);
            }
            catch (IOException e)
            {
                logger.error("Exception copying file", e);
            }

        }
    }

    public void start(BundleContext context) throws Exception
    {
        logger.debug("start()");

        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("service.vendor", "IBM");
        properties.put("service.description", "ESA x86 Policy Update Listener - IBM Implementation");
        // Lists the ids this listener handles; they match the two branches in policyUpdated.
        properties.put("policy.update.policyId", new String[] { POLICY_ID_COUNTRY_STATE, POLICY_ID_EVENT_POLICY});
        properties.put("policy.start.update", Boolean.TRUE);

        registration = context.registerService(IPolicyUpdateListener.class.getName(), this, properties);
    }

    public void stop(BundleContext context) throws Exception
    {
        logger.debug("stop()");

        // Guards against stop without a successful start, and clears the field so that a repeated
        // stop does nothing.
        if (registration != null)
        {
            registration.unregister();
            registration = null;
        }
    }
}
