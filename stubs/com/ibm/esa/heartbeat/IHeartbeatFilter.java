// Stand-in for the ESA platform's heartbeat filter type: returns null to suppress the heartbeat.
package com.ibm.esa.heartbeat;

public interface IHeartbeatFilter {
    Heartbeat filterHeartbeat(Heartbeat heartbeat);
}
