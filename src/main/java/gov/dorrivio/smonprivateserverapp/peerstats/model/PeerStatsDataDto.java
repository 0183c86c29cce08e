/*
 * Bundles parsed peer statistics rows with the group identifier they are sent under.
 */
package gov.dorrivio.smonprivateserverapp.peerstats.model;

import java.util.List;

public record PeerStatsDataDto(Long groupId, List<PeerStatsDto> data) {
}
