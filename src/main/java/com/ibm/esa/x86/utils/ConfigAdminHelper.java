package com.ibm.esa.x86.utils;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.x86.Activator;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;

/**
 * A helper class to access configurations using IConfigAdmin
 */
public class ConfigAdminHelper {
    /** The PID for IMM configuration data */
    public static final String IMM_CONFIG_ADMIN_PID =
	"com.ibm.esa.imm";

    /** The PID for AMM/CMM configuration data */
    public static final String AMM_CONFIG_ADMIN_PID =
	"com.ibm.esa.amm";

    /** Key for IMM enablement property */
    public static final String IMM_ENABLED = "IMM_ENABLED";
	
    /** Key for AMM enablement property */
    public static final String AMM_ENABLED = "AMM_ENABLED";

    /**
     * Fetches properties for a service.
     *
     * @param configAdminPid The service PID
     */
    public static final Dictionary getProperties(
	String configAdminPid)
    {

	// Every failure below is swallowed and ends in the null return, so callers cannot tell a
	// missing service from missing settings.
	try {
        
	    ServiceReference serviceReference = 
		Activator.getInstance().getContext().
		getServiceReference(IConfigurationAdmin.class.getName());

	    if (serviceReference == null) {
		throw new Exception("IConfigurationAdmin service reference not available");
	    }

            //
            // Fetches the Configuration Admin service.
            //
	    IConfigurationAdmin configAdmin =
		(IConfigurationAdmin) Activator.getInstance().getContext().getService(serviceReference);
		
	    // getService can return null if the service went away after its reference was fetched.
	    if (configAdmin == null) {
		throw new Exception(
		    "Configuration settings " + 
		    configAdminPid + 
		    " cannot be retreived.");
	    }           

	    Configuration config = 
		configAdmin.getConfiguration(configAdminPid);
	    // Releases the service obtained above once the configuration is in hand.
	    Activator.getInstance().getContext().ungetService(serviceReference);
	    return config != null ?  config.getProperties() : null;
	}
	catch(Exception ex) {
	    // settings are unavailable
	}
	return null;
    }

    /**
     * Determines if AMM/CMM is enabled.
     *
     * @return true if AMM/CMM is enabled
     */
    public static final boolean isAMMCMMEnabled()
    {

	Dictionary ammCmmSettings = 
	    getProperties(AMM_CONFIG_ADMIN_PID);
	// A value under AMM_ENABLED that is not a Boolean throws ClassCastException out of this
	// method, since it is cast outside getProperties' catch.
	Boolean enabled = 
	    ammCmmSettings != null ? 
	    (Boolean) ammCmmSettings.get(AMM_ENABLED) : null;
	// Only a stored TRUE counts as enabled; missing settings, a missing key or an unavailable
	// service all give false.
	return enabled != null  && !Boolean.FALSE.equals(enabled);
    }

    /**
     * Determines if IMM is enabled.
     *
     * @return true if IMM is enabled
     */
    public static final boolean isIMMEnabled()
    {
	Dictionary immSettings = 
	    getProperties(IMM_CONFIG_ADMIN_PID);
        Boolean enabled = 
	    immSettings != null ? (Boolean) immSettings.get(IMM_ENABLED) 
	    : null;
        return enabled != null  && !Boolean.FALSE.equals(enabled);
    }

}
