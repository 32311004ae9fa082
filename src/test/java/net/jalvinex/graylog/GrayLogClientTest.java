/*
 * Runs each client job against a fresh GrayLogServerStub bound to free local ports and checks what
 * comes back through search. The @Before method builds a new stub, configuration and client for
 * every test, so stored messages never carry over between tests and counts such as one or two
 * matches stay exact. The configured credentials must match the ones the stub was started with.
 * Request building is checked directly through GrayLogRequestGenerator, without contacting the
 * server.
 */
package net.jalvinex.graylog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.jalvinex.graylog.stub.GrayLogServerStub;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The client's jobs, each run against the Graylog stand-in started on free ports
 */
public class GrayLogClientTest {

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GrayLogServerStub server;

    private GrayLogConfiguration configuration;

    private GrayLogClient client;

    private TimeZone zone;

    @Before
    public void startServer() throws Exception {
        // the client runs on a host west of UTC, where local time labelled as UTC misses recent messages
        this.zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Port 0 lets the system pick free ports; the ports actually bound are read back from the
        // stub on the next lines.
        this.server = new GrayLogServerStub(0, 0, "admin", "secret");
        this.configuration = new GrayLogConfiguration("localhost");
        this.configuration.setGrayLogApiPort(this.server.getApiPort());
        this.configuration.setGrayLogHttpInputPort(this.server.getInputPort());
        // The stub's search API compares the Basic Authorization header with this user and
        // password, so a mismatch turns every search into a 401.
        this.configuration.setUserName("admin");
        this.configuration.setUserPassword("secret");
        this.client = new GrayLogClient(this.configuration);
    }

    @After
    public void stopServer() {
        this.server.stop();
        // Restores the zone saved in startServer so the changed default does not leak into other
        // tests in the same JVM.
        TimeZone.setDefault(this.zone);
    }

    @Test
    public void propertiesFileConfiguresTheClient() throws Exception {
        File file = this.folder.newFile("graylog.properties");
        Files.write(file.toPath(), Arrays.asList("graylog.host.name=localhost", "graylog.api.port=" + this.server.getApiPort(),
                "graylog.http.input.port=" + this.server.getInputPort(), "graylog.source.label=fromFile",
                "graylog.user.name=admin", "graylog.user.password=secret"));
        // The file sets the source label, and the search below matches it as a field:value query
        // on the stored source field.
        GrayLogClient fileClient = new GrayLogClient(GrayLogConfigurationProperties.parseProperties(file));

        fileClient.index("configured from a file");
        assertEquals(1, fileClient.search("source:fromFile").getTotalResults());

        // A file with no graylog.host.name makes parseProperties return null, which the example
        // program also checks for.
        Files.write(file.toPath(), Arrays.asList("graylog.api.port=9000"));
        assertNull(GrayLogConfigurationProperties.parseProperties(file));
    }

    @Test
    public void requestsGoToDefaultPortsWithLimitCapped() {
        // A configuration with only a host name is expected to give input port 12203, API port
        // 9000, no Authorization header, and a limit of 500 capped to 100.
        GrayLogRequestGenerator generator = new GrayLogRequestGenerator(new GrayLogConfiguration("graylog.test"));
        HttpGet search = generator.getSearchRequest("*", 500);

        assertEquals("http://graylog.test:12203/gelf", generator.getIndexRequest("message").getURI().toString());
        assertTrue(search.getURI().toString().startsWith("http://graylog.test:9000/api/search/universal/absolute?query=*&limit=100&"));
        assertNull(search.getFirstHeader("Authorization"));

        this.configuration.setGrayLogApiHttps(true);
        assertTrue(new GrayLogRequestGenerator(this.configuration).getSearchRequest("*").getURI().toString().startsWith("https://localhost:"));
    }

