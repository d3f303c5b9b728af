/*
 * Keeps the stored DisplayManager configuration in line with a fixed set of display flags. start
 * opens a ServiceTracker for IConfigurationAdmin with this object as its customizer, and
 * addingService runs suppressPanels once the first such service appears. suppressPanels builds the
 * desired dictionary and writes it when no DisplayManager configuration exists or when its entries
 * differ from what is stored. The admin service is held in a static field that getProperties and
 * updateProperties read, so both return quietly until addingService has set it.
 */
package com.ibm.esa.x86;

import com.ibm.esa.config.IConfigurationAdmin;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class DisplayConfigurator  implements ServiceTrackerCustomizer {

  private static com.ibm.esa.logging.Log logger = com.ibm.esa.logging.LogFactory.getLog (com.ibm.esa.x86.DisplayConfigurator.class);
  static final long serialVersionUID = 10000L;
  private BundleContext context;
  private ServiceTracker configTracker;
  /**
   * Static, so it is shared by every instance; null until addingService runs, and every method
   * that uses it checks for null first.
   */
  private static IConfigurationAdmin configAdmin = null;

  public void start (BundleContext context) throws Exception {

    this.context = context;
    // track IConfigurationAdmin
    configTracker = new ServiceTracker (context, IConfigurationAdmin.class.getName (), this);
    configTracker.open ();

  }

  public void stop (BundleContext context) throws Exception {
    // Closing the tracker makes it call removedService for a service it is still tracking, which
    // releases the reference taken in addingService.
    configTracker.close ();
  }
  /*
   * Called when IConfigurationAdmin is registered as an OSGi service.
   * 
   * Makes sure that the DisplayManager configuration is set correctly: it is created if missing,
   * and updated if the stored keys/values differ from the desired ones.
   */
  public void suppressPanels (ServiceReference ref) throws Exception {

    // Becomes 1 once a configuration's pid matches; the break keeps the else branch from resetting
    // it on a later entry.
    int dp_exist = 0;
    Configuration[] configs = null;

    if (configAdmin != null) {

      // a null filter lists all configurations
      configs = configAdmin.listConfigurations (null);
      for (int i = 0; i < configs.length; i++) {

        if (configs[i] != null && configs[i].getPid () != null) {
          // The match ignores case here, while getProperties matches pids exactly.
          if (configs[i].getPid ().equalsIgnoreCase ("com.ibm.esa.DisplayManager")) {
            dp_exist = 1;
            break;
          } else
            dp_exist = 0;
        }
      }

      Dictionary currentDisplayConfiguration = createDisplayConfiguration ();
      // With no stored configuration there is nothing to compare, so the desired one is written
      // straight away.
      if (dp_exist == 0) {
        updateProperties ("com.ibm.esa.DisplayManager", currentDisplayConfiguration);
        return;
      }

      Dictionary recordedDisplayConfiguration = getProperties ("com.ibm.esa.DisplayManager");
      // Entries are compared as HashMaps of key to value. A stored dictionary of null turns into
      // an empty map, so it always counts as different from the desired one.
      if (sameData (currentDisplayConfiguration, recordedDisplayConfiguration) == false) {
        updateProperties ("com.ibm.esa.DisplayManager", currentDisplayConfiguration);
      }
    } else {
      logger.error ("configAdmin is not available");
    }
  }
  
  // generates the desired DisplayManager configuration
  private Dictionary createDisplayConfiguration () {
    
    // Starts from the stored properties when there are any, so keys outside the list below stay in
    // what is written back. Only the listed keys are forced to the values given here.
    Dictionary d = getProperties ("com.ibm.esa.DisplayManager");

    if (d == null) {
      d = new Hashtable ();
    }
    
    d.put( "display.status", new Boolean(true) );
    d.put( "display.suspend.resume", new Boolean(true) );
    d.put( "display.service.information", new Boolean(true) );
    d.put( "display.import.export", new Boolean(true) );
    d.put( "display.ibm.id", new Boolean(true) );
    d.put( "display.send.test.problem", new Boolean(true) );
    d.put( "display.problem.src.column", new Boolean(false) );
    d.put( "display.problem.details.box", new Boolean(true) );
    d.put( "display.collect.now", new Boolean(true) );
    d.put( "display.cluster.info", new Boolean(true) );
    d.put( "display.service", new Boolean(true) );
    d.put( "display.performance.mgmt", new Boolean(false) );
    d.put( "display.operational.test", new Boolean(true) );
    d.put( "display.connectivity", new Boolean(true) );
    d.put( "display.service.and.support.proxy", new Boolean(true) );
    d.put( "display.notifications", new Boolean(true) );
    d.put( "display.bladesmm", new Boolean(true) );
    // Unlike the other flags, this one comes from BladeSystemContext at call time and is not a
    // fixed value.
    d.put( "display.blade", new Boolean(com.ibm.esa.x86.blade.BladeSystemContext.isBlade()) );
    d.put( "display.resource.filters", new Boolean(false) );
    d.put( "display.reference.filters", new Boolean(false) );
    d.put( "display.my.systems.link", new Boolean(true) );
    d.put( "display.help", new Boolean(true) );
    d.put( "display.problem.information", new Boolean(true) );
    d.put( "display.activity.log", new Boolean(true) );
    d.put( "display.settings", new Boolean(true) );
    d.put( "display.ibm.support", new Boolean(true) );
    d.put( "display.problem", new Boolean(true) );
    d.put( "display.system.information", new Boolean(false) );
    d.put( "display.system.location", new Boolean(true) );
    d.put( "display.service.contact", new Boolean(true) );
    d.put( "display.trace.level", new Boolean(true) );
    
    return d;
  }

  private boolean sameData(Dictionary dic1, Dictionary dic2) {
    HashMap<String, Object> data1 = toHashMap (dic1);
    HashMap<String, Object> data2 = toHashMap (dic2);
    
    return data1.equals (data2);
  }
  
  /**
   * Copies a Dictionary into a HashMap so that equals compares entries only. The keys are read as
   * Strings.
   */
  private HashMap<String, Object> toHashMap(Dictionary d) {
    HashMap<String, Object> hm = new HashMap<String, Object> ();
    if (d == null) return hm;
    Enumeration<String> keys = d.keys ();
    
    while (keys.hasMoreElements ()) {
      String key = keys.nextElement ();
      hm.put (key, d.get (key));
    }
    return hm;
  }
  // will be called when IConfigurationAdmin is registered, and then calls
  // suppressPanels
  public Object addingService (ServiceReference reference) {

    // close the tracker since IConfigAmin is found
    configTracker.close ();
    // The tracker is closed first, so no later IConfigurationAdmin registration reaches this
    // customizer and the check runs for the first service found.
    configAdmin = (IConfigurationAdmin) context.getService (reference);

    // Any Throwable from suppressPanels is logged and not rethrown, so the tracker still gets the
    // service object back.
    try {
      suppressPanels (reference);
    } catch (Throwable e) {
      logger.error ("Unexpected exception", e);
    }

    return configAdmin;
  }

  public void modifiedService (ServiceReference reference, Object service) {
  }

  public void removedService (ServiceReference reference, Object service) {
    context.ungetService (reference);
  }

  public Dictionary  getProperties (String profileId) {
    if (configAdmin == null) {
      return null;
    }
    try {
      Configuration[] configs = configAdmin.listConfigurations (null);

      // The first configuration whose pid equals profileId exactly wins. Entries whose properties
      // are null are skipped before the pid is read.
      for (int i = 0; i < configs.length; i++) {
        if (configs[i] != null && configs[i].getProperties () != null) {


          Dictionary   d = configs[i].getProperties ();
          if (configs[i].getPid ().equals (profileId)) { 
            return d;
          } 
        }
      }

      return null;// not found

    } catch (Exception e) {

      // An exception returns null just as "not found" does, so callers cannot tell the two apart.
      return null;// Exception case
    }

  }

  public void updateProperties (String pid, Dictionary dictionary) {
    // use config admin to update them
    if (configAdmin == null)
      return;

    Configuration config = null;
    try {
      if (logger.isDebugEnabled ()) {
        logger.debug ("Update DisplayConfiguration");
      }
      // suppressPanels also sends the case with no stored configuration through here, so this call
      // has to hand back a configuration for pid whether or not one exists yet. Failures are only
      // logged.
      config = configAdmin.getConfiguration (pid, null);
      config.update (dictionary);
    } catch (Exception e) {
      logger.error ("failed to update dictionary", e);
    }
  }

}
