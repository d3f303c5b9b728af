/*
 * Runs the plug-in's lifecycle. On start it first moves leftover files from an old state-location
 * subdirectory into a directory named by a system property. It then creates the persistence
 * provider, queue, display configuration, event filters, profile manager and country/state policy
 * listener, and finally tracks the configuration admin service. The running instance is held in a
 * static field, so other code reaches the context, configuration admin and persistence provider
 * through getInstance. When the tracker supplies a configuration admin, the default contact is
 * copied to the secondary contact if only the default exists. stop closes the tracker first, then
 * each component, clearing every field.
 */
package com.ibm.esa.x86;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.notification.Notification;
import com.ibm.esa.notification.NotificationManager;
import com.ibm.esa.x86.policy.CountryStatePolicyUpdateListener;
import com.ibm.esa.x86.policy.PolicyUpdateHelper;
import com.ibm.esa.x86.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator is its own ServiceTrackerCustomizer: it passes itself to the tracker in start, so
 * addingService and removedService below receive the configuration admin service.
 */
public class Activator
	extends 
		Plugin
	implements
		ServiceTrackerCustomizer 
	{
	static final String COPYRIGHT =  "Licensed Materials - Property of Example Corp, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	 public static final String PLUGIN_ID = "com.ibm.esa.x86"; //$NON-NLS-1$
	 /**
	  * System property naming the target directory for the ecc migration; when it is unset,
	  * migrateECC returns without touching anything.
	  */
	 private  static final String ECC_DIRECTORY_PROPERTY = "com.ibm.esa.transmit.eccRoot";  //$NON-NLS-1$
	 /**
	  * Used twice: as the subdirectory name under the state location, and as the prefix a file
	  * name must have to be copied.
	  */
	 private  static final String ECC_DIRECTORY = "ecc";  //$NON-NLS-1$
	 private static Log cvLog = LogFactory.getLog(Activator.class);
	
	 /**
	  * Assigned by the constructor and cleared at the end of stop, so getInstance returns null
	  * before construction and after stop.
	  */
	 private static Activator cvPlugin;
		
	private DisplayConfigurator displayConfig = null;
	private IConfigurationAdmin ivConfigAdmin = null;
	private ServiceTracker ivConfigAdminTracker = null;
	private BundleContext ivContext = null;
	private DirAgentServiceableEventFilter ivDirAgentServiceableEventFilter = null;
	private SuspendedStatusFilter ivSuspendedStatusFilter = null;
	private EventSourcePriorityFilter eventSourcePriorityFilter = null;
	private ProfileManager ivProfileManager = null;
	private CountryStatePolicyUpdateListener ivCountryStatePolicyUpdater = null;
	private IMMv1ServiceableEventFilter immv1ServiceableEventFilter = null;
	private IMMv2ServiceableEventFilter immv2ServiceableEventFilter = null;
	private OpenProblemEventFilter openProblemEventFilter = null;
	private SSMHeartbeatAndInventoryFilter ssmHeartbeatInventoryFilter = null;
	private PersistenceProvider ivPersistenceProvider = null;
	private Queue ivQueue = null;
	
	public Activator() {
		super();
		
		cvPlugin = this;
	}
	
	public static Activator getInstance() {
		return cvPlugin;
	}
	
	
	/**
	 * Joins each directory with its file name and hands the copy to PolicyUpdateHelper; any
	 * IOException from it reaches the caller unchanged.
	 */
	public void copyFile(File sourceDirectory, String sourceFile,
            File targetDirectory, String targetFile) throws IOException {
            File source = new File(sourceDirectory, sourceFile);
            File target = new File(targetDirectory, targetFile);
            
            if (cvLog.isDebugEnabled()) {
                cvLog.debug("copyFile " + source + " -> " + target); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            PolicyUpdateHelper.copyFile(source, target);
        }
        
        /**
         * Uses the same name on both sides, e.g. copyFile(a, b, "ecc1") copies a/ecc1 to b/ecc1.
         */
        public void copyFile(File sourceDirectory, File targetDirectory, String file)
            throws IOException {
            if (cvLog.isDebugEnabled()) {
                cvLog.debug("copyFile(" + sourceDirectory + ", " + targetDirectory //$NON-NLS-1$ //$NON-NLS-2$
                    + ", " + file + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            copyFile(sourceDirectory, file, targetDirectory, file);
        }
        
        /**
         * Resolves a path inside this bundle to a local File, or returns null when the entry is
         * absent or conversion throws IOException. It reads ivContext, which is set only between
         * start and stop.
         */
        public File find(String path) {
            if (cvLog.isDebugEnabled()) {
                cvLog.debug("find(" + path + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            File file = null;

            URL url = FileLocator.find(ivContext.getBundle(), new Path(path), null);
            if (url != null) {
                try {
                    // Converting to a file URL gives a path on the local file system that File can
                    // open.
                    url = FileLocator.toFileURL(url);
                    if (url != null)
                        file = new File(url.getPath());
                } catch (IOException e) { /* ignore */
                }
            }

            return file;
        }
        
        public IConfigurationAdmin getConfigAdmin() {
            return ivConfigAdmin;
        }
        
        public BundleContext getContext() {
            return ivContext;
        }
        
        public PersistenceProvider getPersistenceProvider() {
            return ivPersistenceProvider;
        }
	
    /* (non-Javadoc)
    * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
    */  
   public void start(BundleContext context) throws Exception {
	   if (cvLog.isDebugEnabled()) {
           cvLog.debug("start()"); //$NON-NLS-1$
       } 
       
       // migrateECC runs before ivContext is assigned; neither it nor the copyFile methods it
       // calls use the context.
       super.start(context);
       
       migrateECC();
       
       ivContext = context;

       ssmHeartbeatInventoryFilter = new SSMHeartbeatAndInventoryFilter();
       
       // ... start the transmit persistence provider and queue
       ivPersistenceProvider = new PersistenceProvider();
       ivQueue = new Queue();
       
       // ... set up display configuration
       displayConfig = new DisplayConfigurator();
       displayConfig.start(context);
       
       //start the EventSourcePriorityFilter
       eventSourcePriorityFilter = new EventSourcePriorityFilter();
       
       // ... start the suspended status filter
       ivSuspendedStatusFilter = new SuspendedStatusFilter();
       
       // ... start the serviceable event filter
       ivDirAgentServiceableEventFilter = new DirAgentServiceableEventFilter();
       
       // ... start the imm v1 filter
       immv1ServiceableEventFilter = new IMMv1ServiceableEventFilter();
       
       // ... start the imm v2 filter
       immv2ServiceableEventFilter = new IMMv2ServiceableEventFilter();

       // ... start the Open problem event filter
       openProblemEventFilter = new OpenProblemEventFilter(context);
       
       // ... start the profile manager
       ivProfileManager = new ProfileManager();
       ivProfileManager.start(context);
       
       // ... start the CountryStatePolicyUpdater
       ivCountryStatePolicyUpdater = new CountryStatePolicyUpdateListener();
       ivCountryStatePolicyUpdater.start(context);
       
       // ... track the configuration admin service
       ivConfigAdminTracker = new ServiceTracker(ivContext, IConfigurationAdmin.class.getName(), this);
       ivConfigAdminTracker.open();
       
       
   } 

   /*
    * (non-Javadoc)
    * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
    */
   public void stop(BundleContext context) throws Exception {
	   if (cvLog.isDebugEnabled()) {
           cvLog.debug("stop()"); //$NON-NLS-1$
       } 
       
       // The tracker is closed first, while ivContext is still set, because removedService calls
       // ivContext.ungetService for the tracked service.
       ivConfigAdminTracker.close();
       ivConfigAdmin = null;
       ivConfigAdminTracker = null;
       
       ivDirAgentServiceableEventFilter.close();
       ivDirAgentServiceableEventFilter = null;
       
       ivSuspendedStatusFilter.stop();
       ivSuspendedStatusFilter = null;
       
       eventSourcePriorityFilter.close();
       eventSourcePriorityFilter = null;
       
       displayConfig.stop(context);
       displayConfig = null;
       
       ivProfileManager.stop(context);
       ivProfileManager = null;
       
       ivCountryStatePolicyUpdater.stop(context);
       ivCountryStatePolicyUpdater = null;
       
       immv1ServiceableEventFilter.close();
       immv1ServiceableEventFilter = null;
       
       immv2ServiceableEventFilter.close();
       immv2ServiceableEventFilter = null;

       openProblemEventFilter.close();
       openProblemEventFilter  = null;
       
       ssmHeartbeatInventoryFilter.stop();
       ssmHeartbeatInventoryFilter = null;
       
       ivQueue.close();
       ivQueue = null;
       
       ivPersistenceProvider.close();
       ivPersistenceProvider = null;
       
       ivContext = null;
       
       // After this, getInstance returns null until the framework constructs a new activator.
       cvPlugin = null;
       
       super.stop(context);
   }
	
   /**
    * Returns the platform instance location as a File; a null result from toFile becomes an
    * unchecked RuntimeException with no message.
    */
   public static File getStateLocationPath() {
       IPath workspace = Platform.getLocation();
       File file = workspace.toFile();
       
       if (file == null) {
           throw new RuntimeException();
       }
       
       return file;
   }

   /**
    * Copies each entry whose name starts with "ecc" and has no dot, then deletes every entry
    * except those whose copy failed. Example: with ecc1, ecc.bak and notes, ecc1 is copied then
    * deleted, while ecc.bak and notes are deleted without copying.
    */
   private void migrateECC(){
       
       final File sourceDir = new File(getStateLocation().toFile(),ECC_DIRECTORY);
       // Both checks must pass: a missing source directory or an unset property leaves the state
       // untouched.
       final String targetDirName = System.getProperty(ECC_DIRECTORY_PROPERTY);
       if(!sourceDir.exists() || targetDirName == null)
          return;
       cvLog.debug("migrateECC()");
       final File targetDir = new File(targetDirName);
       String[] files= sourceDir.list();
       for(int i = 0; i < files.length;i++){
           String filename = files[i];
           if((filename.startsWith(ECC_DIRECTORY))  && ! filename.contains(".")){
               try {
                   cvLog.debug("Copying " + filename);
                   copyFile(sourceDir,targetDir,filename);
               } catch (IOException e) {
                   cvLog.error("migrateECC unexpected exception", e);
                   // Skipping the delete keeps the uncopied file, which in turn makes the final
                   // directory delete fail and be logged.
                   continue; // keep the file that was not copied
               }
           }
           cvLog.debug("Deleting " + filename);
           File f = new File(sourceDir,filename);
           if(! f.delete()){
               cvLog.error("Unable to delete " + f.getAbsolutePath());
           }
       }
       // Deleting a directory only succeeds when it is empty, that is, when every entry above was
       // deleted.
       if(! sourceDir.delete()){
           cvLog.error("Unable to delete " + sourceDir.getAbsolutePath());
       }
   }
   
   
   /**
    * Copies the default contact to the secondary contact when only the default contact
    * is configured.
    */
   private void migrateContact() {
       try {
           Configuration defaultConfig = ivConfigAdmin.getConfiguration("com.ibm.esa.DefaultContact");
           Dictionary defaultProps = defaultConfig.getProperties();
           
           Configuration secondaryConfig = ivConfigAdmin.getConfiguration("com.ibm.esa.SecondaryContact");
           Dictionary secondaryProps = secondaryConfig.getProperties();

           // If we have the default contact but not the secondary, copy the default contact over to the
           // secondary contact.
           if ((defaultProps != null) && (secondaryProps == null)) {
               if (cvLog.isDebugEnabled()) {
                   cvLog.debug("Duplicating default contact to secondary contact"); //$NON-NLS-1$
               }
               // The audit entry and the notification follow only a successful update. An
               // IOException from getConfiguration or update jumps to the catch, so neither is
               // logged or sent.
               secondaryConfig.update(defaultProps);
               
               // ... log to audit
               AuditLogManager.log("config_secondary_contact_required");
               
               // ... log to notifications
               Notification notification = new Notification("com.ibm.esa.notification.ContactDuplicated", 1,
                       Messages.operational_notification_subject, Messages.config_secondary_contact_required, null);
               NotificationManager.addNotification(notification);
           }
           
       } catch (IOException ioex) {
           cvLog.error("Unexpected exception", ioex); //$NON-NLS-1$
       }
   }
   
   
   /*
    * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
    */
   public Object addingService(ServiceReference reference) {
       // A service that is not an IConfigurationAdmin is released and null is returned, which
       // tells the ServiceTracker not to track it.
       Object service = ivContext.getService(reference);
       if (service instanceof IConfigurationAdmin) {
           ivConfigAdmin = (IConfigurationAdmin)service;
           // ivConfigAdmin must be assigned before this call, because migrateContact reads it.
           migrateContact();
       } else {
           ivContext.ungetService(reference);
           service = null;
       }

       return service;
   }
   
   /*
    * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
    *      java.lang.Object)
    */
   public void modifiedService(ServiceReference reference, Object service) {
       // Do nothing. 
   }
   
   /*
    * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
    *      java.lang.Object)
    */
   public void removedService(ServiceReference reference, Object service) {
       // The field is cleared only when the removed service is the one currently held, since each
       // addingService call overwrites it.
       if (ivConfigAdmin == service) {
           ivConfigAdmin = null;
       }
       
       // Balances the getService call made in addingService for this reference.
       ivContext.ungetService(reference);
   }
}
