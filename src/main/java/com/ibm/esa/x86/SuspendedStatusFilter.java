/*
 * Drops symptoms while the tracked control service reports status 1, and registers itself in the
 * OSGi service registry as a symptom filter. The constructor opens the control-service tracker
 * before registering, so the tracker is already open when filterSymptom is first called. stop()
 * unregisters the filter and then closes and clears the tracker. When no control service is
 * tracked, every symptom passes through unchanged.
 */
package com.ibm.esa.x86;

import com.ibm.esa.control.IControlService;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class SuspendedStatusFilter implements ISymptomFilter
{
	/**
	 * Built during field initialization, so the activator's context must be available before the
	 * constructor runs; the null customizer gives default tracking.
	 */
	private ServiceTracker controlSrvTkr =  
        new ServiceTracker(
                com.ibm.esa.x86.Activator.getInstance().getContext(),
                com.ibm.esa.control.IControlService.class.getName(),
                null);
  
	private ServiceRegistration reg;
	public SuspendedStatusFilter()
	{
		controlSrvTkr.open();
		register();
	}
	
    //
    // stop method 
    // unregister the symptom filter service
    // close the control service tracker
    //
    public void stop()
    {
    	// The filter is withdrawn before the tracker is nulled because getControlSrv uses
    	// controlSrvTkr without a null check.
    	if( reg != null ) {
    		reg.unregister();
    		reg = null;
    	}
        if( controlSrvTkr != null ) {
            controlSrvTkr.close();
            controlSrvTkr = null;
        }
    }
    
	//
	//  Refer to ISymptomFilter javadoc for method details
	//
	// Symptoms are filtered out while the ESA control status is suspended (status 1)
	//
	public Symptom filterSymptom(Symptom s)
	{
		IControlService control = getControlSrv();
		if( control != null ) {
			// For example, status 1 logs a warning and returns null, while any other value, such
			// as 0, returns s unchanged.
			int status = control.getControlStatus();
    	    if( 1 == status ) {
    	    	logger.warn("ESA Status is suspended; symptom filtered:" + s.getErrorCode());
       	    	return null;
    	    }
		}
		return s;
	}
	
    protected com.ibm.esa.control.IControlService getControlSrv() {
        // getService returns null when nothing is tracked, and the instanceof test also turns an
        // object of another type into null, so callers only check for null.
        Object obj = controlSrvTkr.getService();
        if( obj != null && obj instanceof com.ibm.esa.control.IControlService ) {
            return (com.ibm.esa.control.IControlService) obj;
        }
        return null;
    }
    
	protected void register()
	{
        Hashtable props = new Hashtable();
        // Ranking 10000 ranks this filter above lower-ranked symptom filters when one service is
        // chosen.
        props.put( org.osgi.framework.Constants.SERVICE_RANKING, new Integer( 10000 ) );
        props.put( org.osgi.framework.Constants.SERVICE_DESCRIPTION, "IBM ESA Suspended Status Symptom Filter" );
        props.put( org.osgi.framework.Constants.SERVICE_VENDOR, "IBM" );
        reg = com.ibm.esa.x86.Activator.getInstance().getContext().registerService( com.ibm.esa.symptom.ISymptomFilter.class.getName(), this, props);
	}
    
    private static Log logger = LogFactory.getLog( SuspendedStatusFilter.class );
}
