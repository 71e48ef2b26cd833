/*
 * Checks that StatisticsAccumulator turns IMPSTAT log messages into one ServiceStatistics per
 * source service, and that resetStatistics empties that collection. The add helper builds each
 * message the way Logger.stat queues it. byService then keys every result's toString text by
 * service name, so a whole record can be compared in one assertion. Request outcomes become
 * counters, and elapsed values fold into total, min, max and count groups. A second test covers
 * elapsed values that are not numbers, and statistics from another ServiceStatistics merged into
 * the same service.
 */
package com.esri.arcgis.discovery.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StatisticsAccumulatorTest {

    /** A statistics event as Logger.stat queues it. */
    private static void add(StatisticsAccumulator acc, String service, StatLogCode code, String elapsed) {
        // The source becomes the service name the event is grouped under, and elapsed is set only
        // when given, because counter events carry none.
        LogMessage message = new LogMessage();
        message.setLevel(Level.IMPSTAT);
        message.setSource(service);
        message.setCode(code.value());
        if (elapsed != null) {
            message.setElapsed(elapsed);
        }
        acc.addEvent(message);
    }

    /** Each service's statistics as text: stats,received,succeeded,failed,waitTimeouts,workTimeouts,event,
     *  then total,min,max,count of usage, wait, response times and running instances, then the name. */
    private static Map<String, String> byService(StatisticsAccumulator acc) {
        Map<String, String> result = new HashMap<String, String>();
        for (ServiceStatistics st : acc.getStatistics()) {
            result.put(st.getServiceName(), st.toString());
        }
        return result;
    }

    @Test
    public void eventsBecomePerServiceStatistics() {
        StatisticsAccumulator acc = new StatisticsAccumulator();
        for (int i = 0; i < 3; i++) {
            add(acc, "a.MapServer", StatLogCode.REQUEST_RECEIVED, null);
        }
        add(acc, "a.MapServer", StatLogCode.SUCCESS, null);
        add(acc, "a.MapServer", StatLogCode.FAILED, null);
        add(acc, "a.MapServer", StatLogCode.WAIT_TIMEDOUT, null);
        add(acc, "a.MapServer", StatLogCode.USAGE_TIMEDOUT, null);
        add(acc, "a.MapServer", StatLogCode.USAGE_TIME, "2.0");
        add(acc, "a.MapServer", StatLogCode.USAGE_TIME, "4.0");
        add(acc, "a.MapServer", StatLogCode.WAIT_TIME, "1.5");
        add(acc, "a.MapServer", StatLogCode.RESPONSE_TIME, "3.0");
        add(acc, "a.MapServer", StatLogCode.INSTANCES_RUNNING, "2");
        add(acc, "b.GPServer", StatLogCode.SERVICE_CREATED, null);

        Map<String, String> stats = byService(acc);
        assertEquals(2, stats.size());
        // Worked fields: usage times 2.0 and 4.0 give total 6.0, min 2.0, max 4.0, count 2. The
        // single wait time 1.5 and response time 3.0 each give their own value three times with
        // count 1. Instance count "2" becomes 2.0,2.0,2.0,1. The event field stays 0 here.
        assertEquals("stats,3,1,1,1,1,0,6.0,2.0,4.0,2,1.5,1.5,1.5,1,3.0,3.0,3.0,1,2.0,2.0,2.0,1,a.MapServer",
                stats.get("a.MapServer"));
        // The second service received only SERVICE_CREATED, so its five counters are 0 and its
        // event field reads 1.
        assertTrue(stats.get("b.GPServer").startsWith("stats,0,0,0,0,0,1,"));

        acc.resetStatistics();
        assertTrue(acc.getStatistics().isEmpty());
    }

    @Test
    public void badElapsedValuesAndMerging() {
        StatisticsAccumulator acc = new StatisticsAccumulator();
        // a non-numeric time is dropped, a non-numeric instance count counts as 0
        add(acc, "s", StatLogCode.USAGE_TIME, "x");
        add(acc, "s", StatLogCode.INSTANCES_RUNNING, "x");
        // statistics of another process are merged into the same service (as the log service does)
        ServiceStatistics other = new ServiceStatistics("s");
        other.receievedRequest();
        other.serviceDeleted();
        acc.addStats(other);

        // Indexes in the split text: 1 is received, 6 is event, 10 is usage count, 19 is instance
        // total and 22 is instance count. So usage "x" added no sample, and instances "x" added a
        // sample of 0.0.
        String[] s = byService(acc).get("s").split(",");
        assertEquals("1", s[1]);
        assertEquals("2", s[6]);
        assertEquals("0", s[10]);
        assertEquals("0.0", s[19]);
        assertEquals("1", s[22]);
    }
}
