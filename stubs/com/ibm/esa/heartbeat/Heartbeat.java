// Stand-in for the ESA platform's heartbeat.
package com.ibm.esa.heartbeat;

public class Heartbeat {
}
