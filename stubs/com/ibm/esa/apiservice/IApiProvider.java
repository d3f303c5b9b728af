// Stand-in for the ESA platform's API provider type (service.pid names the API).
package com.ibm.esa.apiservice;

import java.util.Dictionary;

public interface IApiProvider {
    Dictionary executeCommand(String command, Dictionary arguments, String locale);
}
