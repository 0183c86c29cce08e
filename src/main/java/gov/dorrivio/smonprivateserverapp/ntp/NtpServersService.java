/*
 * Keeps the app's entries in the local NTP config in line with the group's server list. It sends
 * the stored Last-Modified value, and on a 2xx response with a body it rewrites the entries
 * through NtpDaemonService, stores the new value and restarts the daemon. A 304 is treated as no
 * change.
 */
package gov.dorrivio.smonprivateserverapp.ntp;

import feign.FeignException;

import gov.dorrivio.smonprivateserverapp.client.ClientServiceClient;
import gov.dorrivio.smonprivateserverapp.config.AppConfig;
import gov.dorrivio.smonprivateserverapp.ntp.model.NtpServerDTO;
import gov.dorrivio.smonprivateserverapp.ntp.model.NtpServersDTO;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
class NtpServersService {

    private final NtpDaemonService ntpDaemonService;
    private final AppConfig appConfig;
    private final ClientServiceClient client;

    public void updateNtpServers() throws FeignException, IOException, InterruptedException {
        try {
            URI apiUrl = appConfig.getApiUrl();
            // Null before the first successful update.
            String lastModified = LastModifiedDateHolder.get();

            ResponseEntity<NtpServersDTO> response = client.getGroupsServers(apiUrl, lastModified);
            HttpStatus statusCode = response.getStatusCode();

            if (statusCode.is2xxSuccessful()) {
                // A 2xx response without Last-Modified throws IllegalStateException before any
                // file is touched, and the scheduler does not catch it.
                lastModified = Optional.ofNullable(response.getHeaders().get("Last-Modified")).orElse(Collections.emptyList()).stream()
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("Last-Modified header is not present"));

                NtpServersDTO body = response.getBody();

                if (body != null) {
                    List<NtpServerDTO> servers = body.items();

                    // Old entries are removed before new ones are added, so an empty items list
                    // leaves no app entries but still restarts the daemon.
                    ntpDaemonService.removeServers();

                    for (NtpServerDTO server : servers) {
                        ntpDaemonService.addServer(server.id(), server.serverAddress());
                    }

                    // The value is stored only after the file is rewritten, so an IOException
                    // leaves the old value and the next run fetches the full list again.
                    LastModifiedDateHolder.set(lastModified);

                    log.info("Server list has been updated - lastModified: " + lastModified);

                    ntpDaemonService.restartNtpDaemon();
                }
            }
        } catch (FeignException e) {
            // 304 Not Modified means the server list has not changed since the last update
            if (e.status() != HttpStatus.NOT_MODIFIED.value()) {
                throw e;
            }
        }
    }

}
