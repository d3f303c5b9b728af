/*
 * Filters IMM symptoms that have no serviceability flag by looking up their message ID in a
 * sectioned control file kept in the bundle's state location. A default copy of the file is
 * installed the first time it is missing, and it is reloaded whenever its modification time
 * changes. Policy updates rewrite the file through PolicyUpdateHelper, and the next filterSymptom
 * call picks up the change through checkConfig. The constructor registers this object as a policy
 * update listener, and close unregisters it.
 */
package com.ibm.esa.x86;

import com.ibm.esa.policy.IPolicyUpdateListener;
import com.ibm.esa.symptom.Symptom;
import com.ibm.esa.utils.Section;
import com.ibm.esa.utils.SectionedControlFile;
import com.ibm.esa.x86.policy.PolicyUpdateHelper;
import com.ibm.esa.x86.utils.SymptomHelper;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public class IMMv1ServiceableEventFilter extends IMMServiceableEventFilter implements IPolicyUpdateListener {

  public IMMv1ServiceableEventFilter () {
    super ("ESA IMMv1 Serviceable Event Symptom Filter Service 1.0 - IBM Implementation", 6000);
    registerPolicyUpdater();
  }

  public void close () {
    super.close ();
    if (policyUpdateRegistration != null) {
      policyUpdateRegistration.unregister ();
      policyUpdateRegistration = null;
    }
  }

  private void registerPolicyUpdater () {
    Hashtable pu = new Hashtable ();
    pu.put ("service.vendor", "IBM");
    pu.put ("service.description", "ESA IMMv1 Policy Update Listener");
    pu.put ("policy.update.policyId", IMMv1_POLICY_ID_EVENT_POLICY);
    pu.put ("policy.start.update", Boolean.TRUE);
    policyUpdateRegistration = Activator.getInstance ().getContext ().registerService (IPolicyUpdateListener.class.getName (), this, pu);
  }

  private ServiceRegistration policyUpdateRegistration = null;
  private static final String CONFIG_FILE = "IMMv1ServiceableConditions.cfg";

  private static final String IMMv1_POLICY_ID_EVENT_POLICY = "com.ibm.esa.policy.xesa.immv1";

  public Symptom filterSymptom (Symptom symptom) {
    
    
    if(isTestSymptom(symptom)) {
      // ignore bogus test symptoms
      return symptom;
    }
    
    // Symptoms that carry a serviceability flag, and non-IMM ones, are passed on untouched for
    // other filters to handle.
    if (! isIMMv1 (symptom)) {
      return symptom;
    }

    if (log.isDebugEnabled ()) {
      log.info ("IMMv1 symptom detected: " + format (symptom));
    }

    if (!isIMMInterconnectEnabled ()) {
      // IMM interconnect disabled, suppress it    
      if (log.isDebugEnabled ())
        log.debug ("IMM interconnect not enabled ignoring IMMv1 symptom");
      return null;
    }

    // check for a new config
    checkConfig ();

    // The symptom is kept only if its trimmed message ID names a section in the control file. A
    // missing ID or an unknown section drops it.
    Section serviceableEventSection = getServiceableEventSection (symptom);
    if (serviceableEventSection != null) {

      symptom.setErrorCode (findErrorCode (symptom));

      if (log.isDebugEnabled ()) {
        log.info ("Serviceable IMMv1 alert: " + symptom);
      }

      // A section marked TEST flags the symptom as a test and returns it even when the system is
      // monitored elsewhere.
      if (isTest (serviceableEventSection)) {
        Dictionary props = symptom.getProperties ();
        props.put (SymptomHelper.TEST_SYMPTOM_MARKER_PROP, Boolean.TRUE);
        symptom.setProperties (props);
        return symptom;
      } else {
        // suppress it if the system is already monitored by Service Advisor or Director
        return (isMonitoredByServiceAdvisorOrDirector ()) ? null : symptom;
      }

    } else {
      // not serviceable, ignore it
      return null;
    }
  }

  protected boolean isIMMv1 (Symptom symptom) {
    if (isIMM (symptom) && getServiceabilityFlag (symptom) == null) {
      return true; // no serviceable flag
    }
    return false;
  }

  private boolean isTest (Section section) {
    // parseBoolean gives true only for "true" in any case, so a missing TEST entry counts as
    // false.
    return Boolean.parseBoolean (section.firstValue ("TEST"));
  }

  private Section getServiceableEventSection (Symptom symptom) {

    Dictionary properties = symptom.getProperties ();
    String messageID = (String) properties.get (PROP_MESSAGE_ID);
    if (messageID == null) {
      return null;
    }
    
    messageID = messageID.trim ();
    return getSection (messageID);
  }

  private synchronized void checkConfig () {

    // The file location is resolved lazily. If the file is absent, the default is copied from the
    // bundle root, and a failed copy is only logged.
    if (configFile == null) {
      Activator activator = Activator.getInstance ();
      File targetDir = activator.getStateLocation ().toFile ();
      configFile = new File (targetDir, CONFIG_FILE);
      if (! configFile.exists ()) {
        // install the initial version
        try {
          Activator.getInstance ().copyFile (activator.find (""), targetDir, CONFIG_FILE);
        } catch (IOException e) {
          log.error ("Unexpected exception while copying " + CONFIG_FILE, e);
        }
      }
    }
    // lastModified is 0 when the file does not exist. The starting value of -1 makes the first
    // existing file load. The timestamp is recorded before parsing, so a file that fails to parse
    // is not retried until it changes again, and the previous config stays in use.
    long lastModified = configFile.lastModified ();
    if (lastModified != 0 && lastModified != configFileLastModified) {

      configFileLastModified = lastModified;
      try {
        log.info ("Loading IMMv1 events file.");
        config = new SectionedControlFile (configFile.getAbsolutePath ());
      } catch (IOException e) {
        log.error ("Unexpected exception reading " + CONFIG_FILE, e);
      }
    }
  }

  private File configFile = null;
  private long configFileLastModified = -1;
  private SectionedControlFile config = null;

  private Section getSection (String id) {
    return (config != null) ? config.getSection (id) : null;
  }

  private static com.ibm.esa.logging.Log log = com.ibm.esa.logging.LogFactory.getLog (IMMv1ServiceableEventFilter.class);
  public void policyUpdated (String policyId) {
    if (IMMv1_POLICY_ID_EVENT_POLICY.equals (policyId)) {
      if (log.isDebugEnabled ()) {
        log.debug ("IMMv1 event policy has been updated.");
      }
      refreshConfigFile ();
    }
  }
  
  /**
   * Synchronized, like checkConfig, because both resolve and use configFile. This method only
   * rewrites the file; the reload happens on the next checkConfig, when the timestamp has moved.
   */
  private synchronized void refreshConfigFile () {
    try {
      if (configFile == null) {
        Activator activator = Activator.getInstance ();
        File targetDir = activator.getStateLocation ().toFile ();
        configFile = new File (targetDir, CONFIG_FILE);
      }
      boolean refreshed = PolicyUpdateHelper.updatePolicyFile (IMMv1_POLICY_ID_EVENT_POLICY, CONFIG_FILE, configFile);
      if (refreshed) {
        log.info (CONFIG_FILE + " has been updated");
        // the event policy has been updated, checkConfig reloads the latest version
        PolicyUpdateHelper.logPolicyUpdateSuccess (Messages.immv1_policy_description, CONFIG_FILE);
      }
    } catch (Exception ex) {
      log.error ("Error refreshing " + CONFIG_FILE, ex);
      PolicyUpdateHelper.logPolicyUpdateFailure (Messages.immv1_policy_description, CONFIG_FILE);
    }
  }
  
  public void policyUnavailable (String policyId, int reason) {
    if (IMMv1_POLICY_ID_EVENT_POLICY.equals (policyId)) {
      if (log.isDebugEnabled ()) {
        log.debug ("IMMv1 event policy is unavailbe, reason=" + PolicyUpdateHelper.getReason (reason));
      }
      
      // Only reason code 2 is recorded as a policy update failure; other reasons are only logged
      // at debug level.
      if (2 == reason) {
        PolicyUpdateHelper.logPolicyUpdateFailure (Messages.immv1_policy_description, CONFIG_FILE);
      }
    }
  }
}
