package com.ibm.esa.x86.utils;

import com.ibm.esa.symptom.Symptom;

import java.util.Dictionary;

/**
 * Helper class for problem symptoms
 * managed by Electronic Service Agent
 */
public class SymptomHelper
{
    /** custom ESATest error code */
    public static final String ESATEST_ERROR_CODE = "ElectronicService.Test";

    /** TEST_SYMPTOM_MARKER_PROP */
    public static final String TEST_SYMPTOM_MARKER_PROP = "TEST";

    /**
     * @param symptom the symptom to check
     * @return isTestSymptom true if this is a test symptom 
     */
    public static final boolean isTestSymptom(final Symptom symptom) {
	
	if (symptom == null) {
	    return Boolean.FALSE;
	}

	if (ESATEST_ERROR_CODE.equals(symptom.getErrorCode())) {
	    return Boolean.TRUE;
	}

	final Dictionary symptomProps = symptom.getProperties();
	
	// Check if the symptom has the test marker property (TEST=true) set
	if (symptomProps == null || symptomProps.isEmpty()) {
	    return Boolean.FALSE;
	}
	
	final Object obj = symptomProps.get(TEST_SYMPTOM_MARKER_PROP);
	
	if (obj != null) {
	    if (obj instanceof String) {
		return Boolean.valueOf((String)obj);
	    }
	    if (obj instanceof Boolean) {
		return (Boolean) obj;
	    }
	}
	return Boolean.FALSE;
    }


}
