/*
 * Wraps a list of NTP server entries in one items field.
 */
package gov.dorrivio.smonprivateserverapp.ntp.model;

import java.util.List;

public record NtpServersDTO(List<NtpServerDTO> items) {
}
