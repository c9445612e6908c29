/*
 * Fixes the server endpoints and timeouts once, in a static initializer, when the class is first
 * used. A host is first chosen by ENVIRONMENT and DEFAULT_FLAG, then the system properties decide
 * the final hosts and ports, and isEnvironment lets other code branch on the same ENVIRONMENT
 * value.
 */
package kr.telvimex.hcecard.Const;

import kr.telvimex.tcohce.BuildConfig;

public final class ServerConfig
{
    /**
     * ENVIRONMENT is read from BuildConfig.MAX_RETRIES and selects serverHost below.
     */
    public static final int ENVIRONMENT = BuildConfig.MAX_RETRIES;

    public static String serverHost;
    public static int serverPort;

    public static String backupServerHost;
    public static int backupServerPort;

    public static int connectTimeout;
    public static int readTimeout;

    static
    {
        if (ENVIRONMENT == 0) {
            serverHost = "203.0.113.10";
        } else if (ENVIRONMENT == 1) {
            if (! BuildConfig.DEFAULT_FLAG) {
                serverHost = "203.0.113.13";
            } else {
                serverHost = "203.0.113.152";
            }
        } else if (ENVIRONMENT == 2 || ENVIRONMENT == 3) {
            if (! BuildConfig.DEFAULT_FLAG) {
                serverHost = "api.partner.example";
            } else {
                serverHost = "192.168.0.41";
            }
        } else if (ENVIRONMENT == 4) {
            serverHost = "203.0.113.10";
        }else if (ENVIRONMENT == 5) {
            serverHost = "otp.vendor.example";
        }

        // These port values survive only as defaults: Integer.getInteger below keeps 8421 and 2468
        // when the property is unset or not a valid integer.
        serverPort = 8421;

        backupServerHost = "203.0.113.74";
        backupServerPort = 2468;

        // The servers are a setting (system properties tco.server.host/port, tco.backup.host/port),
        // pointing at this machine unless set: the stand-in card server runs on 127.0.0.1.
        serverHost = System.getProperty("tco.server.host", "127.0.0.1");
        serverPort = Integer.getInteger("tco.server.port", serverPort);
        backupServerHost = System.getProperty("tco.backup.host", "127.0.0.1");
        backupServerPort = Integer.getInteger("tco.backup.port", backupServerPort);

        connectTimeout = 5000;  // msec
        readTimeout = 5000;     // msec
    }


    /**
     * Returns true if ENVIRONMENT equals any argument, e.g. isEnvironment(2, 3) is true when
     * ENVIRONMENT is 3; with no arguments it returns false.
     */
    public static boolean isEnvironment(int... environment)
    {
        for ( int e : environment ) {
            if ( ENVIRONMENT == e ) {
                return true;
            }
        }

        return false;
    }


}
