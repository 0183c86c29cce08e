package gov.dorrivio.smonprivateserverapp.config;

import gov.dorrivio.smonprivateserverapp.config.model.OperatingSystem;

public final class OperatingSystemHelper {

    private OperatingSystemHelper() {
    }

    /**
     * Windows when the os.name system property names it, Linux otherwise.
     */
    public static OperatingSystem getOs() {
        return System.getProperty("os.name").startsWith("Windows") ? OperatingSystem.WINDOWS : OperatingSystem.LINUX;
    }

}
