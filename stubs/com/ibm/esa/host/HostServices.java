// Stand-in for the ESA platform's services and console: IConfigurationAdmin forwarding to configadmin,
// IControlService, the CIMOM and Director agent IApiProvider devices, IProblemReader over the host's
// problem list, and the Gogo commands of scope "esa" that run the plug-in's jobs as the platform does.
package com.ibm.esa.host;

import com.ibm.esa.apiservice.IApiProvider;
import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.control.IControlService;
import com.ibm.esa.heartbeat.Heartbeat;
import com.ibm.esa.heartbeat.IHeartbeatFilter;
import com.ibm.esa.inventory.IInventoryFilter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.policy.IPolicyUpdateListener;
import com.ibm.esa.problems.IProblemEntry;
import com.ibm.esa.problems.IProblemReader;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;
import com.ibm.esa.transmit.Queue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class HostServices implements IProblemReader {
    private static final String CONTROL_PID = "com.ibm.esa.control";
    private final BundleContext context;
    private final File workspace;
    private final List<Problem> problems = new ArrayList<Problem>();

    HostServices(BundleContext context, File workspace) {
        this.context = context;
        this.workspace = workspace;
        context.registerService(IConfigurationAdmin.class, (IConfigurationAdmin) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { IConfigurationAdmin.class }, (proxy, method, args) -> {
                try {
                    return method.invoke(configAdmin(), args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }), null);
        context.registerService(IControlService.class, () -> {
            Object status = property(CONTROL_PID, "status");
            return status == null ? 0 : Integer.parseInt(status.toString());
        }, null);
        for (String pid : new String[] { "com.ibm.esa.cimom.api", "com.ibm.esa.diragent.api" }) {
            Hashtable<String, Object> properties = new Hashtable<String, Object>();
            properties.put("service.pid", pid);
            context.registerService(IApiProvider.class, (command, arguments, locale) -> answer(pid, command), properties);
        }
        context.registerService(IProblemReader.class, this, null);
        Hashtable<String, Object> commands = new Hashtable<String, Object>();
        commands.put("osgi.command.scope", "esa");
        commands.put("osgi.command.function", new String[] { "config", "symptom", "problems", "problem", "heartbeat",
            "inventory", "policy", "unavailable", "enqueue", "dequeue" });
        context.registerService(Object.class, this, commands);
    }

    private ConfigurationAdmin configAdmin() {
        return context.getService(context.getServiceReference(ConfigurationAdmin.class));
    }

    private Object property(String pid, String key) {
        try {
            Configuration[] configs = configAdmin().listConfigurations("(service.pid=" + pid + ")");
            return configs == null ? null : configs[0].getProperties().get(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** a device answers a command from the configuration of its pid: the value as Boolean, and as STATUS text */
    private Dictionary answer(String pid, String command) {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        Object value = property(pid, command);
        if (value != null) {
            result.put(command, Boolean.valueOf(value.toString()));
            result.put("STATUS", value.toString());
        }
        return result;
    }

    /** ESA holds configurations of its own before any plug-in starts */
    void createControlConfiguration() throws Exception {
        if (property(CONTROL_PID, "status") == null) {
            config(CONTROL_PID, "status", "0");
        }
    }

    public IProblemEntry[] listProblems(String filter) {
        synchronized (problems) {
            return problems.toArray(new IProblemEntry[0]);
        }
    }

    public String config(String pid) throws Exception {
        Configuration[] configs = configAdmin().listConfigurations("(service.pid=" + pid + ")");
        TreeMap<Object, Object> properties = new TreeMap<Object, Object>();
        for (Object key : configs == null ? Collections.emptyList() : Collections.list(configs[0].getProperties().keys())) {
            properties.put(key, configs[0].getProperties().get(key));
        }
        return pid + " " + properties;
    }

    /** sets a value: true/false as Boolean, digits as Integer, else String */
    public String config(String pid, String key, String value) throws Exception {
        Configuration config = configAdmin().getConfiguration(pid, null);
        Dictionary<String, Object> properties = config.getProperties() == null ? new Hashtable<String, Object>() : config.getProperties();
        properties.put(key, value.matches("true|false") ? Boolean.valueOf(value) : value.matches("\\d+") ? Integer.valueOf(value) : value);
        config.update(properties);
        return config(pid);
    }

    public String symptom(String provider, String symptomId, String errorCode, String... properties) {
        Hashtable<String, String> dictionary = new Hashtable<String, String>();
        for (String property : properties) {
            dictionary.put(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        String[] droppedBy = new String[1];
        Symptom symptom = (Symptom) pass(ISymptomFilter.class, new Symptom(symptomId, errorCode, provider, dictionary), droppedBy);
        if (symptom == null) {
            return "dropped by " + droppedBy[0];
        }
        synchronized (problems) {
            Problem problem = new Problem(String.valueOf(problems.size() + 1), symptom);
            problems.add(problem);
            return "opened " + problem;
        }
    }

    public String problems() {
        StringBuilder list = new StringBuilder();
        for (IProblemEntry problem : listProblems(null)) {
            list.append(problem).append('\n');
        }
        return list.toString();
    }

    public String problem(String id, int state) {
        for (IProblemEntry problem : listProblems(null)) {
            if (problem.getId().equals(id)) {
                problem.getProperties(null).put("ProblemState", state);
                return problem.toString();
            }
        }
        return "no problem " + id;
    }

    public String heartbeat() {
        String[] droppedBy = new String[1];
        return pass(IHeartbeatFilter.class, new Heartbeat(), droppedBy) == null ? "suppressed by " + droppedBy[0] : "sent";
    }

    public String inventory() {
        String[] droppedBy = new String[1];
        return pass(IInventoryFilter.class, new Inventory(), droppedBy) == null ? "suppressed by " + droppedBy[0] : "sent";
    }

    /** runs the filters of a type by descending service.ranking; names the one that dropped the item */
    private Object pass(Class<?> type, Object item, String[] droppedBy) {
        ServiceReference<?>[] references = references(type, null);
        Arrays.sort(references, Collections.reverseOrder());
        for (ServiceReference<?> reference : references) {
            Object filter = context.getService(reference);
            if (type == ISymptomFilter.class) {
                item = ((ISymptomFilter) filter).filterSymptom((Symptom) item);
            } else if (type == IHeartbeatFilter.class) {
                item = ((IHeartbeatFilter) filter).filterHeartbeat((Heartbeat) item);
            } else {
                item = ((IInventoryFilter) filter).filterInventory((Inventory) item);
            }
            context.ungetService(reference);
            if (item == null) {
                droppedBy[0] = (String) reference.getProperty("service.description");
                return null;
            }
        }
        return item;
    }

    /** copies a downloaded policy file into workspace/policies, then tells the policy's listeners */
    public String policy(String policyId, String... file) throws Exception {
        if (file.length > 0) {
            File policies = new File(workspace, "policies");
            policies.mkdirs();
            Files.copy(new File(file[0]).toPath(), new File(policies, new File(file[0]).getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        }
        return policyId + " updated, listeners: " + listeners(policyId, listener -> listener.policyUpdated(policyId));
    }

    public String unavailable(String policyId, int reason) {
        return policyId + " unavailable, listeners: " + listeners(policyId, listener -> listener.policyUnavailable(policyId, reason));
    }

    private int listeners(String policyId, Consumer<IPolicyUpdateListener> call) {
        ServiceReference<?>[] references = references(IPolicyUpdateListener.class, "(policy.update.policyId=" + policyId + ")");
        for (ServiceReference<?> reference : references) {
            call.accept((IPolicyUpdateListener) context.getService(reference));
            context.ungetService(reference);
        }
        return references.length;
    }

    public String enqueue(String text) {
        queue().enqueue(text);
        return "enqueued " + text;
    }

    public Object dequeue() {
        return queue().dequeue();
    }

    private Queue queue() {
        return context.getService(context.getServiceReference(Queue.class));
    }

    private ServiceReference<?>[] references(Class<?> type, String filter) {
        try {
            ServiceReference<?>[] references = context.getServiceReferences(type.getName(), filter);
            return references == null ? new ServiceReference<?>[0] : references;
        } catch (Exception e) {
            throw new IllegalArgumentException(filter, e);
        }
    }

    /** a problem of the host's problem list: ErrorCode, ProblemState (1 open), Symptom */
    static class Problem implements IProblemEntry {
        private final String id;
        private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

        Problem(String id, Symptom symptom) {
            this.id = id;
            properties.put("ErrorCode", symptom.getErrorCode());
            properties.put("ProblemState", 1);
            properties.put("Symptom", symptom);
        }

        public String getId() {
            return id;
        }

        public Dictionary getProperties(Locale locale) {
            return properties;
        }

        public String toString() {
            return "problem " + id + " " + properties.get("ErrorCode") + " state " + properties.get("ProblemState");
        }
    }
}
