/*
 * Fetches the current group's id from the client service once at startup and keeps it for other
 * beans through getGroupId. Bean creation fails with a RuntimeException when the response has no
 * body or no id, so the application does not start unless the service returns an id.
 */
package gov.dorrivio.smonprivateserverapp.config;

import gov.dorrivio.smonprivateserverapp.client.ClientServiceClient;
import gov.dorrivio.smonprivateserverapp.ntp.model.ServerGroupDTO;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class GroupConfig {

    private final ClientServiceClient client;
    private final AppConfig appConfig;

    @Getter
    private Long groupId;

    @PostConstruct
    private void loadGroupId() {
        ResponseEntity<ServerGroupDTO> groupBasicInfo = client.getGroupBasicInfo(appConfig.getApiUrl());
        ServerGroupDTO body = groupBasicInfo.getBody();

        if (body != null && body.id() != null) {
            groupId = body.id();

            log.info("Group id is set: " + groupId);
        } else {
            throw new RuntimeException("Group id cannot be set");
        }
    }

}
