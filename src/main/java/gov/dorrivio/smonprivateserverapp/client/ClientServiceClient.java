/*
 * Declares the HTTP calls to the client service: a conditional fetch of the group's NTP server
 * list, a fetch of the group's basic info, and an upload of peer statistics. Each method takes the
 * target URI as an argument, which OpenFeign uses in place of the placeholder base URL. Every
 * request passes through the interceptor defined in FeignClientsConfig.
 */
package gov.dorrivio.smonprivateserverapp.client;

import gov.dorrivio.smonprivateserverapp.ntp.model.NtpServersDTO;
import gov.dorrivio.smonprivateserverapp.ntp.model.ServerGroupDTO;
import gov.dorrivio.smonprivateserverapp.peerstats.model.PeerStatsDataDto;

import java.net.URI;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;

@FeignClient(value = "client-service", url = "http://to-override", configuration = FeignClientsConfig.class)
public interface ClientServiceClient {

    /**
     * The previously stored Last-Modified value is sent back as If-Modified-Since, so the service
     * can answer 304 when the list is unchanged.
     */
    @GetMapping("${dorrivio.client.client-service.get-servers}")
    ResponseEntity<NtpServersDTO> getGroupsServers(URI apiUrl, @RequestHeader(value = "If-Modified-Since") String lastModified);

    @GetMapping("${dorrivio.client.client-service.get-basic-info}")
    ResponseEntity<ServerGroupDTO> getGroupBasicInfo(URI apiUrl);

    @PostMapping("${dorrivio.client.client-service.upload-peerstats}")
    ResponseEntity<Void> uploadPeerStats(URI apiUrl, PeerStatsDataDto peerStatsData);

}
