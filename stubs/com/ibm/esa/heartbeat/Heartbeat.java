// Stand-in for the ESA platform's heartbeat.
package com.ibm.esa.heartbeat;

import java.io.Serializable;

public class Heartbeat implements Serializable {
    private static final long serialVersionUID = 1L;
}
