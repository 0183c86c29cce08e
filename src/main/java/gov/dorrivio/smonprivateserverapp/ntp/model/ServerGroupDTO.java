/*
 * Pairs a server group identifier with its name as one value.
 */
package gov.dorrivio.smonprivateserverapp.ntp.model;

public record ServerGroupDTO(Long id, String name){
}