    @Test
    public void indexedMessagesAreFoundWithSourceAndFields() {
        Date seen = new Date(1500000000000L);
        Map<String, Object> fields = new HashMap<>();
        fields.put("user", "alice");
        fields.put("attempts", 3);
        fields.put("seen", seen);

        // Without its own fields a message is expected to get the source GrayLogClient. The stub
        // keeps messages in arrival order and search "*" does not sort, so index 0 is this
        // message.
        this.client.index("plain message");
        this.client.index("message with fields", Collections.unmodifiableMap(fields));

        GrayLogResponse response = this.client.search("*");
        Map<String, Object> withFields = response.getMessages().get(1);
        assertEquals(2, response.getTotalResults());
        assertEquals("plain message", response.getMessages().get(0).get("message"));
        assertEquals("GrayLogClient", response.getMessages().get(0).get("source"));
        assertEquals("message with fields", withFields.get("message"));
        assertEquals("GrayLogClient", withFields.get("source"));
        assertEquals("alice", withFields.get("user"));
        // Gson reads JSON numbers into an Object-typed map as Double, so the 3 sent comes back as
        // 3.0.
        assertEquals(3.0, withFields.get("attempts"));
        // The Date field is expected to reach the server as UTC text with milliseconds.
        assertEquals("2017-07-14T02:40:00.000Z", withFields.get("seen"));
    }

    @Test
    public void searchMatchesAllFieldValueAndText() {
        index("disk full", "level", "error");
        index("disk checked", "level", "info");
        index("user logged in", "level", "info");

        GrayLogResponse errors = this.client.search("level:error");
        assertEquals(3, this.client.search("*").getTotalResults());
        assertEquals(1, errors.getTotalResults());
        assertEquals(Arrays.asList("disk full"), messagesOf(errors));
        // "disk" has no colon, so the stub matches it as a substring of the message text;
        // "level:error" splits at the first colon into field and value.
        assertEquals(Arrays.asList("disk full", "disk checked"), messagesOf(this.client.search("disk")));
    }

    @Test
    public void limitAndOffsetPageThroughMatches() {
        for (int i = 0; i < 5; i++) {
            this.client.index("message " + i);
        }

        GrayLogResponse first = this.client.search("*", 2);
        assertEquals(5, first.getTotalResults());
        assertEquals(Arrays.asList("message 0", "message 1"), messagesOf(first));
        // Offset 4 with limit 2 leaves only the fifth message, because the stub clamps the page
        // end to the number of matches.
        assertEquals(Arrays.asList("message 4"), messagesOf(this.client.search("*", 2, 4)));
    }

    @Test
    public void sortOrdersByField() {
        index("b", "rank", 2);
        index("c", "rank", 3);
        index("a", "rank", 1);

        // Rank values are JSON numbers, so the stub compares them as doubles, and desc reverses
        // that order.
        assertEquals(Arrays.asList("a", "b", "c"), messagesOf(this.client.search("*", 10, 0, "rank", GrayLogSort.asc)));
        assertEquals(Arrays.asList("c", "b", "a"), messagesOf(this.client.search("*", 10, 0, "rank", GrayLogSort.desc)));
    }

    @Test
    public void timeRangeBoundsTheSearch() {
        this.client.index("in range");
        long now = System.currentTimeMillis();

        // The stub stamps each message with the time it was indexed, so a window of now plus or
        // minus one minute contains it. The two windows entirely before and entirely after now
        // find nothing.
        assertEquals(1, this.client.search("*", 10, 0, null, null, new Date(now - 60000), new Date(now + 60000)).getTotalResults());
        assertEquals(0, this.client.search("*", 10, 0, null, null, new Date(now - 120000), new Date(now - 60000)).getTotalResults());
        assertEquals(0, this.client.search("*", 10, 0, null, null, new Date(now + 60000), new Date(now + 120000)).getTotalResults());
    }

    @Test
    public void refusalsComeBackAsExceptions() {
        this.configuration.setUserPassword("wrong");

        // three rounds: a refusal whose body is left unread keeps its pooled connection, and the third call hangs
        for (int i = 0; i < 3; i++) {
            assertTrue(assertThrows(RuntimeException.class, () -> this.client.search("*")).getMessage().contains("401"));
            // The GELF input does not check credentials, so this 400 comes from the empty message,
            // not from the wrong password.
            assertTrue(assertThrows(RuntimeException.class, () -> this.client.index("")).getMessage().contains("400"));
        }
    }

    private void index(String message, String field, Object value) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        this.client.index(message, fields);
    }

    /**
     * Keeps only each message's text, in page order, so whole pages can be compared as lists.
     */
    private static List<Object> messagesOf(GrayLogResponse response) {
        List<Object> ret = new ArrayList<>();
        for (Map<String, Object> message : response.getMessages()) {
            ret.add(message.get("message"));
        }
        return ret;
    }
}
