/*
 * Uploads one batch of raw lines. It maps them with the configured group id through
 * PeerstatsMapper and posts the result to the API URL via ClientServiceClient.
 */
package gov.dorrivio.smonprivateserverapp.peerstats;

import gov.dorrivio.smonprivateserverapp.client.ClientServiceClient;
import gov.dorrivio.smonprivateserverapp.config.AppConfig;
import gov.dorrivio.smonprivateserverapp.config.GroupConfig;
import gov.dorrivio.smonprivateserverapp.peerstats.model.PeerStatsDataDto;

import java.net.URI;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class PeerstatsSender {

    ClientServiceClient client;
    GroupConfig groupConfig;
    AppConfig appConfig;

    void send(final List<String> lines) {
        // Any parsing or upload exception is logged with the lines, and the batch is dropped.
        // Catching it keeps it from reaching the Reactor subscriber in PeerstatsAggregator, which
        // would end the stream.
        try {
            final Long groupId = groupConfig.getGroupId();
            final PeerStatsDataDto data = PeerstatsMapper.asPeerStatsDataDto(groupId, lines);
            final URI url = appConfig.getApiUrl();
            client.uploadPeerStats(url, data);
            log.info("Data is sent, size: " + lines.size());
        } catch (Exception e) {
            log.error("Data is not sent " + lines, e);
        }
    }
}
