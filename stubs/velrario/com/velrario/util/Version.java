/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.util;

/**
 * A dotted version number such as "4.11.0". Missing parts count as 0, so "5.1" prints as
 * "5.1.0".
 */
public class Version {

    private final int major;
    private final int minor;
    private final int patch;

    public Version(String version) {
        String[] parts = version.split("\\.");
        major = Integer.parseInt(parts[0]);
        minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
