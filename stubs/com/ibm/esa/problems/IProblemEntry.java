// Stand-in for the ESA platform's problem entry type (properties ErrorCode, ProblemState, Symptom).
package com.ibm.esa.problems;

import java.util.Dictionary;
import java.util.Locale;

public interface IProblemEntry {
    String getId();

    Dictionary getProperties(Locale locale);
}
