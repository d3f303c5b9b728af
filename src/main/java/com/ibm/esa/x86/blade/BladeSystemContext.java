/*
 * Decides whether the running machine is a blade by checking whether the system product string
 * from the runtime environment contains a fixed marker. If the runtime cannot be queried, the
 * error is logged and the result is false.
 */
package com.ibm.esa.x86.blade;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.sysmgmt.core.runtime.SystemEnvironment;
import com.ibm.sysmgmt.core.runtime.SystemRuntime;
import com.ibm.sysmgmt.core.runtime.SystemRuntimeException;

public class BladeSystemContext {
	static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 " +
		"(C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government " +
		"Users restricted Rights - Use, Duplication or Disclosure restricted " +
		"by GSA ADP Schedule Contract with IBM Corp.";
	private static Log logger = LogFactory.getLog( BladeSystemContext.class );
	public static boolean isBlade(){
		// False is the default, so a null product or a SystemRuntimeException both give "not a
		// blade".
		boolean result = false;
		try{   
			//
			// A blade reports a system product containing "BladeCenter"
			//
			SystemEnvironment env = SystemRuntime.getRuntime().getEnvironment();
			String product = env.getSystemProduct();
			if( logger.isDebugEnabled() ) {
				logger.debug( "product=" + product );
            }
			if(product != null){
				// contains() is a case-sensitive substring test, so the marker may appear anywhere
				// within the product string.
				result = product.contains(BLADESTRING);
			}
		}catch( SystemRuntimeException e ) {
			logger.error( "Unexpected exception", e );
		}

		return result;
	}

	private static String BLADESTRING = "BladeCenter";
}
