/*
 * Tests the rewriting of tagged server lines in the ntp config against the mock client service.
 * The context's start-up sync consumes the first queued list. Tests wait for that sync by polling
 * the restart script's file mode, then check the config and the script. The second test then calls
 * updateNtpServers directly with answers queued just before each call.
 */
package gov.dorrivio.smonprivateserverapp.ntp;

import gov.dorrivio.smonprivateserverapp.ClientServiceTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import okhttp3.mockwebserver.MockResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class NtpServersServiceTest extends ClientServiceTestBase {

    @Autowired
    NtpServersService ntpServersService;

    @Test
    void syncAtStartReplacesTaggedServersAndCreatesTheRestartScript() throws Exception {
        awaitSyncAtStart();

        // The line tagged with id 9 is replaced, ids 1 and 2 get the tag form
        // "#<id>-private-server", the third entry is absent and the driftfile line is untouched.
        assertThat(Files.readAllLines(NTP_CONFIG)).containsExactly(
                "driftfile /var/lib/ntp/ntp.drift",
                "server 127.0.0.1 minpoll 6 maxpoll 6 noselect #1-private-server",
                "server ntp.local minpoll 6 maxpoll 6 noselect #2-private-server");
        assertThat(RESTART_SCRIPT).hasBinaryContent(new ClassPathResource("templates/restart-ntp-daemon.sh").getInputStream().readAllBytes());
    }

    @Test
    void laterSyncsSendIfModifiedSinceAndChangeNothingOn304OrWithoutLastModified() throws Exception {
        awaitSyncAtStart();
        String synced = Files.readString(NTP_CONFIG);

        // A 304 must leave the file unchanged; the sent header is checked on the request this call
        // made, the last one recorded.
        SERVERS_ANSWERS.add(new MockResponse().setResponseCode(304));
        ntpServersService.updateNtpServers();
        assertThat(requests("/group/servers").peekLast().getHeader("If-Modified-Since")).isEqualTo(LAST_MODIFIED);

        // A 200 with no Last-Modified header and an empty list is expected to throw and leave the
        // config exactly as after the first sync.
        SERVERS_ANSWERS.add(json("{\"items\": []}"));
        assertThatThrownBy(ntpServersService::updateNtpServers).isInstanceOf(IllegalStateException.class);
        assertThat(NTP_CONFIG).hasContent(synced);
    }

    /**
     * The script's mode is set last, after the ntp config is rewritten and the script written.
     */
    private static void awaitSyncAtStart() throws Exception {
        // Up to 100 tries of 100 ms each, about 10 seconds, before the final assertion fails.
        for (int i = 0; i < 100 && !scriptMode().equals("rwx--x--x"); i++) {
            Thread.sleep(100);
        }
        assertThat(scriptMode()).isEqualTo("rwx--x--x");
    }

    private static String scriptMode() throws IOException {
        // Gives "absent" until the script exists; getPosixFilePermissions throws
        // UnsupportedOperationException on a file system without POSIX attributes.
        return Files.exists(RESTART_SCRIPT) ? PosixFilePermissions.toString(Files.getPosixFilePermissions(RESTART_SCRIPT)) : "absent";
    }

}
