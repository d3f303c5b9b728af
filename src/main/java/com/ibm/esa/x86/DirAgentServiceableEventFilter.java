/*
 * Decides which symptoms are passed on, using a sectioned configuration file kept in the plugin's
 * state directory. Building an instance registers it as both a symptom filter and a policy update
 * listener, and close removes both registrations. filterSymptom reloads the file whenever its
 * timestamp moves past the last one seen, finds a section keyed by the symptom id or else by the
 * error code, and keeps the symptom only if every pattern in that section matches the matching
 * symptom property. Policy updates rewrite the same file through a helper, and the next filter
 * call reloads it through the timestamp check.
 */
package com.ibm.esa.x86;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.policy.IPolicyUpdateListener;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;
import com.ibm.esa.utils.Section;
import com.ibm.esa.utils.SectionedControlFile;
import com.ibm.esa.x86.policy.PolicyUpdateHelper;
import com.ibm.esa.x86.utils.DuplicateSuppressionHelper;
import com.ibm.esa.x86.utils.SymptomHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public class DirAgentServiceableEventFilter implements ISymptomFilter, IPolicyUpdateListener
{
    static final String COPYRIGHT =
        "Licensed Materials - Property of Example Corp, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

    private static Log cvLog = LogFactory.getLog(DirAgentServiceableEventFilter.class);

    /**
     * Keywords read from a config section; each value is a regular expression that must match the
     * whole text of one symptom property.
     */
    private static final String EVENT_DESCRIPTION = "Description"; //$NON-NLS-1$
    private static final String EVENT_COMPONENT_CATEGORY = "ComponentCategory"; //$NON-NLS-1$
    private static final String EVENT_COMPONENT_INSTANCE = "ComponentInstance"; //$NON-NLS-1$
    private static final String EVENT_COMPONENT_TYPE = "ComponentType"; //$NON-NLS-1$
    private static final String EVENT_CONDITION_TYPE = "ConditionType"; //$NON-NLS-1$
    private static final String EVENT_CONDITION_VALUE = "ConditionValue"; //$NON-NLS-1$
    /**
     * A section keyword such as Detail.Port is matched against the symptom property named by what
     * follows the prefix, here Port.
     */
    private static final String EVENT_DETAIL_PREFIX = "Detail."; //$NON-NLS-1$
    private static final String EVENT_EVENT_TYPE = "EventType"; //$NON-NLS-1$
    private static final String EVENT_FREQUENCY = "Frequency"; //$NON-NLS-1$
    private static final String EVENT_INTERVAL = "Interval"; //$NON-NLS-1$
    private static final String EVENT_REPEAT_COUNT = "RepeatCount"; //$NON-NLS-1$
    private static final String EVENT_SEVERITY = "Severity"; //$NON-NLS-1$
    private static final String EVENT_SORT_RANK = "SortRank"; //$NON-NLS-1$

    /**
     * Keys into the symptom's property Dictionary, paired one to one with the section keywords
     * above in matches.
     */
    private static final String SYMPTOM_COMPONENT_CATEGORY = "COMPONENT_CATEGORY"; //$NON-NLS-1$
    private static final String SYMPTOM_COMPONENT_INSTANCE = "COMPONENT_INSTANCE"; //$NON-NLS-1$
    private static final String SYMPTOM_COMPONENT_TYPE = "COMPONENT_TYPE"; //$NON-NLS-1$
    private static final String SYMPTOM_CONDITION_TYPE = "CONDITION_TYPE"; //$NON-NLS-1$
    private static final String SYMPTOM_CONDITION_VALUE = "CONDITION_VALUE"; //$NON-NLS-1$
    private static final String SYMPTOM_REPEAT_COUNT = "REPEAT_COUNT"; //$NON-NLS-1$
    private static final String SYMPTOM_SEVERITY ="SEVERITY"; //$NON-NLS-1$
    

    /**
     * Same name is used for the working copy in the state directory and for the default copy in
     * the bundle.
     */
    private static final String CONFIG_FILE = "ServiceableConditions.cfg"; //$NON-NLS-1$

    /**
     * Stays null until a parse succeeds; a later failed parse leaves the previously loaded
     * sections in place.
     */
    private SectionedControlFile config = null;
    private File configFile = null;
    /**
     * Starts at -1 so the first check reloads for any timestamp, including the 0 reported for a
     * missing file.
     */
    private long configFileLastModified = -1;
    private ServiceRegistration registration = null;

    private ServiceRegistration policyUpdateRegistration = null;
    /**
     * Used both as the registration property that selects which policy this listener receives and
     * as the guard in both callbacks.
     */
    private static final String DIRECTOR_AGENT_POLICY_ID_EVENT_POLICY = "com.ibm.esa.policy.xesa.diragent"; //$NON-NLS-1$
    
    public DirAgentServiceableEventFilter()
    {
        // Registration needs the Activator singleton and its bundle context to exist before an
        // instance is created.
        register();
    }

    public void close()
    {
        unregister();
    }

    /**
     * Returns the same symptom or null; null means drop it, and the order of checks below decides
     * which rule wins.
     */
    public Symptom filterSymptom(Symptom symptom)
    {
        //If symptom is related to IMM, do not process. pass it as it is.
        if (IMMServiceableEventFilter.isIMM(symptom))
            return symptom;
        
        if (cvLog.isDebugEnabled())
        {
            cvLog.debug("filterSymptom(" + symptom + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        
        // Runs before the lookup so that an edited or policy-refreshed file applies to this very
        // symptom.
        checkConfig();

        // ... look up the symptom id
        Section section = getSection(symptom.getSymptomId());
        // The symptom id takes priority, so an error code section is used only when no section is
        // named after the id.
        if (section == null)
        {
            // ... look up the error code
            section = getSection(symptom.getErrorCode());
        }

        if (section != null)
        {
            if (!matches(section, symptom))
            {
                symptom = null;
            }
        }
        else
        {
            // ... not on the list, pull it
            symptom = null;
        }
        
        // Test symptoms skip the managed-agent suppression below, but only after they have matched
        // a section like any other.
        if (symptom == null) {
            // ... symptom is already null
            
            return null;
        } else if (SymptomHelper.isTestSymptom(symptom)) {
            // ... test symptom, return it on!
            
            return symptom;
        }
        
        // A symptom that matched is still dropped when the agent is managed by Director.
        if (DuplicateSuppressionHelper.isDirAgentManagedByDirector()) {
            // ... agent is managed by director, pull it
            symptom = null;
        }
        
        return symptom;
    }

    /**
     * Synchronized with refreshConfigFile, so a reload here never overlaps a policy rewrite of the
     * same file by this instance.
     */
    private synchronized void checkConfig()
    {
        if (configFile == null)
        {
            Activator activator = Activator.getInstance();
            File targetDir = activator.getStateLocation().toFile();
            configFile = new File(targetDir, CONFIG_FILE);
            // The default is copied only when the path is first resolved; a file deleted later is
            // not copied again.
            if (!configFile.exists())
            {
                try
                {
                    activator.copyFile(activator.find(""), targetDir, CONFIG_FILE); //$NON-NLS-1$
                }
                catch (IOException ioex)
                {
                    cvLog.error("Unexpected exception while copying " + CONFIG_FILE, ioex); //$NON-NLS-1$
                }
            }
        }

        // File.lastModified gives 0 for a missing file, so while the file is missing a reload is
        // tried on every call.
        long lastModified = configFile.lastModified();
        if (lastModified == 0 || lastModified > configFileLastModified)
        {
            // Stored before parsing, so a file that fails to parse is not retried until its
            // timestamp changes again.
            configFileLastModified = lastModified;
            try
            {
                config = new SectionedControlFile(configFile.getAbsolutePath());
            }
            catch (IOException ioex)
            {
                cvLog.error("Unexpected exception reading " + CONFIG_FILE, ioex); //$NON-NLS-1$
            }

            if (config == null)
            {
                return;
            }

            // ... check the configuration file for validity
            ArrayList<String> sectionNames = config.getSectionNames();
            for (String sectionName : sectionNames)
            {
                Section section = config.getSection(sectionName);

                String description = section.firstValue(EVENT_DESCRIPTION);
                String severity = section.firstValue(EVENT_SEVERITY);
                String eventType = section.firstValue(EVENT_EVENT_TYPE);
                String componentCategory = section.firstValue(EVENT_COMPONENT_CATEGORY);
                String componentType = section.firstValue(EVENT_COMPONENT_TYPE);
                String componentInstance = section.firstValue(EVENT_COMPONENT_INSTANCE);
                String conditionValue = section.firstValue(EVENT_CONDITION_VALUE);
                String conditionType = section.firstValue(EVENT_CONDITION_TYPE);

                // ... verify that at least one condition is specified
                if (description == null && severity == null && eventType == null && componentCategory == null
                    && componentType == null && componentInstance == null && conditionValue == null
                    && conditionType == null && containsDetails(section) == false)
                {
                    cvLog.error("Section must contain at least one of " + EVENT_DESCRIPTION + ", " + EVENT_SEVERITY + ", " + EVENT_EVENT_TYPE + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        + EVENT_COMPONENT_CATEGORY + ", " + EVENT_COMPONENT_TYPE + ", " + EVENT_COMPONENT_INSTANCE //$NON-NLS-1$ //$NON-NLS-2$
                        + ", " + EVENT_CONDITION_VALUE + ", " + EVENT_CONDITION_TYPE + " or Event Detail"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    cvLog.error("Section: " + section.toString()); //$NON-NLS-1$
                }

                String value;

                // SortRank, Frequency and Interval are only checked here for being positive
                // integers; matching does not read them.
                value = section.firstValue(EVENT_SORT_RANK);
                if (value != null)
                {
                    // Defaults to -1 so a value that does not parse, such as "abc", is reported
                    // the same way as "0" or "-3".
                    int rank = -1;
                    try
                    {
                        rank = Integer.parseInt(value);
                    }
                    catch (NumberFormatException nfex)
                    {
                        // ... ignore
                    }

                    if (rank <= 0)
                    {
                        cvLog.error("Invalid " + EVENT_SORT_RANK); //$NON-NLS-1$
                        cvLog.error("Section: " + section.toString()); //$NON-NLS-1$
                    }
                }

                value = section.firstValue(EVENT_FREQUENCY);
                if (value != null)
                {
                    int frequency = -1;
                    try
                    {
                        frequency = Integer.parseInt(value);
                    }
                    catch (NumberFormatException nfex)
                    {
                        // ... ignore
                    }

                    if (frequency <= 0)
                    {
                        cvLog.error("Invalid " + EVENT_FREQUENCY); //$NON-NLS-1$
                        cvLog.error("Section: " + section.toString()); //$NON-NLS-1$
                    }
                }

                value = section.firstValue(EVENT_INTERVAL);
                if (value != null)
                {
                    int interval = -1;
                    try
                    {
                        interval = Integer.parseInt(value);
                    }
                    catch (NumberFormatException nfex)
                    {
                        // ... ignore
                    }

                    if (interval <= 0)
                    {
                        cvLog.error("Invalid " + EVENT_INTERVAL); //$NON-NLS-1$
                        cvLog.error("Section: " + section.toString()); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Returns true once any keyword begins with the Detail. prefix, which counts as a condition in
     * the validity check.
     */
    private boolean containsDetails(Section section)
    {
        boolean result = false;

        ArrayList<String> keywords = section.getKeywords();
        for (String keyword : keywords)
        {
            if (keyword.startsWith(EVENT_DETAIL_PREFIX))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns null while no configuration has loaded, which filterSymptom treats as not listed, so
     * the symptom is dropped.
     */
    private Section getSection(String id)
    {
        Section section = null;
        if (config != null)
        {
            section = config.getSection(id);
        }

        return section;
    }

    /**
     * A null pattern means the rule is unconstrained. A null property fails any pattern.
     * String.matches needs a whole-string match: "Crit.*" matches "Critical", but "rit" does not.
     * A malformed pattern throws PatternSyntaxException out of filterSymptom.
     */
    private boolean matches(Object value, String regex)
    {
        if (regex == null)
        {
            // ... don't care
            return true;
        }

        if (value == null)
        {
            return false;
        }

        return value.toString().matches(regex);
    }

    /**
     * Each configured pattern is checked in turn and the first mismatch ends the test; only the
     * first value of each keyword is used.
     */
    private boolean matches(Section section, Symptom symptom)
    {
        if (cvLog.isDebugEnabled())
        {
            cvLog.debug("matches(" + section + ", " + symptom + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        Dictionary properties = symptom.getProperties();

        if (!matches(properties.get(SYMPTOM_SEVERITY), section.firstValue(EVENT_SEVERITY)))
        {
            return false;
        }

        if (!matches(properties.get(SYMPTOM_COMPONENT_CATEGORY), section.firstValue(EVENT_COMPONENT_CATEGORY)))
        {
            return false;
        }

        if (!matches(properties.get(SYMPTOM_COMPONENT_TYPE), section.firstValue(EVENT_COMPONENT_TYPE)))
        {
            return false;
        }

        if (!matches(properties.get(SYMPTOM_COMPONENT_INSTANCE), section.firstValue(EVENT_COMPONENT_INSTANCE)))
        {
            return false;
        }

        if (!matches(properties.get(SYMPTOM_CONDITION_TYPE), section.firstValue(EVENT_CONDITION_TYPE)))
        {
            return false;
        }

        if (!matches(properties.get(SYMPTOM_CONDITION_VALUE), section.firstValue(EVENT_CONDITION_VALUE)))
        {
            return false;
        }

        // Non-string properties are compared through toString, so an Integer repeat count of 4 is
        // tested as "4", which matches "[3-9]".
        if (!matches(properties.get(SYMPTOM_REPEAT_COUNT), section.firstValue(EVENT_REPEAT_COUNT)))
        {
            return false;
        }

        if (!matchesEventDetails(properties, section))
        {
            return false;
        }

        return true;
    }

    /**
     * Every Detail.* keyword must match. For example, Detail.Port with pattern 1[0-9] reads
     * property Port, so a value of 12 passes and 120 fails.
     */
    private boolean matchesEventDetails(Dictionary properties, Section section)
    {
        ArrayList<String> keywords = section.getKeywords();
        for (String keyword : keywords)
        {
            if (keyword.startsWith(EVENT_DETAIL_PREFIX))
            {
                // substring strips the prefix length so that the remaining name is used as the
                // property key.
                if (!matches(properties.get(keyword.substring(EVENT_DETAIL_PREFIX.length())), section
                    .firstValue(keyword)))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Registers this instance under two service interfaces, and each handle is kept so that
     * unregister can remove it.
     */
    private void register()
    {
        Hashtable properties = new Hashtable();
        properties.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("service.description", "ESA Director Agent Event Symptom Filter Service"); //$NON-NLS-1$ //$NON-NLS-2$
        // OSGi orders services with a higher service.ranking ahead of lower ones when several
        // filters are registered.
        properties.put("service.ranking", new Integer(5000)); //$NON-NLS-1$
        registration = Activator.getInstance().getContext().registerService(ISymptomFilter.class.getName(), this,
                                                                            properties);
       
        Hashtable policyUpdateProperties = new Hashtable();
        policyUpdateProperties.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
        policyUpdateProperties.put("service.description", "ESA Director Agent Event Policy Update Listener"); //$NON-NLS-1$ //$NON-NLS-2$
        policyUpdateProperties.put("policy.update.policyId", DIRECTOR_AGENT_POLICY_ID_EVENT_POLICY); //$NON-NLS-1$
        policyUpdateProperties.put("policy.start.update", Boolean.TRUE);//$NON-NLS-1$
        policyUpdateRegistration = Activator.getInstance().getContext().registerService(IPolicyUpdateListener.class.getName(), 
                this, policyUpdateProperties);
    }

    
    /**
     * Each handle is nulled after use, so calling close a second time does nothing.
     */
    private void unregister()
    {
        if (registration != null)
        {
            registration.unregister();
            registration = null;
        }

        if (policyUpdateRegistration != null) {
	        	policyUpdateRegistration.unregister();
	        	policyUpdateRegistration = null;
        }

    }
    
    /**
     * Only writes the file; the new rules take effect when the next filterSymptom call sees the
     * changed timestamp.
     */
    public void policyUpdated(String policyId)
	{
	    if (DIRECTOR_AGENT_POLICY_ID_EVENT_POLICY.equals(policyId))
	    {
	        if(cvLog.isDebugEnabled())
	            cvLog.debug("Director agent event policy has been updated.");
	        
	        refreshConfigFile();
	    }
	}

    /**
     * Resolves the file path without copying the default, since the policy helper supplies the
     * content. Any exception is logged and reported as a failed update rather than thrown to the
     * caller.
     */
    private synchronized void  refreshConfigFile() {
        try
        {
            if (configFile == null)
            {
                Activator activator = Activator.getInstance();
                File targetDir = activator.getStateLocation().toFile();
                configFile = new File(targetDir, CONFIG_FILE);
            }
            
            // Returns true only when the helper changed the file; success is logged just in that
            // case.
            boolean filerefreshed = PolicyUpdateHelper.updatePolicyFile(DIRECTOR_AGENT_POLICY_ID_EVENT_POLICY, CONFIG_FILE, configFile);
            if(filerefreshed)
            {
                cvLog.info(CONFIG_FILE + " has been updated");
                PolicyUpdateHelper.logPolicyUpdateSuccess(Messages.platform_agent_policy_description, CONFIG_FILE);
            }
        }catch(Exception ex)
        {
            cvLog.error("Error refreshing " + CONFIG_FILE, ex); //$NON-NLS-1$ 
            PolicyUpdateHelper.logPolicyUpdateFailure(Messages.platform_agent_policy_description, CONFIG_FILE);
        }
    }
    
	/**
	 * The current file is kept as it is for every reason code; only the logging differs.
	 */
	public void policyUnavailable(String policyId, int reason) {

		if (DIRECTOR_AGENT_POLICY_ID_EVENT_POLICY.equals(policyId))
	    {
	        if(cvLog.isDebugEnabled())
	            cvLog.debug("Director agent event policy is unavailbe, reason=" + PolicyUpdateHelper.getReason(reason));
	        
	        // ... only reason code 2 is logged as a policy update failure
	        if(2 == reason)
	            PolicyUpdateHelper.logPolicyUpdateFailure(Messages.platform_agent_policy_description, CONFIG_FILE);
	    }
	}	
}
