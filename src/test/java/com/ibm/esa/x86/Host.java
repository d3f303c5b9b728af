/*
 * Runs the platform launcher on a private home folder and exposes its services, bundles and
 * configurations to the tests. start points the DMI lookup at home/dmi, hooks recorders onto the
 * audit and notification loggers, and launches the framework. stop shuts the launcher down and
 * unhooks the recorders, so the same Host can be started again on the same home with its files and
 * configurations kept. esa, context and the accessors built on them need a started host, since
 * they read fields that start sets.
 */
package com.ibm.esa.x86;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.host.HostServices;
import com.ibm.esa.host.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;

/**
 * Test helper: the ESA platform stand-in started with the built plug-in jar in a home folder of its own,
 * with what the jobs record to the audit log and the notifications.
 */
class Host {
    static final String PLUGIN_ID = "com.ibm.esa.x86";
    final File home;
    final List<String> audit = new ArrayList<String>();
    final List<String> notifications = new ArrayList<String>();
    private final Logger auditLogger = Logger.getLogger("com.ibm.esa.audit");
    private final Logger notificationLogger = Logger.getLogger("com.ibm.esa.notification");
    private final Handler auditRecorder = recorder(audit);
    private final Handler notificationRecorder = recorder(notifications);
    private Launcher launcher;
    private Framework framework;

    Host(String name) {
        // The nanoTime suffix gives each instance its own folder under target/homes, so tests
        // never see one another's files.
        home = new File("target/homes/" + name + "-" + System.nanoTime()).getAbsoluteFile();
    }

    /** starts the host; the machine's DMI product name is read from home/dmi */
    Host start() throws Exception {
        // This is a JVM-wide system property, set again on every start.
        System.setProperty("com.ibm.sysmgmt.dmi", new File(home, "dmi").getPath());
        auditLogger.addHandler(auditRecorder);
        notificationLogger.addHandler(notificationRecorder);
        launcher = new Launcher(home, new File("target"));
        framework = launcher.start(false);
        return this;
    }

    void stop() throws Exception {
        // The null check lets stop run from @After whether or not start was called. Removing a
        // handler that was never added does nothing.
        if (launcher != null) {
            launcher.stop();
            launcher = null;
        }
        auditLogger.removeHandler(auditRecorder);
        notificationLogger.removeHandler(notificationRecorder);
    }

    /** records each entry as its message and parameters */
    private static Handler recorder(List<String> entries) {
        return new Handler() {
            public void publish(LogRecord entry) {
                // Each record becomes its message, plus a space and the parameter list when
                // parameters exist. For example, key "update_failed" with {"a", "b"} becomes
                // "update_failed [a, b]", and an empty array gives "update_failed []".
                entries.add(entry.getMessage() + (entry.getParameters() == null ? "" : " " + List.of(entry.getParameters())));
            }

            public void flush() {
            }

            public void close() {
            }
        };
    }

    HostServices esa() {
        return launcher.services;
    }

    /** the system bundle's context */
    BundleContext context() {
        return framework.getBundleContext();
    }

    Bundle plugin() {
        // Gives null when no installed bundle has the plug-in's symbolic name.
        for (Bundle bundle : context().getBundles()) {
            if (PLUGIN_ID.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    IConfigurationAdmin configAdmin() {
        BundleContext context = context();
        // Looks the service up again on every call, so it follows a restart of the host.
        return context.getService(context.getServiceReference(IConfigurationAdmin.class));
    }

    /** the configuration of a pid, null when it has no properties */
    Configuration configuration(String pid) throws Exception {
        Configuration[] configs = configAdmin().listConfigurations("(service.pid=" + pid + ")");
        // listConfigurations answers null, not an empty array, when no configuration matches. This
        // method passes that on as null.
        return configs == null ? null : configs[0];
    }

    Dictionary properties(String pid) throws Exception {
        Configuration config = configuration(pid);
        return config == null ? null : config.getProperties();
    }

    File workspace() {
        return new File(home, "workspace");
    }

    File stateLocation() {
        // The plug-in's state folder is workspace/.metadata/.plugins/ followed by its id.
        return new File(workspace(), ".metadata/.plugins/" + PLUGIN_ID);
    }

    static File write(File file, String text) throws IOException {
        // Creates missing parent folders. Files.writeString then writes UTF-8 and truncates any
        // existing file.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }
}
