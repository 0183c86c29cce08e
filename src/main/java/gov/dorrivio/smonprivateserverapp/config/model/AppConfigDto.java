/*
 * The deserialized shape of the JSON config file, whose four components AppConfig validates.
 */
package gov.dorrivio.smonprivateserverapp.config.model;

public record AppConfigDto(String apiKey, String apiUrl, String ntpConfigFilePath, String ntpPeerStatisticsFilePath) {
}
