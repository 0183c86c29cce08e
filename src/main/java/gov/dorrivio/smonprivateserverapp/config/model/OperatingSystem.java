/*
 * The platforms the app distinguishes when choosing config paths and restart scripts.
 */
package gov.dorrivio.smonprivateserverapp.config.model;

public enum OperatingSystem {

    WINDOWS,
    LINUX

}
