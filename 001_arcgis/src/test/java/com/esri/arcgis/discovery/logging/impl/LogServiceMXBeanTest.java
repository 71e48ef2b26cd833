/*
 * Registers a service that keeps what it is handed in a fresh MBeanServer and calls it through an
 * MXBean proxy. Statistics lists and a LogConfig thus pass through the MXBean type mapping in both
 * directions. What arrives is a rebuilt object, so it is compared by its toString or JSON form.
 * The config is also sent through Java serialization inside an AttributeChangeNotification.
 */
package com.esri.arcgis.discovery.logging.impl;

import static org.junit.Assert.assertEquals;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

/** What the log service's callers hand it, and it them, crosses its MXBean interface whole. */
public class LogServiceMXBeanTest {

    /** The test's own service: it keeps what it is handed. */
    public static class KeepingService implements LogServiceMXBean {
        /**
         * Holds the last LogConfig passed to configure; getConfiguration returns it unchanged.
         */
        LogConfig config;
        /**
         * Gathers every list given to addStatistics, in call order.
         */
        final List<ServiceStatistics> statistics = new ArrayList<ServiceStatistics>();

        public void configure(LogConfig logConfig) { config = logConfig; }
        public LogConfig getConfiguration() { return config; }
        /**
         * This and the methods below do nothing or return fixed values; the test calls only
         * configure, getConfiguration and addStatistics.
         */
        public Level log(LogMessage msg) { return null; }
        public long getStartupTime() { return 0; }
        public void stop() { }
        public void resetCurrentLog() { }
        public void addStatistics(List<ServiceStatistics> list) { statistics.addAll(list); }
    }

    @Test
    public void statisticsAndConfigCrossTheInterfaceWhole() throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("test:type=KeepingService");
        KeepingService service = new KeepingService();
        server.registerMBean(service, name);
        // Calls on the proxy go through the server, which turns arguments and results into open
        // types and back.
        LogServiceMXBean proxy = JMX.newMXBeanProxy(server, name, LogServiceMXBean.class);

        // The two samples touch different mixes of counters and values, so a field lost in the
        // mapping shows up in toString.
        ServiceStatistics map = new ServiceStatistics("folder/a.MapServer");
        map.receievedRequest();
        map.requestSucceeded();
        map.timedoutWorking();
        map.addUsageTime(2.5);
        map.addWaitTime(1);
        map.addResponseTime(4);
        map.addRunningInstances(3);
        map.serviceCreated();
        ServiceStatistics gp = new ServiceStatistics("b.GPServer");
        gp.receievedRequest();
        gp.requestFailed();
        gp.serviceDeleted();
        proxy.addStatistics(Arrays.asList(map, gp));
        assertEquals(2, service.statistics.size());
        assertEquals(map.toString(), service.statistics.get(0).toString());
        assertEquals(gp.toString(), service.statistics.get(1).toString());

        LogConfig config = LogConfig.defaultLogConfig("logs", "stats");
        config.setLogLevel(Level.FINE);
        config.setMaxLogFileAge(7);
        config.getStatConfig().setSamplingInterval(15);
        config.getStatConfig().setStatsEnabled(false);
        proxy.configure(config);
        assertConfig(config, service.config);
        // Checked twice: once as the service received it, and once as the proxy's getConfiguration
        // converted it back.
        assertConfig(config, proxy.getConfiguration());

        // the config-change notification that the service sends to remote listeners
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The arguments are source, sequence number 1, time stamp 0, message, attribute name,
        // attribute type, no old value, and the config as the new value.
        out.writeObject(new AttributeChangeNotification(name, 1, 0, "changed", "config", LogConfig.class.getName(), null, config));
        out.close();
        AttributeChangeNotification read = (AttributeChangeNotification) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertConfig(config, (LogConfig) read.getNewValue());
    }

    private static void assertConfig(LogConfig expected, LogConfig actual) {
        // The JSON forms are compared first; the stat config is then checked field by field,
        // against the sampling interval of 15 and statistics turned off as the test set them.
        assertEquals(expected.toJSON().toString(), actual.toJSON().toString());
        StatConfig stats = actual.getStatConfig();
        assertEquals(expected.getStatConfig().getStatisticsDir(), stats.getStatisticsDir());
        assertEquals(15, stats.getSamplingInterval());
        assertEquals(false, stats.getStatsEnabled());
    }
}
