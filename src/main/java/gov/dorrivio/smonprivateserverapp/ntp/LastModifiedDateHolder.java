/*
 * Keeps, in static state, the Last-Modified value of the last applied server list.
 */
package gov.dorrivio.smonprivateserverapp.ntp;

class LastModifiedDateHolder {

    private static String lastModified;

    static String get() {
        return lastModified;
    }

    static void set(String lastModified) {
        LastModifiedDateHolder.lastModified = lastModified;
    }

}
