/*
 * Symptom filter that drops every symptom not from the IMM when the IMM interconnect is enabled
 * and the CIMOM API provider reports a registered IMM consumer. In every other case, and for test
 * symptoms, the symptom passes through unchanged.
 */
package com.ibm.esa.x86;

import com.ibm.esa.apiservice.IApiProvider;
import com.ibm.esa.symptom.Symptom;

import java.util.Dictionary;
import java.util.Locale;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class EventSourcePriorityFilter extends IMMServiceableEventFilter {

  private static final String CIMOM_API_SERVICE_PID = "com.ibm.esa.cimom.api"; //$NON-NLS-1$

  public EventSourcePriorityFilter() {
    super ("IBM ESA Event Source Priority Symptom Filter", 8000); //$NON-NLS-1$
  }

  public Symptom filterSymptom(Symptom symptom) {
    if(isTestSymptom(symptom)) {
      // ignore bogus test symptoms
      return symptom;
    }

    if (! isIMMInterconnectEnabled()) {
      return symptom;
    }
    
    // drop non-IMM symptoms when the IMM event source is available
    if ((! isIMM(symptom)) && suppressDirAgentEvents()) {
      return null;
    }
    
    return symptom;
  }

  private boolean suppressDirAgentEvents() {
    try {
      Boolean immEventSource = isIMMListenerRegistered();
      if(logger.isDebugEnabled()) {
        logger.debug("immEventSource available="+immEventSource); //$NON-NLS-1$
      }
      // A null answer or an exception counts as "not available", so the symptom is kept.
      return (immEventSource != null) ? immEventSource.booleanValue() : false;
    } catch(Exception ex) {
      logger.error("Cannot determine IMM event source status, assuming not available", ex); //$NON-NLS-1$
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  private Boolean isIMMListenerRegistered() throws Exception {
    BundleContext context = Activator.getInstance().getContext();
    
    ServiceReference cimomApiRef = null;
    
    // Looks up an IApiProvider by the CIMOM service pid and uses the first reference returned if
    // there are several.
    ServiceReference[] services = context.getServiceReferences(IApiProvider.class.getName(), "(service.pid=" + CIMOM_API_SERVICE_PID + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    if(services != null && services.length > 0) {
      cimomApiRef = services[0];
    }
    
    if(cimomApiRef == null) {
      return null;
    }
    
    IApiProvider cimomApiProvider = (IApiProvider)context.getService(cimomApiRef);
    if(cimomApiProvider == null) {
      return null;
    }

    // The command's result dictionary carries the answer under the same key as the command name. A
    // value that is not a Boolean fails the cast, and suppressDirAgentEvents then treats it as
    // false.
    Dictionary result = cimomApiProvider.executeCommand("imm.consumer.registered", null, Locale.getDefault().toString()); //$NON-NLS-1$    
    context.ungetService(cimomApiRef);
    return (result != null) ? ((Boolean)result.get("imm.consumer.registered")) : null; //$NON-NLS-1$
  }

  private static com.ibm.esa.logging.Log logger = com.ibm.esa.logging.LogFactory.getLog(EventSourcePriorityFilter.class.getName());  
}
