package com.ibm.esa.x86.utils;

import com.ibm.esa.apiservice.IApiProvider;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.utils.PasswordUtility;
import com.ibm.esa.x86.Activator;
import com.ibm.esa.x86.blade.BladeSystemContext;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceReference;

/**
 * Helper class for all duplicate suppression features
 * managed by Electronic Service Agent
 */
public class DuplicateSuppressionHelper
{

    /** CIMOM API provider used to interact with IMM */
    private static IApiProvider cimomApiProvider = 
        null;

    /**
     * Gets the CIMOM API service
     */

    public static final IApiProvider getCimomApiProviderService()
    {
        if (cimomApiProvider == null) {
            cimomApiProvider = (IApiProvider)
        	getIApiProviderService(CIMOM_API_SERVICE_PID);
        }
        return cimomApiProvider;
    }

    /** Dir Agent API provider used to interact with IBM Director Server */
    private static IApiProvider dirAgentApiProvider =
        null;

    /**
     * Gets the Director Agent API service
     */
    public static final IApiProvider getDirAgentApiProviderService()
    {
        if (dirAgentApiProvider == null) {
            dirAgentApiProvider = (IApiProvider)
    	    getIApiProviderService(DIR_AGENT_API_PID);
        }
    	return dirAgentApiProvider;
    }

    /** AMM/CMM API provider used to interact with AMM/CMM */
    private static IApiProvider ammApiProvider = 
        null;

    /** host name for IMM */
    private static final String IMM_HOSTNAME        = "IMM_HOSTNAME";
    /** IMM user name */
    private static final String IMM_USER            = "IMM_USER";
    /** IMM password name */
    private static final String IMM_PASSWORD        = "IMM_PASSWORD";

    /** host name for AMM/CMM */
    private static final String AMM_HOSTNAME        = "AMM_HOSTNAME";
    /** AMM/CMM user name */
    private static final String AMM_USER            = "AMM_USER";
    /** AMM/CMM password name */
    private static final String AMM_PASSWORD        = "AMM_PASSWORD";
    /** status */
    private static final String STATUS = "STATUS";
    /** host */
    private static final String HOST = "HOST";
    /** user */
    public static final String USER = "USER";
    /** password */
    public static final String PASSWORD = "PASSWORD";

    /** AMM API PID */
    private static final String AMM_API_SERVICE_PID = 
	"com.ibm.esa.amm";
    /** CIMOM API PID */
    private static final String CIMOM_API_SERVICE_PID = 
	"com.ibm.esa.cimom.api";


    /** IBM Director API PID */
    private static final String DIR_AGENT_API_PID = 
	"com.ibm.esa.diragent.api";

    /**
     * Gets the AMM API service
     */
    public static final IApiProvider getAmmApiProvider()
    {
	if (ammApiProvider == null) {
	    ammApiProvider = (IApiProvider)
        	getIApiProviderService(AMM_API_SERVICE_PID);
	}
	return ammApiProvider;
    }

    /**
     * Gets an API service
     *
     * @param servicePid The API pid.
     * @return The API object.
     */
    public static final Object getIApiProviderService(String servicePid)
    {
	try {
	    ServiceReference[] sr = 
		Activator.getInstance().getContext().getServiceReferences(
		    IApiProvider.class.getName(), 
		    "(service.pid=" + servicePid + ")");
	    return sr != null && sr.length > 0 ? 
		Activator.getInstance().getContext().getService(sr[0]) : null;
	}
	catch (Exception e) {
	    return null;
	}
    }

    /** 
     * Determines if Service Advisor is enabled locally.
     * This method is called to ensure that the invoked operation
     * is valid.
     *
     *
     * @return enabled Indicates whether Service Advisor is enabled.
     */
    public static final boolean isServiceAdvisorEnabled()
    {
        try {
            if (BladeSystemContext.isBlade()) {
                if (ConfigAdminHelper.isAMMCMMEnabled()) {
                    return isServiceAdvisorEnabledOnCMM();
                }
                else {
                    return false;
                }
            } else if (ConfigAdminHelper.isIMMEnabled()) {
                return isServiceAdvisorEnabledOnIMM(); 
            }
        }
        catch (Exception ex) {
            // log the exception and return false
            log.error("Cannot determine Service Advisor status", ex);
        }
        return false;
    }

