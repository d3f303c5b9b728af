package com.ibm.esa.x86;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.problems.IProblemEntry;
import com.ibm.esa.problems.IProblemReader;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;
import com.ibm.esa.x86.utils.SymptomHelper;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Symptom filter that drops a symptom while an active problem with the same error code exists. It
 * also tracks the IProblemReader service that supplies those problems.
 */
public class OpenProblemEventFilter implements ISymptomFilter, ServiceTrackerCustomizer {
    
    static final String COPYRIGHT = "(C) Copyright IBM Corp. 2008.";

    private static Log logger = LogFactory.getLog( OpenProblemEventFilter.class );
    
    private BundleContext context = null;
    private IProblemReader problemReader = null;
    private ServiceTracker problemReaderTracker = null;
    private ServiceRegistration registration = null;

    /**
     * The tracker is opened before register(), so problem readers that are already registered are
     * picked up before this filter is offered as a service.
     */
    public OpenProblemEventFilter( BundleContext context ) {
        if( logger.isDebugEnabled() ) {
            logger.debug( "OpenProblemEventFilter()" );
        }
        
        //
        // Keep bundle context for later use.
        //
        this.context = context;
        
        //
        // Add service tracker to track IProblemReader service interface
        //
        this.problemReaderTracker = 
            new ServiceTracker( 
                context, 
                IProblemReader.class.getName(),
                this );
       
        //
        // Open service tracker
        //
        this.problemReaderTracker.open();
        
        //
        // Register for ISymptomFilter service interface
        //
        register();
    }
    
    //
    // ---------------- ServiceTrackerCustomizer methods ----------------
    //

    //
    // Called when a service is added
    //
    public synchronized Object addingService(ServiceReference reference) {
        // getService can return null if the service went away meanwhile. Returning null tells the
        // tracker not to track this reference.
        Object service = context.getService(reference);
        if( service != null ) {
            if (service instanceof IProblemReader ) {
                this.problemReader = (IProblemReader)service;
            } else {
                context.ungetService(reference);
            }
        }
        return service;
    }
    
    //
    // ---------------- ISymptomFilter methods ----------------
    //

    //
    // ESA Stopping; close service tracker
    // 
    public synchronized void close() {
        //
        // Un-register ISymptomFilter service interface
        //
        unregister();
        //
        // Close service tracker
        //
        this.problemReaderTracker.close();
        // Unregistering comes first so no new filter calls are routed here while the tracker shuts
        // down.
        this.problemReaderTracker = null;
        //
        // Drop reference to the problem reader
        //
        this.problemReader = null;
    }

    //
    // If a open problem event exists, filter out further symptom events with the same error code.
    //
    public synchronized Symptom filterSymptom(Symptom incomingSymptom) {
        // Returning null drops the symptom. Any other result passes it on unchanged. An exception
        // never drops a symptom.
        if( logger.isDebugEnabled() ) {
            logger.debug( "filterSymptom(" + incomingSymptom + ")" );
        }
        
        try {
            // Test symptoms always pass, whatever problems are open.
            if( !SymptomHelper.isTestSymptom(incomingSymptom) ) {
                IProblemEntry[] problems = null;
                // With no reader tracked, the problem list stays empty and every symptom passes.
                if( problemReader != null ) {
                    //
                    // Get problems 
                    //
                    problems = problemReader.listProblems( null );
                }
                
                if( problems == null ) {
                    //
                    // If null then make empty array to make code simpler
                    //
                    problems = new IProblemEntry[0];
                }

                if( logger.isDebugEnabled() ) {
                    logger.debug( "Incoming Symptom " + incomingSymptom + 
                                  " errorCode=" + incomingSymptom.getErrorCode() + 
                                  " compaire agains " + problems.length + " problems" );
                }
    
                for (IProblemEntry problem : problems) {
                    // Entries without properties are logged and skipped. They never cause a
                    // symptom to be filtered.
                    Dictionary problemProperties = problem.getProperties( null );
                    if( problemProperties != null ) {
                        String problemErrorCode = getProblemErrorCode( problemProperties );
                        int problemState = getProblemState( problemProperties );
                        if( logger.isDebugEnabled() ) {
                            logger.debug( "Problem error code " + problemErrorCode + " state=" + problemState + " " + problem + " " + problemProperties );
                        }
                        // A null problem error code never matches. A null incoming error code
                        // throws here, and the catch lets the symptom pass.
                        if( incomingSymptom.getErrorCode().equalsIgnoreCase( problemErrorCode ) && isActiveState( problemState ) ) {
                            if( logger.isDebugEnabled() ) {
                                logger.debug( "Symptom " + incomingSymptom + " filtered out. Problem " + problem.getId() + " is still active." );
                            }
                            
                            //
                            // Active open problem event with same error code exists. Filter out incoming symptom
                            //               
                            return null;
                        }
                    } else {
                        logger.error( "Problem " + problem + " has no properties" );
                    }
                }
                
                //
                // Filter did not match. Return unchanged.
                //
                return incomingSymptom;
            } else {
                //
                // Test symptom. Do not filter out.
                //
                return incomingSymptom;
            }            
        } catch( Exception e ) {
            // Failures are logged and swallowed, so the symptom passes rather than being lost.
            // This includes a ProblemState property that is not an Integer.
            logger.error( "Unexpected exception", e );
        }
        
        //
        // Filter did not match. Return unchanged.
        //
        return incomingSymptom;       
    }

