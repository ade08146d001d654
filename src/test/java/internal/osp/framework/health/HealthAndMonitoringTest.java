/*
 * Starts a local HTTP server that answers every request with 200, then an embedded webapp whose
 * configuration is edited to ping that server, throttle per request and log at ALL, and last hands
 * EchoService a two-level monitoring schema. The health test reads the running context's report as
 * JSON, XML and text, then stops tenant t1 and always starts it again. The monitoring tests send
 * set, get, reset, resetAll and unknown commands as GETs to the echo path. The count written by
 * set changes what later gets list, and stop clears the static schema again.
 */
package internal.osp.framework.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.json.JSONSerializer;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.monitoring.MonitorSockets;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.MonitoringSchemaNode;
import internal.osp.framework.servlet.EchoService;
import internal.osp.framework.servlet.EmbeddedWebapp;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Health report and monitoring of the example webapp in embedded Jetty with custom pings to a local server, the tenant's
 * EchoService, a per-request throttle, logging at ALL (the socket monitor records only then) and a monitoring data set
 * handed in through EchoService.
 */
class HealthAndMonitoringTest
{
    /**
     * Static and shared by every test in the class: the webapp is set up once under this directory
     * in start and closed in stop.
     */
    @TempDir
    static Path s_dir;

    private static HttpServer s_ping;

