/*
 * Test base that runs the application against a MockWebServer on the loopback address, which
 * answers as the client service. The static initializer runs before Spring builds a context. It
 * queues the first server-list answer and installs a dispatcher that records every request under
 * its path. It then writes an ntp config holding one tagged server line, an empty peerstats file
 * and a config.json that points at the server's port. Subclasses inspect requests(path) and may
 * change basicInfo or SERVERS_ANSWERS. These are static, so such changes are seen by every test in
 * the JVM.
 */
package gov.dorrivio.smonprivateserverapp;

import com.fasterxml.jackson.databind.ObjectMapper;

import gov.dorrivio.smonprivateserverapp.config.model.AppConfigDto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the whole application once, shared by its subclasses, against an HTTP server on 127.0.0.1
 * that plays the client service. The config file, ntp config and peerstats file lie in a temporary
 * folder. The scheduled sync runs once at start, on the first answer in SERVERS_ANSWERS.
 */
@SpringBootTest(properties = {
        "dorrivio.ntp-servers.servers-update-scheduler-fixed-delay-seconds=3600",
        "dorrivio.peerstats.buffer.max-duration=500ms"
})
public abstract class ClientServiceTestBase {

    protected static final String API_KEY = "test-key";
    // Sent as Last-Modified with the first server list; NtpServersServiceTest expects later syncs
    // to send this value back in If-Modified-Since.
    protected static final String LAST_MODIFIED = "Wed, 16 Dec 2026 10:00:00 GMT";
    // Three entries, the third with a space and an option after its address; the sync test expects
    // only ids 1 and 2 in the rewritten ntp config.
    private static final String SERVERS = "{\"items\": [{\"id\": 1, \"serverAddress\": \"127.0.0.1\"},"
            + " {\"id\": 2, \"serverAddress\": \"ntp.local\"}, {\"id\": 3, \"serverAddress\": \"127.0.0.2 iburst\"}]}";

    // Static fields initialise in textual order, so DIR must stay above the paths that resolve
    // against it.
    protected static final Path DIR = createDirectory();
    protected static final Path CONFIG = DIR.resolve("config.json");
    protected static final Path NTP_CONFIG = DIR.resolve("ntp.conf");
    protected static final Path PEERSTATS = DIR.resolve("peerstats");
    // Not created here; the test expects the application to write it during its first sync.
    protected static final Path RESTART_SCRIPT = DIR.resolve("restart-ntp-daemon.sh");

    /**
     * Answers to the server list calls in turn; a 304 when none is left.
     */
    protected static final BlockingQueue<MockResponse> SERVERS_ANSWERS = new LinkedBlockingQueue<>();
    protected static final String BASIC_INFO = "{\"id\": 7, \"name\": \"test-group\"}";
    // Volatile because MockWebServer's dispatcher thread reads it while a test thread may replace
    // it.
    protected static volatile String basicInfo = BASIC_INFO;

    // Concurrent map because dispatcher threads add requests while test threads read them.
    private static final Map<String, BlockingDeque<RecordedRequest>> REQUESTS = new ConcurrentHashMap<>();
    private static final MockWebServer SERVER = new MockWebServer();

    static {
        // Queued before the server starts so that the sync at application start gets the full list
        // together with its Last-Modified header.
        SERVERS_ANSWERS.add(json(SERVERS).setHeader("Last-Modified", LAST_MODIFIED));
        SERVER.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request is recorded before the answer is built, so a test blocking on
                // requests(path) sees it as soon as it arrives.
                requests(request.getPath()).add(request);
                return switch (request.getPath()) {
                    case "/group/basic-info" -> json(basicInfo);
                    // poll gives null on an empty queue, and Optional turns that into a 304.
                    case "/group/servers" -> Optional.ofNullable(SERVERS_ANSWERS.poll()).orElse(new MockResponse().setResponseCode(304));
                    // Every other path, including the peerstats upload, gets an empty 200 answer.
                    default -> new MockResponse();
                };
            }
        });
        try {
            // Port 0 lets the OS choose a free port; getPort below works only after start.
            SERVER.start(InetAddress.getByName("127.0.0.1"), 0);
            // The tagged line carries id 9, which the server list lacks; the sync test expects it
            // removed and the driftfile line kept.
            Files.writeString(NTP_CONFIG, "driftfile /var/lib/ntp/ntp.drift\nserver 127.0.0.9 minpoll 6 maxpoll 6 noselect #9-private-server\n");
            Files.createFile(PEERSTATS);
            // The base URL embeds the port chosen above, so the config can only be written after
            // the server has started.
            new ObjectMapper().writeValue(CONFIG.toFile(), new AppConfigDto(API_KEY, "http://127.0.0.1:" + SERVER.getPort(),
                    NTP_CONFIG.toString(), PEERSTATS.toString()));
        } catch (IOException e) {
            // An exception thrown in a static initializer fails class initialisation, so every
            // subclass fails to load.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void paths(DynamicPropertyRegistry registry) {
        // Only the Linux keys are set; OperatingSystemHelper picks Linux whenever os.name does not
        // start with Windows.
        registry.add("dorrivio.config.linux", CONFIG::toString);
        registry.add("dorrivio.scripts.restart-ntp-daemon.linux", RESTART_SCRIPT::toString);
    }

    /**
     * The requests received at the path, oldest first.
     */
    protected static BlockingDeque<RecordedRequest> requests(String path) {
        // computeIfAbsent gives the test and the dispatcher the same deque whichever asks first,
        // so a test may start polling before the request exists.
        return REQUESTS.computeIfAbsent(path, p -> new LinkedBlockingDeque<>());
    }

    protected static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static Path createDirectory() {
        try {
            return Files.createTempDirectory("smon-private-server-app");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
