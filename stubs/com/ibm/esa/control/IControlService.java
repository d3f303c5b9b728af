// Stand-in for the ESA platform's control service type: status 0 active, 1 suspended.
package com.ibm.esa.control;

public interface IControlService {
    int getControlStatus();
}
