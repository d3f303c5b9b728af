package com.ibm.esa.x86.blade;

import com.ibm.sysmgmt.sysctxt.SystemContextException;
import com.ibm.sysmgmt.sysctxt.SystemContextMessage;
import com.ibm.sysmgmt.sysctxt.WindowsSystemContext;

import java.util.Properties;

/**
 * 
 * ESA x86 System Context Implementation for Windows
 *
 */
public class BladeWinSystemContext extends WindowsSystemContext {
	/**
	 * Constructor
	 * 
	 * @param configuration system configuration options
	 * @throws SystemContextException
	 */
	public BladeWinSystemContext(Properties configuration) throws SystemContextException {
		super(configuration);
	}
	
	/**
	 * attributes is inherited. If the key is absent, this throws VALUE_NOTFOUND instead of
	 * returning null. A present value is returned with surrounding whitespace trimmed.
	 */
	public String getProductName() throws SystemContextException {
		// Get product name
		if (!attributes.containsKey(PRODUCT_PROPERTY)) { 
			throw new SystemContextException(SystemContextMessage.VALUE_NOTFOUND, new Object[] {"MachineType"}); 
		} 
		return attributes.getProperty(PRODUCT_PROPERTY).trim(); 
	}
	
	// System management property for product name
	private static String PRODUCT_PROPERTY = "SystemProduct"; 

}
