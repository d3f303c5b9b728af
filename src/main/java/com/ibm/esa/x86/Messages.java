/*
 * Holds localized strings that NLS fills into the public static fields from the
 * com.ibm.esa.x86.messages bundle when the class loads. reloadMessages runs the same step again on
 * demand.
 */
package com.ibm.esa.x86;

import org.eclipse.osgi.util.NLS;

/**
 * NL string file
 */
public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.ibm.esa.x86.messages";
  public static String country_state_policy_file_description;
  public static String immv1_policy_description;  
  public static String platform_agent_policy_description;  
  public static String operational_notification_subject;
  public static String config_secondary_contact_required;

  private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2008.";

  static final long serialVersionUID = 10000L;
  static {
    reloadMessages();
  }
  public static void reloadMessages() {
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
}
