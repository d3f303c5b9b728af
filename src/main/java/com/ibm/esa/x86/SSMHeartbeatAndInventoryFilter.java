/*
 * Registers one object as both a heartbeat filter and an inventory filter in the OSGi service
 * registry, and drops both kinds of data while
 * DuplicateSuppressionHelper.isSystemManagedByDirector() returns true. The constructor registers
 * through the activator's bundle context, so that context must already be set when an instance is
 * created. stop() withdraws both registrations. Each filter method logs its input at debug level,
 * then returns null to discard the item or returns the same object to pass it on.
 */
package com.ibm.esa.x86;

import com.ibm.esa.heartbeat.Heartbeat;
import com.ibm.esa.heartbeat.IHeartbeatFilter;
import com.ibm.esa.inventory.IInventoryFilter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.x86.utils.DuplicateSuppressionHelper;

import java.util.Hashtable;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class SSMHeartbeatAndInventoryFilter implements IHeartbeatFilter, IInventoryFilter {
    /**
     * Registering in the constructor makes the object an active filter as soon as it exists; it
     * stays registered until stop() is called.
     */
    public SSMHeartbeatAndInventoryFilter() {
        register();
    }
    
    /**
     * A second call does nothing, because unregister() clears each registration field after
     * withdrawing it.
     */
    public void stop() {
        unregister();
    }
    
    //
    // private register method. Registers this object as heartbeat and inventory filter.
    //
    private void register() {
        Hashtable hfp = new Hashtable();
        hfp.put( Constants.SERVICE_VENDOR, "IBM" );
        hfp.put( Constants.SERVICE_DESCRIPTION, "ESA SSM Heartbeat Filter service" );
        // OSGi SERVICE_RANKING: when a lookup picks one service among several for the same
        // interface, the higher ranking wins. The inventory registration below uses the same
        // value.
        hfp.put( org.osgi.framework.Constants.SERVICE_RANKING, new Integer( 10000 ) );
        heartbeatFilterRegistration = com.ibm.esa.x86.Activator.getInstance().getContext().registerService( IHeartbeatFilter.class.getName(), 
                                        																this, 
                                        																hfp);
		
		// The null check guards only this debug message; nothing else depends on whether the
		// registration succeeded.
		if ( (log.isDebugEnabled()) && ( heartbeatFilterRegistration != null ) ) {
            log.debug(SSMHeartbeatAndInventoryFilter.class.getName() + " registered as " + IHeartbeatFilter.class.getName() );
        }
		
        // A separate property table gives the inventory registration its own description while
        // keeping the same vendor and ranking.
        Hashtable ifp = new Hashtable();
        ifp.put( Constants.SERVICE_VENDOR, "IBM" );
        ifp.put( Constants.SERVICE_DESCRIPTION, "ESA SSM Inventory Filter service" );
        ifp.put( org.osgi.framework.Constants.SERVICE_RANKING, new Integer( 10000 ) );
        inventoryFilterRegistration = com.ibm.esa.x86.Activator.getInstance().getContext().registerService( IInventoryFilter.class.getName(), 
					                                        															this, 
					                                        															ifp);

		if ( (log.isDebugEnabled()) && ( inventoryFilterRegistration != null ) ) {
            log.debug(SSMHeartbeatAndInventoryFilter.class.getName() + " registered as " + IInventoryFilter.class.getName() );
        }
    }
    
    //
    // private unregister method. Unregisters this object as heartbeat and inventory filter.
    //    
    private void unregister() {
        // Each field is nulled after unregistering because OSGi throws IllegalStateException when
        // unregister is called again on the same registration.
        if( heartbeatFilterRegistration != null ) {
            heartbeatFilterRegistration.unregister();
            heartbeatFilterRegistration = null;
        }
        if( inventoryFilterRegistration != null ){
            inventoryFilterRegistration.unregister();
            inventoryFilterRegistration = null;
        }
    }

    //
    // ---------------- IHeartbeatFilter methods ----------------
    //
    
    //
    // filterHeartbeat(Heartbeat)
    // Return null if the system is managed by Director
    //
    public Heartbeat filterHeartbeat(Heartbeat heartbeat) {
        if ( (log.isDebugEnabled()) ) {
            log.debug("heartbeat=" + heartbeat );
        }
        // The helper is asked again on every heartbeat, so a change in its answer applies from the
        // next call without re-registering.
        return DuplicateSuppressionHelper.isSystemManagedByDirector()?null:heartbeat;
    }

    //
    // ---------------- IInventoryFilter methods ----------------
    //

    //
    // filterInventory(Inventory)
    // Return null if the system is managed by Director
    //
    public Inventory filterInventory(Inventory inventory) {
        if ( (log.isDebugEnabled()) ) {
            log.debug("inventory=" + inventory );
        }
        
        // This is the same check as filterHeartbeat, so heartbeats and inventories are dropped or
        // passed together.
        return DuplicateSuppressionHelper.isSystemManagedByDirector()?null:inventory;
    }
    
    /**
     * Set by register() and cleared by unregister(); null means there is currently no registration
     * to withdraw.
     */
    private ServiceRegistration heartbeatFilterRegistration = null;
    private ServiceRegistration inventoryFilterRegistration = null;
    
    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 " +
            						"(C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government " +
            						"Users restricted Rights - Use, Duplication or Disclosure restricted " +
            						"by GSA ADP Schedule Contract with IBM Corp.";
    
    private static Log log = LogFactory.getLog( SSMHeartbeatAndInventoryFilter.class.getName() );

}
