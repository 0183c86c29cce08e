/*
 * Holds one parsed peer statistics line: UTC timestamp, peer IP, status word and four measurements
 * rounded by PeerstatsMapper.
 */
package gov.dorrivio.smonprivateserverapp.peerstats.model;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

public record PeerStatsDto(ZonedDateTime date, String ip, String statusWord, BigDecimal clockOffset,
                           BigDecimal roundtripDelay, BigDecimal dispersion, BigDecimal rmsJitter) {
}
