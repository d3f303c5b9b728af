package com.ibm.esa.x86.policy.update;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.policy.update.PolicyListener;
import com.ibm.esa.utils.FileCopyHelper;
import com.ibm.esa.x86.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Class for retrieving policy files.
 * 
 * If new policies need to be added, the init methods need an additional else
 * if branch for each of them.
 * 
 */
public class PolicyUpdateRetriever implements PolicyListener {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static Log logger = LogFactory.getLog(PolicyUpdateRetriever.class);

    private String expected_file;

    private String policy_id;

    private File location;

    public static final String POLICY_ID_COUNTRY_STATE = "com.ibm.esa.policy.statecountry";

    public static final String EXPECTED_FILE_COUNTRY_STATE = "country_state.xml";

    public static final String POLICY_ID_EVENT_POLICY = "Standalone X Serviceable Events";

    public static final String EXPECTED_FILE_EVENT_POLICY = "ServiceableConditions.cfg";

    // UpdateInterval by hours
    private int interval;

    private ServiceRegistration serviceReg;

    private PolicyRegister policyReg;


    /**
     * Constructor of PolicyUpdateRetriever
     * 
     * @param hours
     *            interval by hours
     * @param policyID
     *            policy to be retrieved
     */
    public PolicyUpdateRetriever(int hours, String policyID) {

        setInterval(hours);
        // The policy id must be set before initLocation(), which branches on policy_id. A null
        // policyID throws NullPointerException from equals.
        initPolicyID(policyID);

        this.initLocation();

        BundleContext context = Activator.getInstance().getContext();

        // Register as policy listener
        Hashtable props = new Hashtable();
        props.put("policyId", policy_id);
        // The policyId property lets update sources address this listener by policy.
        serviceReg = context.registerService(PolicyListener.class.getName(),
                                             this, props);

        // Create policyRegister, for register update task
        policyReg = new PolicyRegister(policy_id, location, interval);
        // This runs on every construction and overwrites the target with the bundled default. It
        // is the last step, so location and expected_file are already set.
        this.createDefault();

    }

    /**
     * Initialize the types of file to be retrieved. If new policy needs to be
     * retrieved, additional else if branch is needed.
     * 
     * @param policyID
     *            policy ID
     * @throws IllegalArgumentException
     *             if policy id is invalid
     */
    private void initPolicyID(String policyID) {
        this.policy_id = policyID;

        // State Country
        if (policy_id.equals(POLICY_ID_COUNTRY_STATE)) {

            expected_file = EXPECTED_FILE_COUNTRY_STATE;
        }
        // Event Policy
        else if (policy_id.equals(POLICY_ID_EVENT_POLICY)) {

            expected_file = EXPECTED_FILE_EVENT_POLICY;
        } else {

            throw new IllegalArgumentException("policy id = " + policy_id);
        }
    }

    /**
     * Initialize the location for the file to be copied.
     * 
     * If new policy needs to be retrieved, additional else if branch is needed.
     * 
     * @throws IllegalArgumentException
     *             if policy id is invalid.
     * @throws IllegalStateException
     *             if the location is not an existing directory.
     */
    private void initLocation() {
        // State Country
        if (this.policy_id.equals(POLICY_ID_COUNTRY_STATE)) {
            // policy directory inside the instance workspace
            File workspace = new File(Platform.getInstanceLocation().getURL()
                .getFile());
            // mkdir creates only the last level. If the workspace directory is missing, the check
            // below throws IllegalStateException.
            this.location = new File(workspace, "policy");
            if (!location.exists()) {
                location.mkdir();
            }
        }
        // Event Policy
        else if (this.policy_id.equals(POLICY_ID_EVENT_POLICY)) {

            // get state location in bundle's data area
            this.location = Activator.getInstance().getStateLocation().toFile();
        } else {

            throw new IllegalArgumentException("policy id = " + policy_id);
        }

        if (!this.location.exists() || !this.location.isDirectory()) {
            throw new IllegalStateException(
                                            "StateLocation does not exist or is not a directory! Path: "
                                                + this.location
                                                    .getAbsolutePath());
        }

    }

    /**
     * Closes the retriever, unregistering it as policy listener
     * 
     */
    public void close() {
        // Only the listener is unregistered. serviceReg is not cleared.
        if (serviceReg != null)
            serviceReg.unregister();

    }

    /**
     * Copies the bundled default file to the location
     */
    private void createDefault() {
        Activator activator = Activator.getInstance();
        // The bundled default is looked up by the same file name as the target, for example
        // country_state.xml.
        copy(activator.find(this.expected_file));

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.esa.policy.update.PolicyListener#updated(java.io.File)
     */
    public void updated(File path) {

        copy(path);
    }

    /**
     * Copy the file from src to the location
     * 
     * @param src
     *            source file
     */
    private synchronized void copy(File src) {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            File targetfile = new File(this.location, this.expected_file);

            if (!targetfile.exists()) {
                targetfile.createNewFile();
            }
            fis = new FileInputStream(src);
            // FileOutputStream truncates an existing target, so the whole file is replaced by the
            // source contents.
            fos = new FileOutputStream(targetfile);
            FileCopyHelper.copy(fos, fis);
            fos.flush();

        } catch (IOException e) {
            logger.error("IOException while copying file! " + e.getMessage());
        } finally {
            // clean up
            try {
                // The streams are closed in separate try blocks, so a failure closing the input
                // still lets the output be closed.
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {

            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {

            }
        }

    }

    /**
     * @param hours
     *            the hours to set
     */
    public void setInterval(int hours) {
        // The interval is in hours and must be positive. PolicyRegister applies the same rule to
        // the value passed on.
        if (hours <= 0)
            throw new IllegalArgumentException("hours = " + hours);
        this.interval = hours;
    }

    /**
     * @return the hours
     */
    public int getInterval() {
        return interval;
    }

}
