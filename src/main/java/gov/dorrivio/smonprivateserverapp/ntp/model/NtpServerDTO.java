/*
 * Carries one NTP server entry: its identifier and address text.
 */
package gov.dorrivio.smonprivateserverapp.ntp.model;

public record NtpServerDTO(Long id, String serverAddress){}
