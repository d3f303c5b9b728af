// Stand-in for the ESA platform: starts Equinox with the Eclipse runtime, configadmin, Gogo and the
// com.ibm.esa.x86 plug-in, registers the host services the plug-in uses and binds jdbc/ProxyDS in JNDI.
package com.ibm.esa.host;

import com.ibm.lwi.database.datasources.proxy.IProxyDataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.naming.Context;
import javax.naming.spi.NamingManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Launcher {
    /** system property naming the host's home folder */
    public static final String HOME_PROPERTY = "esa.home";
    private static final String PACKAGES = "com.ibm.esa.apiservice,com.ibm.esa.audit,com.ibm.esa.config,"
        + "com.ibm.esa.control,com.ibm.esa.heartbeat,com.ibm.esa.inventory,com.ibm.esa.logging,"
        + "com.ibm.esa.notification,com.ibm.esa.policy,com.ibm.esa.policy.update,com.ibm.esa.problems,"
        + "com.ibm.esa.symptom,com.ibm.esa.transmit,com.ibm.esa.utils,com.ibm.lwi.database.datasources.proxy,"
        + "com.ibm.sysmgmt.core.runtime,com.ibm.sysmgmt.sysctxt,org.osgi.service.cm;version=1.6.1";
    /** the data source of the host started last: JNDI is set up once for the whole JVM */
    private static IProxyDataSource dataSource;

    private final File home;
    private final File target;
    private Framework framework;
    public HostServices services;

    /**
     * @param home the host's home: framework storage, configurations, workspace and database
     * @param target the build folder holding com.ibm.esa.x86.jar and dependency/
     */
    public Launcher(File home, File target) {
        this.home = home.getAbsoluteFile();
        this.target = target;
    }

    public static void main(String[] args) throws Exception {
        Launcher host = new Launcher(new File(System.getProperty(HOME_PROPERTY, "target/esa-home")), new File("target"));
        host.start(true);
        host.framework.waitForStop(0);
        System.exit(0);
    }

    public Framework start(boolean console) throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("org.osgi.framework.storage", new File(home, "configuration").getPath());
        properties.put("org.osgi.framework.storage.clean", "onFirstInit");
        properties.put("felix.cm.dir", new File(home, "config").getPath());
        properties.put("osgi.instance.area", new File(home, "workspace").getPath());
        properties.put("org.osgi.framework.system.packages.extra", PACKAGES);
        properties.put("gosh.args", "--quiet");
        System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());
        dataSource = appId -> DriverManager.getConnection("jdbc:derby:" + new File(home, "db/" + appId) + ";create=true");
        if (!NamingManager.hasInitialContextFactoryBuilder()) {
            // Every call on this context other than a lookup of jdbc/ProxyDS gives null, including
            // a lookup of any other name, and the environment is ignored; a real JNDI context
            // throws NameNotFoundException when asked for a name that is not bound.
            NamingManager.setInitialContextFactoryBuilder(environment -> env -> (Context) Proxy.newProxyInstance(
                Launcher.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> "lookup".equals(method.getName()) && "jdbc/ProxyDS".equals(String.valueOf(args[0]))
                    ? dataSource : null));
        }

        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
        framework.init();
        services = new HostServices(framework.getBundleContext(), new File(home, "workspace"));
        framework.start();

        List<Bundle> bundles = new ArrayList<Bundle>();
        for (File jar : new File(target, "dependency").listFiles()) {
            String name = jar.getName();
            if (!name.matches("(org\\.eclipse\\.osgi|org\\.osgi\\.service\\.cm|derby)-.*") && (console || !name.contains("gogo"))) {
                bundles.add(framework.getBundleContext().installBundle("reference:" + jar.toURI()));
            }
        }
        Bundle plugin = framework.getBundleContext().installBundle("reference:" + new File(target, "com.ibm.esa.x86.jar").toURI());
        start(bundles, "org.apache.felix.configadmin");
        services.createControlConfiguration();
        plugin.start();
        start(bundles, "org.apache.felix.gogo.runtime", "org.apache.felix.gogo.command", "org.apache.felix.gogo.shell");
        return framework;
    }

    private void start(List<Bundle> bundles, String... symbolicNames) throws Exception {
        for (String symbolicName : symbolicNames) {
            for (Bundle bundle : bundles) {
                if (symbolicName.equals(bundle.getSymbolicName())) {
                    bundle.start();
                }
            }
        }
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(0);
    }
}
