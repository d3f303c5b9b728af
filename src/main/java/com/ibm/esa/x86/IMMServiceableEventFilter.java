/*
 * Provides a base for symptom filters that handle IMM serviceable events: each instance registers
 * itself as an OSGi ISymptomFilter service when constructed and withdraws that service on close.
 * Subclasses use its helpers to pick an error code from event or message properties, to recognise
 * IMM symptoms by provider or message prefix, to read the serviceable flag, and to check whether
 * Service Advisor, Director or the IMM interconnect is active.
 */
package com.ibm.esa.x86;

import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;
import com.ibm.esa.x86.utils.ConfigAdminHelper;
import com.ibm.esa.x86.utils.DuplicateSuppressionHelper;
import com.ibm.esa.x86.utils.SymptomHelper;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public abstract class IMMServiceableEventFilter implements ISymptomFilter {

  static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

  protected static final String PROP_EVENT_ID = "EventID";
  protected static final String PROP_MESSAGE_ID = "MessageID";
  protected static final String IMM_INDICATION_PROVIDER = "IMM_IndicationProvider"; //$NON-NLS-1$
  protected static final String IMM = "IMM"; //$NON-NLS-1$

  protected static final String PLAT = "PLAT"; //$NON-NLS-1$

  /**
   * Registration happens in the constructor body, so the filter is published as a service as soon
   * as construction reaches this point.
   */
  public IMMServiceableEventFilter (String description, int ranking) {
    register (description, ranking);
  }

  /**
   * Prefers the EventID property, then MessageID, and falls back to the symptom's own error code
   * only when neither is present; for example, a symptom with only a MessageID returns that id.
   */
  protected String findErrorCode (Symptom symptom) {
    Dictionary properties = symptom.getProperties ();
    String eventID = (String) properties.get (PROP_EVENT_ID);
    if (eventID != null) {
      return eventID;
      
    } else {
      String messageID = (String) properties.get (PROP_MESSAGE_ID);
      if (messageID != null) {
        return messageID;
      }
    }

    return symptom.getErrorCode ();
  }
  
  /**
   * A provider name that contains IMM anywhere matches. Otherwise the MessageID must begin with
   * IMM or PLAT, so an id that has IMM only later in the text does not match.
   */
  public static boolean isIMM (Symptom symptom) {
    String provider = symptom.getProvider ();
    if (provider != null && provider.contains (IMM)) {
      return true;
    }

    Dictionary properties = symptom.getProperties ();
    String messageID = (String)properties.get (PROP_MESSAGE_ID);
    if (messageID != null &&
        (messageID.startsWith(IMM) || messageID.startsWith(PLAT))) {
      return true;
    }
    
    return false;
  }

  /**
   * True when Service Advisor is enabled or the system is managed by Director.
   */
  protected boolean isMonitoredByServiceAdvisorOrDirector () {
    if (! (DuplicateSuppressionHelper.isServiceAdvisorEnabled () || 
           DuplicateSuppressionHelper.isSystemManagedByDirector ())) {
      return false;
    } else {
      return true;
    }
  }

  protected boolean isIMMInterconnectEnabled () {
    return ConfigAdminHelper.isIMMEnabled ();
  }

  

  /**
   * Returns the raw Serviceable property without conversion, or null when it is absent.
   */
  protected Object getServiceabilityFlag (Symptom symptom) {
    Dictionary properties = symptom.getProperties ();
    return properties.get (PROP_SERVICEABLE);
  }

  /**
   * Set by register and cleared by unregister; null means no service is currently registered.
   */
  private ServiceRegistration registration = null;
  protected static final String CALLHOME_INDICATOR = "1";
  protected static final String PROP_SERVICEABLE = "Serviceable";

  
  public void close () {
    unregister ();
  }

  /**
   * Yields null for a null symptom, otherwise the symptom text followed by its property
   * dictionary.
   */
  protected String format (Symptom symptom) {
    return symptom != null ? (symptom.toString () + " " + symptom.getProperties()) : null;
  }

  protected boolean isTestSymptom(Symptom symptom) {
    return SymptomHelper.isTestSymptom(symptom);
  }
  
  /**
   * The OSGi service.ranking value orders this filter among other ISymptomFilter services. The
   * returned registration is kept so that unregister can withdraw it.
   */
  protected void register (String description, int ranking) {
    Hashtable p = new Hashtable ();
    p.put ("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
    p.put ("service.description", description); //$NON-NLS-1$
    p.put ("service.ranking", new Integer (ranking)); //$NON-NLS-1$

    // start listening for alerts
    registration = Activator.getInstance ().getContext ().registerService (ISymptomFilter.class.getName (), this, p);
  }

  /**
   * Clearing the field makes repeated close or unregister calls do nothing.
   */
  protected void unregister () {
    if (registration != null) {
      registration.unregister ();
      registration = null;
    }
  }
}
