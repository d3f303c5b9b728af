// Stand-in for the ESA platform's policy update listener type (service property policy.update.policyId).
package com.ibm.esa.policy;

public interface IPolicyUpdateListener {
    void policyUpdated(String policyId);

    void policyUnavailable(String policyId, int reason);
}
