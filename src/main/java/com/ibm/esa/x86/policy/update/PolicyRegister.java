package com.ibm.esa.x86.policy.update;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.x86.Activator;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * 
 * Policy Register for ESA
 * 
 * This register is used for registering the configuration of ESA.
 * 
 */
public class PolicyRegister implements ServiceTrackerCustomizer {

    private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2008."; //$NON-NLS-1$

    private static Log logger = LogFactory.getLog(PolicyRegister.class);

    /**
     * This stays null until the tracker delivers the service. While it is null, findConfiguration
     * returns null and the private registerPolicy logs and returns.
     */
    private ConfigurationAdmin configAdmin = null;
    
    //service tracker for configuration admin service
    private ServiceTracker configTracker;
    
    //the policy to register
    private String policyId;
    
    //related file location
    private File location;
    
    //update interval
    private int interval;


    /**
     * Register with local location
     * 
     * @param policyId
     *            policy id
     * @param location
     *            location
     * @param interval
     *            interval
     * @throws IllegalArgumentException
     *             if policyId is null or empty, location is not a directory or
     *             interval is not positive
     */
    public PolicyRegister(final String policyId, final File location,
                          final int interval) {

        // run precondition checks
        if ((policyId == null) || (policyId.length() == 0) || (location==null)
            || !location.isDirectory() || (interval <= 0)) {
            throw new IllegalArgumentException("policyId = " + policyId
                                               + "interval = " + interval + "location = " + (location == null ? null : location.getAbsolutePath()));
        }

       
        this.policyId = policyId;
        this.location = location;
        this.interval = interval;
        // The tracker is opened only after all fields are set, because open() can call
        // addingService synchronously when the service is already registered, and addingService
        // reads policyId, location and interval.
        openServiceTracker();

    }
    /**
     * Register with no location, for event polling
     * 
     * @param policyId
     *            policy id
     * @param interval
     *            interval
     * @throws IllegalArgumentException
     *             if policyId is null or empty or interval is not positive
     */
    public PolicyRegister(final String policyId, final int interval) {

        // run precondition checks
        if ((policyId == null) || (policyId.length() == 0) 
                || (interval <= 0)) {
            throw new IllegalArgumentException("policyId = " + policyId+" interval = " + interval);
        }

        
        this.policyId = policyId;
        this.interval = interval;
        // location stays null here, so the stored configuration gets no "location" key.
        openServiceTracker();

    }

 

    private void openServiceTracker(){
        // Obtain the configuration admin service
        configTracker = new ServiceTracker(Activator.getInstance().getContext(), IConfigurationAdmin.class.getName(), this);
        configTracker.open();
    }
    
    /**
     * When ConfigAdmin service is added to the registry, initialize value for configAdmin
     */
    public Object addingService(ServiceReference reference) {
        logger.info("PolicyRegister.addingService(): set value for configAdmin");
        // Only the first service that arrives is used. Closing the tracker stops further adding
        // callbacks, and configAdmin keeps the reference obtained below.
        configTracker.close();
        configAdmin = (ConfigurationAdmin) Activator.getInstance().getContext().getService(reference);
        // register the policy unless a configuration for it already exists
        Configuration config = findConfiguration(policyId);
        // Registration happens only when no configuration with this policyId exists. An existing
        // configuration keeps its stored interval and location; they are not overwritten.
        if (config == null) {
            registerPolicy();
        } 

        return configAdmin;

    }
    
    public void modifiedService(ServiceReference reference, Object service) {
        // No change.

    }

    public void removedService(ServiceReference reference, Object service) {
        Activator.getInstance().getContext().ungetService(reference);
        configAdmin = null;
    }

    
    /**
     * Register the policy in the configuration admin service
     *      
     */
    
    private void registerPolicy() {
            
            //The registered service(i.e. configuration admin) can not be got
            if (configAdmin == null) {
                logger.fatal("Can't get the registered service IConfigurationAdmin. configAdmin == null");
                return;
            }
            
            //create configuration
            try {
                
                
                // Each call creates a new factory configuration. Duplicates with the same policyId
                // are removed later by findConfiguration.
                Configuration config = configAdmin.createFactoryConfiguration("com.ibm.esa.PolicyUpdateFactory");
                
                //write properties
                Dictionary dict = new Hashtable();
                dict.put("policyId", policyId);
                // interval is stored as an Integer and location as an absolute path string.
                // location is left out when it is null.
                dict.put("interval", (new Integer(interval)));
                
                if(location != null)
                    dict.put("location", location.getAbsolutePath());
                
                config.update(dict);
                
            } catch (IOException e) {
                //Error occurs
                logger.error("IOException when creating configations with policyId " + policyId + " " + e.getMessage());
            } 
        
        
    }
    
    
    /**
     * Create new Policy Update Configuration
     * 
     * @param policyId
     *            policy id
     * @param location
     *            location
     * @param interval
     *            interval
     */
    
