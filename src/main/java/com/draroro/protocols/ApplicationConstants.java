/*
 * Server base URL and region number, used in settings defaults and device registration.
 */
package com.draroro.protocols;

public class ApplicationConstants {
    public static final String SERVER_URL = "https://server.example";

    public static final int REGION_ID = 113;
}
