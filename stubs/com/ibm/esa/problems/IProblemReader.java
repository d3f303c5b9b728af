// Stand-in for the ESA platform's problem reader type.
package com.ibm.esa.problems;

public interface IProblemReader {
    IProblemEntry[] listProblems(String filter);
}
