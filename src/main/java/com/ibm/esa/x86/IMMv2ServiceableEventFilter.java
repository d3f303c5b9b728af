/*
 * Handles IMM symptoms that carry a serviceability flag, the counterpart of the IMMv1 filter,
 * which takes those without one, so each IMM symptom matches exactly one of the two. A symptom is
 * kept, with its error code set, only when the interconnect is enabled, the flag marks it for call
 * home, and the system is not monitored by Service Advisor or Director.
 */
package com.ibm.esa.x86;

import com.ibm.esa.symptom.Symptom;

public class IMMv2ServiceableEventFilter extends IMMServiceableEventFilter {

  public IMMv2ServiceableEventFilter () {
    super ("ESA IMMv2 Serviceable Event Symptom Filter Service 1.0", 7000);
  }

  private static com.ibm.esa.logging.Log log = com.ibm.esa.logging.LogFactory.getLog (IMMv2ServiceableEventFilter.class);

  public Symptom filterSymptom(Symptom symptom) {
    
    if(isTestSymptom(symptom)) {
      // ignore bogus test symptoms
      return symptom;
    }
    
    if (! isIMMv2 (symptom)) {
      return symptom;
    }

    if (log.isDebugEnabled ()) {
      log.info ("IMMv2 symptom detected: " + format (symptom));
    }

    if (! isIMMInterconnectEnabled ()) {
      // IMM interconnect disabled, suppress it    
      if (log.isDebugEnabled ())
        log.debug ("IMM interconnect not enabled ignoring IMMv2 symptom");
      return null;
    }
    Object serviceabilityFlag = getServiceabilityFlag (symptom);
    if (isServiceable (serviceabilityFlag)) {
      symptom.setErrorCode (findErrorCode (symptom));
      
      if (log.isDebugEnabled ()) {
        log.info ("Serviceable IMMv2 alert: " + symptom);
      }
      // suppress it if the system is already monitored by Service Advisor or Director
      return (isMonitoredByServiceAdvisorOrDirector ()) ? null : symptom;

    } else {
      return null;
    }
  }

  protected boolean isIMMv2 (Symptom symptom) {
    if (isIMM (symptom) && getServiceabilityFlag (symptom) != null) {
      return true; // has a serviceable flag
    }
    
    return false;
  }

  private boolean isServiceable (Object serviceabilityFlag) {
    // The flag's string form is trimmed before being compared with CALLHOME_INDICATOR, so
    // surrounding whitespace is tolerated. A null flag is never serviceable.
    return (serviceabilityFlag != null) ? CALLHOME_INDICATOR.equals (serviceabilityFlag.toString ().trim ()) : false;
  }
}