    /** 
     * Determines if Service Advisor is enabled on IMM.
     *
     *
     * @return enabled Indicates whether Service Advisor is enabled on IMM
     */
    private static final boolean isServiceAdvisorEnabledOnIMM()
    {
        try {
            if (log.isDebugEnabled()) {
                log.debug("isServiceAdvisorEnabledOnIMM initiated ...");
            }

            Dictionary immSettings = 
        	ConfigAdminHelper.
        	    getProperties(ConfigAdminHelper.IMM_CONFIG_ADMIN_PID);

            Dictionary inputArgs = 
        	immSettingsToInputParameters(immSettings);

            if (log.isDebugEnabled()) {
                log.debug("Checking whether Service Advisor is enabled on IMM ...");
            }
            IApiProvider cimomApiProc = getCimomApiProviderService(); 
            if (cimomApiProc == null) {
                throw new Exception("CIMOM Api provider service reference is not available");
            }
            Dictionary outArgs =
        	cimomApiProc.executeCommand(
        	    "cimom.detect.sa.status",
        	    inputArgs, null); 

            Object status = outArgs.get(STATUS);
            final boolean saEnabled =
                status != null && status instanceof Boolean ?
            	    ((Boolean) status).booleanValue() :
            	    Boolean.parseBoolean((String) status);

            if (log.isDebugEnabled()) {
        	log.debug("Service Advisor enabled on IMM =" + saEnabled);
            }

            return saEnabled;
        }
        catch (Exception ex) {
            // log the exception and return false
            log.error("Cannot determine Service Advisor status on IMM", ex);
        }
        return false;
    }

    /** 
     * Determines if Service Advisor is enabled on CMM.
     *
     *
     * @return enabled Indicates whether Service Advisor is enabled on CMM
     */
    private static final boolean isServiceAdvisorEnabledOnCMM()
    {
        try {

            if (log.isDebugEnabled()) {
                log.debug("isServiceAdvisorEnabledOnCMM initiated ...");
            }

            Dictionary cmmSettings = 
                ConfigAdminHelper.
                    getProperties(ConfigAdminHelper.AMM_CONFIG_ADMIN_PID);

            Dictionary inputArgs = 
                cmmSettingsToInputParameters(cmmSettings);

            if (log.isDebugEnabled()) {
                log.debug("Checking whether Service Advisor is enabled on CMM ...");
            }

            IApiProvider cimomApiProc = getCimomApiProviderService(); 

            if (cimomApiProc == null) {
                throw new Exception("CIMOM Api provider service reference is not available");
            }

            Dictionary outArgs =
        		cimomApiProc.executeCommand(
                    "cimom.detect.sa.status",
                    inputArgs, null);

            boolean saEnabled = 
            	Boolean.parseBoolean((String) outArgs.get(STATUS));

            if (log.isDebugEnabled()) {
                log.debug("Service Advisor enabled on CMM =" + saEnabled);
            }
            return saEnabled;
        }
        catch (Exception ex) {
            // log the exception and return false
            log.error("Cannot determine ServiceAdvisor on CMM", ex);
            return false;
        }
    }

    /**
     * This method is called to ensure if the invoked operation is valid.
     * If system (either blade or regular x346) is managed by Director Server
     * and it is reported, then it is a duplicate problem report.
     *
     * @return dup Indicates whether it is a duplicate problem report
     */
    public static final boolean isSystemManagedByDirector()
    {
        try {

            Dictionary immSettings = 
            	ConfigAdminHelper.
            	    getProperties(ConfigAdminHelper.IMM_CONFIG_ADMIN_PID);

            Boolean enabled = 
                immSettings != null ? (Boolean) immSettings.get(ConfigAdminHelper.IMM_ENABLED) 
                    : null;
        	
            if (enabled == null || Boolean.FALSE.equals(enabled)) {
                // If IMM not enabled, the x Agent can be managed by Director.
                return isDirAgentManagedByDirector();
            }
            return isIMMManagedByDirector(immSettings); 
        }
        catch (Exception ex) {
            // log the exception and return false
            log.error("Cannot determine whether system is managed by a director server", ex);
        }
        return false;
    }

