/*
 * Drops any symptom that a sectioned control file does not mark as serviceable, and registers
 * itself as an OSGi symptom filter service. On each filterSymptom call, checkConfig finds the file
 * in the plugin state directory the first time, copying it from the plugin when it is absent. It
 * then re-parses the file whenever its modification time moves forward, and logs sections that
 * break the format rules. The section is picked by symptom id, falling back to error code, and
 * matches tests each section field as a regular expression against the symptom's properties. The
 * constructor registers the service and close withdraws it.
 */
package com.ibm.esa.x86;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;
import com.ibm.esa.utils.Section;
import com.ibm.esa.utils.SectionedControlFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public class ServiceableEventFilter implements ISymptomFilter
{
    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
    private static Log cvLog = LogFactory.getLog(ServiceableEventFilter.class);

    /**
     * Section keywords; matches pairs the condition keywords with the SYMPTOM_ property names
     * below, while SortRank, Frequency and Interval are only validated in checkConfig and never
     * used when matching.
     */
    private static final String EVENT_COMPONENT_CATEGORY = "ComponentCategory";
    private static final String EVENT_COMPONENT_INSTANCE = "ComponentInstance";
    private static final String EVENT_COMPONENT_TYPE = "ComponentType";
    private static final String EVENT_CONDITION_TYPE = "ConditionType";
    private static final String EVENT_CONDITION_VALUE = "ConditionValue";
    /**
     * A keyword such as Detail.Foo requires the symptom property Foo to match that keyword's
     * value.
     */
    private static final String EVENT_DETAIL_PREFIX = "Detail.";
    private static final String EVENT_EVENT_TYPE = "EventType";
    private static final String EVENT_FREQUENCY = "Frequency";
    private static final String EVENT_INTERVAL = "Interval";
    private static final String EVENT_REPEAT_COUNT = "RepeatCount";
    private static final String EVENT_SEVERITY = "Severity";
    private static final String EVENT_SORT_RANK = "SortRank";

    private static final String SYMPTOM_COMPONENT_CATEGORY = "COMPONENT_CATEGORY";
    private static final String SYMPTOM_COMPONENT_INSTANCE = "COMPONENT_INSTANCE";
    private static final String SYMPTOM_COMPONENT_TYPE = "COMPONENT_TYPE";
    private static final String SYMPTOM_CONDITION_TYPE = "CONDITION_TYPE";
    private static final String SYMPTOM_CONDITION_VALUE = "CONDITION_VALUE";
    private static final String SYMPTOM_REPEAT_COUNT = "REPEAT_COUNT";
    private static final String SYMPTOM_SEVERITY = "SEVERITY";

    private static final String CONFIG_FILE = "ServiceableConditions.cfg";

    /**
     * Parsed config shared by checkConfig and getSection; it stays null until a read succeeds, and
     * it keeps the last good parse if a later read throws, because the assignment never happens.
     */
    private SectionedControlFile config = null;
    private File configFile = null;
    /**
     * Modification time of the last read attempt; it starts at -1 so that any real timestamp
     * counts as newer on the first call.
     */
    private long configFileLastModified = -1;
    private ServiceRegistration registration = null;

    /**
     * Registers with the OSGi registry at construction, so each instance is offered as a service
     * until close is called.
     */
    public ServiceableEventFilter()
    {
        register();
    }

    /**
     * A second call does nothing, because unregister clears the registration after withdrawing it.
     */
    public void close()
    {
        unregister();
    }

    /**
     * Returns the symptom unchanged when it is serviceable and null when it should be dropped,
     * including when no config has been read.
     */
    public Symptom filterSymptom(Symptom symptom)
    {
        if (cvLog.isDebugEnabled())
            cvLog.debug("filterSymptom(" + symptom + ")");

        // get the config file; read and parse if changed
        checkConfig();

        // filter the symptom through the config file
        Section section = null;

        // first, see if a section exists with the name symptom.getSymptomId()
        section = getSection(symptom.getSymptomId());
        // Falls back to the error code only when no section is named after the symptom id, so a
        // section for the id wins even if the symptom then fails to match it.
        if (section == null)
        {
            // next, see if a section exists with the name symptom.getErrorCode()
            section = getSection(symptom.getErrorCode());
        }

        // did we find any section?
        if (section != null)
        {
            // we found a section; see if the symptom matches it
            if (matches(section, symptom))
            {
                // match; leave symptom as-is
            }
            else
            {
                // no match; filter out symptom
                symptom = null;
            }
        }
        else
        {
            // filter out all symptoms where there is not a section that matches
            // by symptom.getSymptomId() or symptom.getErrorCode()
            symptom = null;
        }

        // return the serviceable symptom else null
        return symptom;
    }

    /**
     * Synchronized so that concurrent filter calls do not both set up configFile or re-parse the
     * file at the same time.
     */
    private synchronized void checkConfig()
    {
        // initialize the config file location
        if (configFile == null)
        {
            Activator activator = Activator.getInstance();
            File targetDir = activator.getStateLocation().toFile();
            configFile = new File(targetDir, CONFIG_FILE);
            // Only the first call reaches this check, so the copy is tried once; a failure is
            // logged and the read below then finds no file.
            if (!configFile.exists())
            {
                // the serviceable conditions config file does not exist yet, copy
                // it from the plugin
                try
                {
                    activator.copyFile(activator.find(""), targetDir, CONFIG_FILE);
                }
                catch (IOException ioe)
                {
                    cvLog.error("Unexpected exception while copying " + CONFIG_FILE, ioe);
                }
            }
        }

        // read the file if we have not read it yet or if it has changed
        long lastModified = configFile.lastModified();
        // File.lastModified returns 0 when the file is missing or unreadable, so that case retries
        // the read on every call. Otherwise a read happens only when the time grows: with 1000
        // stored, a file at 1000 is skipped and a file at 2000 is re-read.
        if (lastModified == 0 || lastModified > configFileLastModified)
        {
            // Stored before parsing, so a file that fails to parse is not retried until its
            // timestamp changes again, unless the timestamp is 0.
            configFileLastModified = lastModified;
            try
            {
                config = new SectionedControlFile(configFile.getAbsolutePath());
            }
            catch (IOException ioe)
            {
                cvLog.error("Unexpected exception reading " + CONFIG_FILE, ioe);
            }

            // nothing to validate if the config file could never be read
            if (config == null)
                return;

            // validate the config file sections
            // all sections must have one or more condition specifiers defined
            // (ie: no catch all)
            ArrayList<String> sectionNames = config.getSectionNames();
            // Validation only logs; a section that breaks these rules stays in config and is still
            // used by filterSymptom.
            for (String sectionName : sectionNames)
            {
                Section section = config.getSection(sectionName);

                // check to see that we have at least one of these
                String severity = section.firstValue(EVENT_SEVERITY);
                String eventType = section.firstValue(EVENT_EVENT_TYPE);
                String componentCategory = section.firstValue(EVENT_COMPONENT_CATEGORY);
                String componentType = section.firstValue(EVENT_COMPONENT_TYPE);
                String componentInstance = section.firstValue(EVENT_COMPONENT_INSTANCE);
                String conditionValue = section.firstValue(EVENT_CONDITION_VALUE);
                String conditionType = section.firstValue(EVENT_CONDITION_TYPE);
                // A section with none of these keys would match every symptom looked up under its
                // name, since matches treats each missing key as no condition.
                if (severity == null && eventType == null && componentCategory == null && componentType == null && componentInstance == null && conditionValue == null && conditionType == null && !containsDetails(section))
                {
                    cvLog.error("Section must contain at least one of Severity, EventType, ComponentCategory, ComponentType, ComponentInstance, ConditionValue, ConditionType or Event Detail");
                    cvLog.error("Section: " + section.toString());
                }

                // check SortRank
                String sortRank = section.firstValue(EVENT_SORT_RANK);
                if (sortRank != null)
                {
                    int value = -1;
                    try
                    { value = Integer.parseInt(sortRank); }
                    catch (NumberFormatException npe)
                    {}
                    // A non-numeric value leaves -1, so "abc", "0" and "-3" are all reported while
                    // "5" passes.
                    if (value <= 0)
                    {
                        cvLog.error("Invalid SortRank");
                        cvLog.error("Section: " + section.toString());
                    }
                }

                // check Frequency
                String frequency = section.firstValue(EVENT_FREQUENCY);
                // Frequency and Interval follow the same positive-integer rule as SortRank.
                if (frequency != null)
                {
                    int value = -1;
                    try
                    { value = Integer.parseInt(frequency); }
                    catch (NumberFormatException npe)
                    {}
                    if (value <= 0)
                    {
                        cvLog.error("Invalid Frequency");
                        cvLog.error("Section: " + section.toString());
                    }
                }

                // check Interval
                String interval = section.firstValue(EVENT_INTERVAL);
                if (interval != null)
                {
                    int value = -1;
                    try
                    { value = Integer.parseInt(interval); }
                    catch (NumberFormatException npe)
                    {}
                    if (value <= 0)
                    {
                        cvLog.error("Invalid Interval");
                        cvLog.error("Section: " + section.toString());
                    }
                }
            }
        }
    }

    /**
     * True as soon as one keyword carries the Detail. prefix; such a keyword counts as a condition
     * for the validation in checkConfig.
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
     * Returns null both when nothing has been read yet and when no section has the given name, and
     * filterSymptom drops the symptom in either case.
     */
    private Section getSection(String id)
    {
        Section section = null;
        if (config != null)
            section = config.getSection(id);
        return section;
    }

    /**
     * A null pattern means the section sets no condition for this field and passes; a pattern with
     * a missing property fails. String.matches needs the whole text to match, so the pattern
     * Fatal|Critical accepts Fatal but not FatalError.
     */
    private boolean matches(Object string, String regex)
    {
        if (regex == null)
            return true;
        if (string == null)
            return false;
        return string.toString().matches(regex);
    }

    /**
     * Every condition must hold; the first field that fails returns false without testing the
     * rest.
     */
    private boolean matches(Section section, Symptom symptom)
    {
        // does the symptom match the section
        if (cvLog.isDebugEnabled())
            cvLog.debug("matches(" + section + ", " + symptom + ")");

        // A key absent from the Dictionary yields null, which fails any condition the section sets
        // for that key.
        Dictionary properties = symptom.getProperties();

        if (!matches(properties.get(SYMPTOM_SEVERITY), section.firstValue(EVENT_SEVERITY)))
            return false;
        if (!matches(properties.get(SYMPTOM_COMPONENT_CATEGORY), section.firstValue(EVENT_COMPONENT_CATEGORY)))
            return false;
        if (!matches(properties.get(SYMPTOM_COMPONENT_TYPE), section.firstValue(EVENT_COMPONENT_TYPE)))
            return false;
        if (!matches(properties.get(SYMPTOM_COMPONENT_INSTANCE), section.firstValue(EVENT_COMPONENT_INSTANCE)))
            return false;
        if (!matches(properties.get(SYMPTOM_CONDITION_TYPE), section.firstValue(EVENT_CONDITION_TYPE)))
            return false;
        if (!matches(properties.get(SYMPTOM_CONDITION_VALUE), section.firstValue(EVENT_CONDITION_VALUE)))
            return false;
        // RepeatCount is matched as a pattern against the property's string form, so a count of 3
        // passes with a pattern such as 3 or [3-9].
        if (!matches(properties.get(SYMPTOM_REPEAT_COUNT), section.firstValue(EVENT_REPEAT_COUNT)))
            return false;
        if (!matchesEventDetails(properties, section))
            return false;

        return true;
    }

    private boolean matchesEventDetails(Dictionary properties, Section section)
    {
        // For all event details in section, determine if symptom properties
        // contain a match
        ArrayList<String> keywords = section.getKeywords();
        for (String keyword : keywords)
        {
            if (keyword.startsWith(EVENT_DETAIL_PREFIX))
            {
                // Strips the prefix to get the property name: Detail.Slot tests the property Slot
                // against the first value of Detail.Slot.
                if (!matches(properties.get(keyword.substring(EVENT_DETAIL_PREFIX.length())), section.firstValue(keyword)))
                {
                    return false;
                }
            }
        }

        return true;
    }

    private void register()
    {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("service.vendor", "IBM");
        properties.put("service.description", "ESA Serviceable Event Symptom Filter Service 1.0 - IBM Implementation");
        // Under OSGi, a ranking of 5000 puts this filter ahead of services with a lower ranking
        // when a consumer asks the registry for a single ISymptomFilter.
        properties.put("service.ranking", new Integer(5000));

        // Keeps the registration so that unregister can withdraw this service later.
        registration = Activator.getInstance().getContext().registerService(ISymptomFilter.class.getName(), this, properties);
    }

    private void unregister()
    {
        if (registration != null)
        {
            registration.unregister();
            registration = null;
        }
    }
}
