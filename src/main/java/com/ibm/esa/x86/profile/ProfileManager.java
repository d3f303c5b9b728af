package com.ibm.esa.x86.profile;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Service tracker for the DA IConfigAdmin Service. Used to create DA Inventory Service default configs
 */
public class ProfileManager implements ServiceTrackerCustomizer, BundleActivator {
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor, "
			+ "5722-SSI, 5765-E73, 5639-N89 "
			+ "(C) COPYRIGHT 2008, 2008.  All Rights Reserved. "
			+ "US Government Users restricted Rights - Use, Duplication "
			+ "or Disclosure restricted by GSA ADP Schedule Contract "
			+ "with Example Vendor.";

	/** logging util */
	private static Log logger = LogFactory.getLog(ProfileManager.class);

	/** Service tracker for listening to IConfigurationAdmin service */
	private ServiceTracker configTracker;

	/** Used to get Configuration Admin service */
	private static BundleContext context;

	/**
	 * Service PID for the InventoryFactory that will create inventory service
	 * instances
	 */
	private static final String INVENTORY_SERVICE_FACTORY_PID = "com.ibm.esa.monitor.InventoryFactory";

	/**
	 * LDAP filter used to find instances of the InventoryFactory configs
	 */
	private static final String INVENTORY_CONFIG_FILTER = "(service.factoryPid=" + INVENTORY_SERVICE_FACTORY_PID + ")";

	/**
	 * Service PID for the HeartbeatFactory that will create heartbeat service
	 * instances
	 */
	private static final String HEARTBEAT_SERVICE_FACTORY_PID = "com.ibm.esa.monitor.HeartbeatFactory";

	/**
	 * LDAP filter used to find instances of the HeartbeatFactory configs
	 */
	private static final String HEARTBEAT_CONFIG_FILTER = "(service.factoryPid=" + HEARTBEAT_SERVICE_FACTORY_PID + ")";

	/**
	 * Service PID for the Error Factory that will create ErrorReportingService
	 * instances
	 */
	private static final String ERROR_SERVICE_FACTORY_PID = "com.ibm.esa.monitor.ErrorFactory";

	/**
	 * LDAP filter used to find instances of the ErrorFactory configs
	 */
	private static final String ERROR_CONFIG_FILTER = "(service.factoryPid=" + ERROR_SERVICE_FACTORY_PID + ")";

	/**
	 * When a new CfgAdminSvc is added, create default DA Inventory Service
	 * Instances
	 */
	public Object addingService(ServiceReference reference) {
		// get the current time
		Calendar activation = Calendar.getInstance();

		// get the cfg admin service pointer
		ConfigurationAdmin admin = (ConfigurationAdmin) context.getService(reference);

		// check the System Inventory
		Configuration[] configs = null;

		try {
			configs = admin.listConfigurations(INVENTORY_CONFIG_FILTER);

		} catch (Exception e) {
			logger.error("Unexpected exception", e);
			AuditLogManager.log("da_inventory_service_list_configs", e);
		}

		// if no inventory services found, then lets add the default ones
		if (configs == null) {
			// create a default System Metrics inventory profile
			update(admin, INVENTORY_SERVICE_FACTORY_PID, createDefaultProfile("DefaultSystemMetrics",
			        "com.ibm.esa.SystemMetrics", activation, 4, 10));
			// create a default HW Inventory inventory profile
			update(admin, INVENTORY_SERVICE_FACTORY_PID, createDefaultProfile("DefaultHardwareInventory",
			        "com.ibm.esa.HardwareInventory", activation, 4, 11));
			// create a default SW Inventory inventory profile
			update(admin, INVENTORY_SERVICE_FACTORY_PID, createDefaultProfile("DefaultSoftwareInventory",
			        "com.ibm.esa.SoftwareInventory", activation, 4, 12));
			// create a default System Configuration inventory profile
			update(admin, INVENTORY_SERVICE_FACTORY_PID, createDefaultProfile("DefaultSystemConfigInventory",
			        "com.ibm.esa.SystemConfiguration", activation, 5, 13));
		}

		// check the Heartbeat
		try {
			configs = admin.listConfigurations(HEARTBEAT_CONFIG_FILTER);
		} catch (Exception e) {
			logger.error("Unexpected exception", e);
			AuditLogManager.log("da_heartbeat_service_list_configs_error", e);
		}

		// if no heartbeat profile found, add the default one
		if (configs == null) {
			// create a default Heartbeat collection profile
			update(admin, HEARTBEAT_SERVICE_FACTORY_PID, createDefaultProfile("DefaultHeartbeat",
			        "com.ibm.esa.Heartbeat", activation, 5, 14));
		}

		// Get the Error Reporting service
		try {
			configs = admin.listConfigurations(ERROR_CONFIG_FILTER);
		} catch (Exception e) {
			logger.error("Unexpected exception", e);
		}

		// if no error reporting profile found, add the default one
		if (configs == null) {
			// create a default Error Reporting Collection Profile
			update(admin, ERROR_SERVICE_FACTORY_PID,
			        createDefaultProfile("DefaultErrorReporting", "com.ibm.esa.ErrorReporting", activation,
			                5, -1));
		}

		// return the config admin service ptr
		return admin;
	}

