// Stand-in for the ESA platform's symptom filter type: returns the symptom to keep it, null to drop it.
package com.ibm.esa.symptom;

public interface ISymptomFilter {
    Symptom filterSymptom(Symptom symptom);
}
