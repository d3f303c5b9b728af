// Stand-in for the ESA platform's symptom: a hardware event with its id, error code, provider and properties.
package com.ibm.esa.symptom;

import java.io.Serializable;
import java.util.Dictionary;

public class Symptom implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String symptomId;
    private String errorCode;
    private final String provider;
    private Dictionary properties;

    public Symptom(String symptomId, String errorCode, String provider, Dictionary properties) {
        this.symptomId = symptomId;
        this.errorCode = errorCode;
        this.provider = provider;
        this.properties = properties;
    }

    public String getSymptomId() {
        return symptomId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getProvider() {
        return provider;
    }

    public Dictionary getProperties() {
        return properties;
    }

    public void setProperties(Dictionary properties) {
        this.properties = properties;
    }

    public String toString() {
        return "Symptom[" + symptomId + ", " + errorCode + ", " + provider + "]";
    }
}