    //
    // Get problem state from problem
    //
    private int getProblemState( Dictionary problemProperties ) {
        //
        // Default state used when the problem has no state property.
        //
        int state = 5;
        
        // A value that is not an Integer throws ClassCastException here. filterSymptom catches it.
        Integer problemState = (Integer)( problemProperties.get( "ProblemState" ) );
        if( problemState != null ) {
            state = problemState.intValue();
        }
        return state;
    }
    
    //
    // Get error code from problem
    //
    private String getProblemErrorCode( Dictionary problemProperties ) {
        //
        // Check for error code in properties
        //
        String errorCode = (String)( problemProperties.get( "ErrorCode" ) );
        
        // An explicit ErrorCode property takes precedence over the error code of a stored Symptom.
        if( errorCode != null ) {
            //
            // The property exists. Just return it
            //
            return errorCode;
        }

        //
        // Check for symptom in properties. This will contain error code
        //
        Symptom symptom = (Symptom)( problemProperties.get( "Symptom" ) );
        if( symptom != null ) {
            //
            // Symptom exists. get error code
            //
            return symptom.getErrorCode();
        }
        
        //
        // Error code not found.
        //
        return null;
    }
    
    //
    // Check if the problem is in an active state
    //
    private boolean isActiveState( int problemState ) {
        //
        // Any state other than 2 and 8 counts as active
        //
        return problemState != 2 && 
               problemState != 8;
    }

    //
    // Called when a service is modified. Not used
    //
    public void modifiedService(ServiceReference reference, Object service) {
    }

    //
    // Called when a service is removed. Unget service.
    //
    public synchronized void removedService(ServiceReference reference, Object service) {
        // Only the current reader is cleared. Removing some other tracked reader keeps the one in
        // use.
        if( service == problemReader ) {
            this.problemReader = null;
        }
        context.ungetService( reference );
    }

    //
    // private register method. Registers this object as symptom filter.
    //
    private void register() {
        Hashtable props = new Hashtable();
        props.put( org.osgi.framework.Constants.SERVICE_VENDOR, "IBM" );
        props.put( org.osgi.framework.Constants.SERVICE_DESCRIPTION, "ESA Open Problem Event Symptom Filter Service 1.0 - IBM Implementation" );
        // OSGi prefers the service with the higher ranking when several ISymptomFilter services
        // match.
        props.put( org.osgi.framework.Constants.SERVICE_RANKING, new Integer( 4500 ) );
        
        // Registered through the Activator's context. The registration is kept so unregister() can
        // withdraw it.
        registration = com.ibm.esa.x86.Activator.getInstance().getContext().
                        registerService( ISymptomFilter.class.getName(), 
                                         this,
                                         props);
    }
    
    //
    // private unregister method. Unregisters this object as symptom filter.
    //
    private void unregister() {
        // The null check makes repeated calls harmless.
        if( registration != null ) {
            registration.unregister();
            registration = null;
        }
    }
}
