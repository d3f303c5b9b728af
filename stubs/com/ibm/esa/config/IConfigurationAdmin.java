// Stand-in for the ESA platform's configuration admin service type; the host registers one that forwards to Felix configadmin.
package com.ibm.esa.config;

import org.osgi.service.cm.ConfigurationAdmin;

public interface IConfigurationAdmin extends ConfigurationAdmin {
}
