/*
 * Keeps a local copy of one policy file current by listening for updates to a fixed policy id. As
 * a bundle activator, start() registers the listener with properties naming that id and asking for
 * an update at startup, and stop() withdraws it. On an update, the file is written into a policy
 * directory under the instance workspace through PolicyUpdateHelper, and the result is recorded
 * with the helper's success or failure logging. An unavailable policy is recorded as a failure
 * only for reason code 2. Callbacks for any other policy id do nothing.
 */
package com.ibm.esa.x86.policy;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.policy.IPolicyUpdateListener;
import com.ibm.esa.x86.Messages;

import java.io.File;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class CountryStatePolicyUpdateListener
                                implements IPolicyUpdateListener,
                                           BundleActivator
{
    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 " +
                                    "(C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government " +
                                    "Users restricted Rights - Use, Duplication or Disclosure restricted " +
                                    "by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * This id goes into the registration properties in start() and is also compared in both
     * callbacks, so the two uses must stay equal.
     */
    private static final String POLICY_ID_COUNTRY_STATE = "com.ibm.esa.policy.statecountry"; //$NON-NLS-N$
    
    private static Log logger = LogFactory.getLog( CountryStatePolicyUpdateListener.class );
    
    private ServiceRegistration registration = null;
    
    /**
     * Used as the target file's name and also passed to the helper as the name of the file to take
     * from the policy download.
     */
    private static final String COUNTRY_STATE_FILE = "country_state.xml"; //$NON-NLS-N$
    private static final String POLICY_DIR = "policy"; //$NON-NLS-N$
    
    
    //
    // ------------ IPolicyUpdateListener methods ---------------
    //
    
    // The policy is not available
    public void policyUnavailable(String policyId, int reason)
    {
        // Any other reason code only produces the debug line.
        if( POLICY_ID_COUNTRY_STATE.equals( policyId ) ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Country list policy file is unavailable, reason=" + PolicyUpdateHelper.getReason( reason ) ); //$NON-NLS-N$
            }
            
            //
            // Only a failed download is logged to the audit log
            //
            if( 2 == reason ) {
                PolicyUpdateHelper.logPolicyUpdateFailure( Messages.country_state_policy_file_description, COUNTRY_STATE_FILE );
            }
        }
    }
    
    // A new policy file has been created or updated
    public void policyUpdated(String policyId)
    {
        if( POLICY_ID_COUNTRY_STATE.equals( policyId ) ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Country list policy file has been updated." ); //$NON-NLS-N$
            }
            
            //
            // Get workspace
            //
            File workspace =  new File( Platform.getInstanceLocation().getURL().getFile() );
            //
            // Get policy directory in workspace
            //
            File policyDir = new File( workspace, POLICY_DIR );
            // mkdir creates just the last path level, so the workspace directory itself must
            // already exist.
            if( !policyDir.exists() ) {
                //
                // Make a directory called policy in workspace to keep the policy files
                //
                policyDir.mkdir();
            }
            
            
            //
            // Country State file
            //
            File countryStateFile = new File( policyDir, COUNTRY_STATE_FILE );
            
            // Any exception from the helper, including runtime ones, is caught here and logged as
            // a failure, so it never reaches the caller of policyUpdated.
            try {
                //
                // Update policy file from policy download
                //
                boolean refreshed = 
                    PolicyUpdateHelper.updatePolicyFile( policyId, countryStateFile.getName(), countryStateFile );
                // When the helper returns false, nothing beyond the earlier debug line is logged.
                if( refreshed ) {
                    logger.info( countryStateFile.getName() + " has been updated" );
                    PolicyUpdateHelper.logPolicyUpdateSuccess( Messages.country_state_policy_file_description,
                                                               countryStateFile.getName() );
                }
            } catch (Exception ex) {
                logger.error("Error refreshing " + countryStateFile, ex);
                PolicyUpdateHelper.logPolicyUpdateFailure( Messages.country_state_policy_file_description,
                                                           countryStateFile.getName() );
            }
        }
    }

    //
    // ------------ BundleActivator methods ---------------
    //
    
    public void start(BundleContext context) throws Exception
    {
        if( logger.isDebugEnabled() ) {
            logger.debug( "start()" );
            
        }
        
        //
        // Register service for policy update listener
        //
        Hashtable properties = new Hashtable();
        
        //
        // Service vendor
        //
        properties.put( Constants.SERVICE_VENDOR, "IBM" ); //$NON-NLS-N$
        
        //
        // Service description
        //
        properties.put( Constants.SERVICE_DESCRIPTION, "ESA country list Update Listener" ); //$NON-NLS-N$
        
        //
        // Policy being listened to
        //
        properties.put( "policy.update.policyId", POLICY_ID_COUNTRY_STATE ); //$NON-NLS-N$
        
        //
        // Do a policy update at start up
        //
        properties.put( "policy.start.update", Boolean.TRUE ); 

        // The registration is kept so that stop() can withdraw it.
        this.registration =
                    context.registerService( IPolicyUpdateListener.class.getName(), this, properties );

    }

    public void stop(BundleContext context) throws Exception
    {
        if( logger.isDebugEnabled() ) {
            logger.debug( "stop()" );
            
        }
        
        //
        // Unregister listener
        //
        if( this.registration != null ) {
            // Clearing the field makes a repeated stop() skip unregistering, since OSGi rejects a
            // second unregister.
            this.registration.unregister();
            this.registration = null;
        }
    }
}