    /**
     * Converts CMM settings to input to CMM commands.
     */
    private static final Dictionary cmmSettingsToInputParameters(
        final Dictionary ammCmmSettings) throws Exception
    {
        // A. get CMM connection data
        String host = (String) ammCmmSettings.get(AMM_HOSTNAME);
        if (host == null) {
            throw new Exception("AMM/CMM host name is null");
        }
        String user = (String) ammCmmSettings.get(AMM_USER);
        if (user == null) {
            throw new Exception("AMM/CMM user name is null");
        }
        String password = (String) ammCmmSettings.get(AMM_PASSWORD);
        if (password == null) {
            throw new Exception("AMM/CMM password is null");
        }

        // B. decrypt password
        password =
            PasswordUtility.decryptPassword(
                password,
                user);

        // C. build arguments to be passed to the CIMOM API
        Hashtable inputArgs = new Hashtable();
        inputArgs.put(HOST, host);
        inputArgs.put(USER, user);
        inputArgs.put(PASSWORD, password);
        return inputArgs;
    }

    /**
     * Converts IMM settings to input to IMM commands.
     */
    private static final Dictionary immSettingsToInputParameters(
        final Dictionary immSettings) throws Exception
    {
        // A. get IMM connection data
        String host = (String) immSettings.get(IMM_HOSTNAME);
        if (host == null) {
            throw new Exception("IMM host name is null");
        }
        String user = (String) immSettings.get(IMM_USER);
        if (user == null) {
            throw new Exception("IMM user name is null");
        }
        String password = (String) immSettings.get(IMM_PASSWORD);
        if (password == null) {
            throw new Exception("IMM password is null");
        }

        // B. decrypt password
        password =
            PasswordUtility.decryptPassword(
                password,
                user);

        // C. build arguments to be passed to the CIMOM API
        Hashtable inputArgs = new Hashtable();
        inputArgs.put(HOST, host);
        inputArgs.put(USER, user);
        inputArgs.put(PASSWORD, password);
        return inputArgs;
    }

    /**
     * This method is called to ensure if the invoked operation is valid.
     *
     * @return dup Indicates whether system is managed by Director
     */
    public static final boolean isIMMManagedByDirector(
	Dictionary immSettings) throws Exception
    {
        if (log.isDebugEnabled()) {
            log.debug("isIMMManagedByDirector initiated ...");
        }

	Dictionary inputArgs = 
	    immSettingsToInputParameters(immSettings);

	if (log.isDebugEnabled()) {
	    log.debug("Checking whether IMM is managed by a Director server ...");
	}
	IApiProvider cimomApiProc = getCimomApiProviderService();
	if (cimomApiProc == null) {
	    throw new Exception("CIMOM Api provider service reference is not available");
	}
	Dictionary outArgs =
	    cimomApiProc.executeCommand(
		"cimom.managed.by.director",
		inputArgs, null);

	boolean immManagedByDirector = 
	    Boolean.parseBoolean((String) outArgs.get(STATUS));


	if (log.isDebugEnabled()) {
	    log.debug("immManagedByDirector=" + immManagedByDirector);
	}
	return immManagedByDirector;
    }

    /**
     * This method is called to ensure that the invoked operation
     * is valid. It determines whether the system is managed by Director Server.
     *
     * @return dup Indicates whether system is managed by Director
     */
    public static final boolean isDirAgentManagedByDirector()
    {
        try {

            if (log.isDebugEnabled()) {
                log.debug("isDirAgentManagedByDirector initiated ...");
            }

            IApiProvider dirAgentApiProc = getDirAgentApiProviderService();
            if (dirAgentApiProc == null) {
                throw new Exception("Director Agent API provider service is not available");
            }
            Dictionary outArgs = dirAgentApiProc.executeCommand(
                "dir.agent.managed.by.director", 
                null, 
                null);

            boolean dirAgentManagedByServer =
        	Boolean.parseBoolean((String) outArgs.get(STATUS));

            if (log.isDebugEnabled()) {
                log.debug("dirAgentManagedByServer=" + dirAgentManagedByServer);
            }

            return dirAgentManagedByServer;
        }
        catch(Exception ex) {
            // log the problem and return false
            log.error("Cannot determine dir agent status", ex);
        }
        return false;
    }

    /** logging util */
    private static Log log = 
	LogFactory.getLog(
	    DuplicateSuppressionHelper.class.getName());

    // copyright
    final static String COPYRIGHT = 
        "Licensed Materials - Property of Example Vendor, "
        + "5722-SSI, 5765-E73, 5639-N89 "
        + "(C) COPYRIGHT 2008, 2008.  All Rights Reserved. "
        + "US Government Users restricted Rights - Use, Duplication "
        + "or Disclosure restricted by GSA ADP Schedule Contract "
        + "with Example Vendor.";
}