    public void registerPolicy(final String policyId, final File location ,
                               final int interval) {
        
        //run precondition checks
        if ((policyId == null) || (policyId.length() == 0) 
            || (location==null) || !location.isDirectory() || (interval <= 0))
            throw new IllegalArgumentException("policyId = " + policyId
                                               + "interval = " + interval + "location = " + (location == null ? null : location.getAbsolutePath()));
        
        //create configuration
        try {
            
            
            // This uses configAdmin as set by the tracker.
            Configuration config = configAdmin.createFactoryConfiguration("com.ibm.esa.PolicyUpdateFactory");
            
            //write properties
            Dictionary dict = new Hashtable();
            dict.put("policyId", policyId);
            dict.put("location", location.getAbsolutePath());
            dict.put("interval", (new Integer(interval)));
            config.update(dict);
            
        } catch (IOException e) {
            //Error occurs
            logger.error("IOException when creating configations with policyId " + policyId + " " + e.getMessage());
        } 
     
     
    }
    
    /**
     * Create new Policy Update Configuration
     * 
     * @param policyId
     *            policy id
     * @param interval
     *            interval
     */
    
    public void registerPolicy(final String policyId, final int interval) {
        
        //run precondition checks
        if ((policyId == null) || (policyId.length() == 0) 
            || (interval <= 0))
            throw new IllegalArgumentException("policyId = " + policyId
                                               + " interval = " + interval);
        
        //create configuration
        try {
            
            
            Configuration config = configAdmin.createFactoryConfiguration("com.ibm.esa.PolicyUpdateFactory");
            
            //write properties
            Dictionary dict = new Hashtable();
            dict.put("interval", (new Integer(interval)));
            dict.put("policyId", (policyId));
            config.update(dict);
            
        } catch (IOException e) {
            //Error occurs
            logger.error("IOException when creating configations with policyId " + policyId + " " + e.getMessage());
        } 
     
     
    }

    /**
     * Change the configurations if there is one
     * 
     * @param policyId
     *            policy id
     * @param location
     *            location
     * @param interval
     *            interval
     */    

        
    public void changePolicy(final String policyId, final File location, final int interval) {

        // run precondition checks
        if ((policyId == null) || (policyId.length() == 0)
                || (interval <= 0)) {
            throw new IllegalArgumentException("policyId = " + policyId
                    + " interval = " + interval);
        }    
        
        try {
        
            // IOException from update is only logged. A missing configuration is reported to the
            // caller as an IllegalArgumentException.
            Configuration config = findConfiguration(policyId);
            
            if(config != null) {
                
                //write properties
                Dictionary dict = new Hashtable();
                dict.put("policyId", policyId);
                dict.put("interval", (new Integer(interval)));
                
                // update replaces all properties, so a null or non-directory location removes any
                // previously stored location.
                if(location != null && location.isDirectory())
                    dict.put("location", location.getAbsolutePath());
                
                config.update(dict);
                
            } else
                throw new IllegalArgumentException("No policy with policyId " + policyId + " exists.");
            
            
        } catch (IOException e) {
            logger.error("IOException when changing configations with policyId " + policyId + " " + e.getMessage());
        }    
    
    }
    
    /**
     * Find the configuration specified by policyId
     * 
     * @param policyId
     *            policy id
     */    
    
    private Configuration findConfiguration(String policyId) {

        //run precondition checks
        if ((policyId == null) || (policyId.length() == 0) ) {
            throw new IllegalArgumentException("policyId = " + policyId);
        } 
        
        
        logger.info("finding configuration with policyId " + policyId);
        if (configAdmin == null)
            return null;
        
        //search value
        String filter = "(&(service.factorypid=com.ibm.esa.PolicyUpdateFactory))";
        
        Configuration config = null;
        try {
            
            // The filter matches every configuration of the factory, and policyId is compared in
            // the loop. A null array means no configuration matched.
            Configuration configList[] = configAdmin.listConfigurations(filter);
            
            // There may be several configurations, keep the first, delete the others
            boolean alreadyFound = false;
            for(int  i = 0 ; configList != null && i < configList.length ; i++) {
                
                // Any exception here, such as a policyId value that is not a String, is caught
                // below and logged. config keeps whatever match was found before the exception.
                String propsPolicyId = (String)configList[i].getProperties().get("policyId");
                
                if(propsPolicyId != null && propsPolicyId.equals(policyId)) {
                
                    // The first match is kept and later duplicates are deleted, so this lookup
                    // also changes the stored configurations.
                    if (alreadyFound == true)
                        configList[i].delete();
                    else {
                        config = configList[i];
                        alreadyFound = true;
                    }
                    
                }
                
            }
              
        } catch (Exception e) {
            logger.error("Exception when finding configations with policyId " + policyId + " " + e.getMessage());
        }
        
        
        if(config == null) {
            // This is logged as an error even on the normal first-run path in addingService.
            logger.error("No configurations found with policyId" + policyId);  
        }
        
        return config;
        
    }
    
   
    

}