    private static EmbeddedWebapp s_webapp;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the system choose a free port, so the ping URLs and the socket test read it
        // back from getAddress.
        s_ping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200 with no body (length -1), so the "/osp" ping and the "/t1"
        // ping both pass.
        s_ping.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        s_ping.start();
        final String ping = "<ospcfg:HealthCheckCustomPing url=\"http://127.0.0.1:" + s_ping.getAddress().getPort() + "/";
        s_webapp = EmbeddedWebapp.start(s_dir, webapp -> {
            final Path conf = webapp.resolve("WEB-INF/conf/current");
            // By the pairs given, FINEST becomes ALL, which the socket monitor needs before it
            // records, and a HealthCheck with the osp ping and a ThrottleByRequest of 1 go in
            // before the first Reference element.
            EmbeddedWebapp.edit(conf.resolve("ospcfg.xml"), "FINEST", "ALL", "<ospcfg:Reference ", "<ospcfg:HealthCheck>" + ping + "osp\"/>"
                + "</ospcfg:HealthCheck><ospcfg:ThrottleByRequest throttle=\"1\"/><ospcfg:Reference ");
            // Gives t1 its own health check with the tenant.keys policy and a 100000-day
            // notification window; the health test then expects a keys WARNING with a "for the
            // signing key expires in" message.
            EmbeddedWebapp.edit(conf.resolve("t1/tenantcfg.xml"), "</ospcfg:Tenant>", "<ospcfg:HealthCheck notificationDays=\"100000\"><ospcfg:HealthCheckPolicy type=\"tenant.keys\"/>" + ping
                + "t1\"/></ospcfg:HealthCheck></ospcfg:Tenant>");
            // Installs the service plug-in so that /main/t1/echo/... reaches EchoService.Handler.
            EmbeddedWebapp.addEchoService(webapp);
        });
        final MonitoringSchemaDataSet requests = new MonitoringSchemaDataSet("requests", "Requests", true);
        requests.addDataPoint(new MonitoringSchemaDataPoint("count", "Last requests kept", true));
        // Each command method looks up the running OSPContext when it is called, so it only works
        // once a request has come in through the started webapp.
        requests.setMonitoringDataSetImpl(new IMonitoringDataSetImpl() // get reports the monitors, set keeps the last requests
        {
            public MonitoringSchemaDataSet getDataSet(final Map<String, Object> params)
            {
                return requests;
            }

            public void get(final StringBuilder out, final Map<String, Object> params, final Map<String, Object> ops, final MonitoringParsedPath path)
            {
                final OSPContext context = OSPContext.getOSPContext();
                // The parts are appended in a fixed order: incoming HTTP counters, socket pairs,
                // the per-request throttle count, system events, then one "last=" line per kept
                // request; the monitoring test checks for a piece of each.
                out.append(context.getIncomingHTTPMonitor().formatForMonitoring("", path.getOutputType()))
                    .append(MonitorSockets.getInstance().formatForMonitoring("", path.getOutputType()))
                    .append("throttled=").append(context.getOSPThrottleMonitor().getThrottlePerRequest()).append('\n')
                    .append(MonitorSystemEvents.getInstance());
                for (final var request : context.getLastRequestMonitor().getRequests())
                    out.append("last=").append(request.getUrl()).append('\n');
            }

            public void set(final StringBuilder out, final Map<String, Object> params, final Map<String, Object> ops, final MonitoringParsedPath path)
            {
                // The value is the last path element, e.g. "5" in
                // monitor/set/text/requests/count/5. A value that is not a number throws
                // NumberFormatException.
                OSPContext.getOSPContext().getLastRequestMonitor().setCount(Integer.parseInt(path.getValueToBeSet()));
                // Answers "set count", which the monitoring test compares exactly.
                out.append("set ").append(path.getDataPoint().getName());
            }

            public void reset(final StringBuilder out, final Map<String, Object> params, final Map<String, Object> ops, final MonitoringParsedPath path)
            {
                OSPContext.getOSPContext().getLastRequestMonitor().reset();
                // Answers "reset requests" with the name of the data set the path ended on.
                out.append("reset ").append(path.getLastDataSet().getName());
            }
        });
        // Named like the node because Handler looks up schema.getDataSet(schema.getId()). Nesting
        // requests under it makes the paths run echo, then requests.
        final MonitoringSchemaDataSet root = new MonitoringSchemaDataSet("echo", "Echo service");
        root.addDataSet(requests);
        // Set only after the webapp has started; Handler reads this volatile field on every
        // request, so the schema is already in place for the first monitor call.
        EchoService.s_monitoringSchema = new MonitoringSchemaNode("echo");
        EchoService.s_monitoringSchema.addDataSet(root);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Cleared so that later code in the same JVM finds no schema and EchoService echoes again.
        EchoService.s_monitoringSchema = null;
        s_webapp.close();
        s_ping.stop(0);
    }

    /** GET of the tenant's service path addressed (x-osp-host) to the tenant's interface, as by IP the request is refused. */
    private static String get(final String path) throws Exception
    {
        // Uses the first HTTP interface of t1; its domain name and port become the x-osp-host
        // value.
        final CFGOHTTPInterface http = OSPContext.getOSPContext().getTenant("t1").getHttpInterfaces().iterator().next();
        return s_webapp.get("/main/t1/echo/" + path, "x-osp-host", http.getDomainName() + ":" + http.getPort()).body();
    }

    @Test
    void healthReportAsJsonXmlAndTextWithAStoppedTenant() throws Exception
    {
        final OSPContext context = OSPContext.getOSPContext();
        // Builds the report for the whole context, with its messages in English.
        final OSPHealthComponent health = context.healthCheck(Locale.ENGLISH);
        final StringWriter json = new StringWriter();
        health.toJson(new JSONSerializer(json));
        // Captures the "time" field of the passing osp ping, which follows its GET method and 200
        // status.
        final Matcher ping = Pattern.compile("/osp\",\"status\":\"PASSED\",\"httpMethod\":\"GET\",\"httpStatus\":200,\"time\":(\\d+)").matcher(json.toString());
        assertTrue(ping.find(), json.toString());
        // The time is read as seconds. For example, at 5000 s now and a time of 4970, the
        // difference of 30 is under the 60 allowed.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ping.group(1))) < 60, ping.group());
        // Each fragment must appear: the incoming HTTP and audit components, a driver, t1 as a
        // started tenant with a WARNING, its system events, the key expiry text, the passing t1
        // ping and the PASSED echo component.
        for (final String part : new String[] { "{\"id\":\"osp.incoming.http\"", "{\"id\":\"osp.audit.status\"", "\"type\":\"driver\"",
            "{\"id\":\"t1\",\"status\":\"WARNING\",\"type\":\"tenant\",\"started\":true", "{\"id\":\"tenant.system.events\"",
            "for the signing key expires in ", "/t1\",\"status\":\"PASSED\"", "{\"id\":\"echo\",\"status\":\"PASSED\"}" })
            assertTrue(json.toString().contains(part), part + " in " + json);

        final StringWriter xml = new StringWriter();
        final XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(xml);
        health.toXml(writer);
        // Flushes so the StringWriter holds all the XML before it is read.
        writer.flush();
        assertTrue(xml.toString().contains("<HealthComponent id=\"tenant.keys\" status=\"WARNING\"><type>keys</type>"), xml.toString());
        assertTrue(health.toText().contains("Identifier: tenant.incoming.http\ntype: incoming.http\n"), health.toText());

        final OSPTenant tenant = context.getTenant("t1");
        // A health check for one service gives only that service's component. EchoService returns
        // a bare component, so the text is two lines.
        assertEquals("Status: PASSED\nIdentifier: echo\n", context.healthCheck(tenant, tenant.getService("echo"), Locale.ENGLISH).toText());

        // While t1 is stopped the report shows it as FAILED and not started. The finally block
        // starts it again, so the other tests still find t1 running whatever their order.
        context.stop("t1");
        try
        {
            final String stopped = context.healthCheck(Locale.ENGLISH).toText();
            assertTrue(stopped.contains("Status: FAILED\nIdentifier: t1\ntype: tenant\nstarted: false\n"), stopped);
        }
        finally
        {
            context.start("t1");
        }
    }

    @Test
    void monitorsFedByRequestsAreQueriedOverADataSet() throws Exception
    {
        // The count is set to 5 before the "a" request, so that request is among those kept.
        assertEquals("set count", get("monitor/set/text/requests/count/5"));
        assertEquals("echo a", get("a"));
        // Opens and closes one socket to the ping server through the trust's socket factory; the
        // socket monitor should then show one pair for that address and port.
        OSPContext.getOSPContext().getTrust().getSocketFactory().createSocket("127.0.0.1", s_ping.getAddress().getPort()).close();

        final String monitored = get("monitor/get/text/requests");
        for (final String part : new String[] { "Count.0.10000ms+=0\n", "127.0.0.1:" + s_ping.getAddress().getPort() + ".Pair=1\n",
            "Component: tenant.t1.system.events\n", "last=http://127.0.0.1:" })
            assertTrue(monitored.contains(part), part + " in " + monitored);
        // The "a" request must be listed, and with the throttle of 1 set in start the throttle
        // count must not be 0.
        assertTrue(monitored.contains("/main/t1/echo/a\n") && !monitored.contains("throttled=0"), monitored);

        // After reset no "last=" line is left; resetAll answers "success" on its own line.
        assertEquals("reset requests", get("monitor/reset/text/requests"));
        assertFalse(get("monitor/get/text/requests").contains("last="));
        assertEquals("success\n", get("monitor/resetAll/text/requests"));
        // The html output type wraps the same counters in an html page, with <br> after each line.
        assertTrue(get("monitor/get/html/requests").matches("(?s)<html>.*Count=\\d+<br>\n.*</div></body></html>"));
        // A bare "monitor" path with no command gets the command help with the reason noCommand.
        assertTrue(get("monitor").contains("[reason]: noCommand\n      command: get - "), "the command help");
    }

    @Test
    void unknownMonitoringCommandIsRefused() throws Exception
    {
        // "bogus" is neither a command nor a data set, so the reply names echo as the last element
        // it recognized and lists its one data set.
        assertEquals("[status]: failure\n[reason]: unknownDataSet\n[Last Recognized Path Element]: echo\n[DataSetCount]: 1\n"
            + "[DataSet.0]: requests\n", get("monitor/bogus/text/requests"));
    }
}
