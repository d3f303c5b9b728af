// Stand-in for IBM's system context message keys.
package com.ibm.sysmgmt.sysctxt;

public enum SystemContextMessage {
    VALUE_NOTFOUND
}