	@Override
	public void modifiedService(ServiceReference reference, Object service) {
		// NOP
	}

	@Override
	public void removedService(ServiceReference reference, Object service) {
		// clean up
		context.ungetService(reference);
	}

	/**
	 * Begin bootstrapping the DA inventory service instances into BTM
	 * 
	 * @param context
	 */
	public void start(BundleContext context) throws Exception {
		logger.debug("start()");

		ProfileManager.context = context;

		// track the configuration admin service
		configTracker = new ServiceTracker(context, IConfigurationAdmin.class.getName(), this);
		configTracker.open();
	}

	/**
	 * Stops tracking the configuration admin service
	 * 
	 * @param context
	 */
	public void stop(BundleContext context) throws Exception {
		logger.debug("stop()");

		if (configTracker != null) {
			configTracker.close();
			configTracker = null;
		}
	}

	/**
	 * Creates a hashtable with the default collection parameters
	 * 
	 * @param profileId
	 *            The ID of the profile, must be unique
	 * @param serviceType
	 *            the type of monitor to collect
	 * @param activation
	 *            the time to activate the profile
	 * @param units
	 *            the units of the interval (e.g. minutes, hours)
	 * @param offset
	 *            the offset in minutes from activation time to collect actual
	 *            inventory
	 * @return The profile maps
	 */
	private Dictionary createDefaultProfile(String profileId, String serviceType, Calendar activation, int units,
	        int offset) {

		// create a hashtable for this profile
		Hashtable profile = new Hashtable(7);

		// clone activation time
		Calendar scheduled = (Calendar) activation.clone();

		// set the time to collect inventory
		scheduled.add(Calendar.MINUTE, offset);

		// set the props
		profile.put("monitor.profile.id", profileId);
		profile.put("monitor.profile.type", serviceType);
		profile.put("monitor.profile.activation.time", new Long(scheduled.getTimeInMillis()));
		profile.put("monitor.profile.enable", Boolean.TRUE);

		// add some props to enable scheduling
		if (offset >= 0) {
			profile.put("monitor.profile.interval", new Integer(1));
			profile.put("monitor.profile.interval.units", new Integer(units));

			// skipped collections will be done immediately
			profile.put("monitor.profile.missed.collection.policy", new Integer(1));
		}

		// return the packaged up profile
		return profile;
	}

	/**
	 * Creates a services factory instance
	 * 
	 * @param admin
	 *            The configuration admin
	 * @param pid
	 *            the factory service to call
	 * @param properties
	 *            the properties to pass to the service
	 */
	protected void update(ConfigurationAdmin admin, String pid, Dictionary properties) {
		try {
			// create the configuration
			Configuration config = admin.createFactoryConfiguration(pid);

			// pass along the properties
			config.update(properties);

		} catch (Exception e) {
			logger.error("Unexpected exception", e);
			AuditLogManager.log("da_inventory_service_config_update_error", e);
		}
	}

}
