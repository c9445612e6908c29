/*
 * Holds one version string as a public field, nothing more.
 */
package com.garmetro.map.entity;

public class VersionEntity {

    public String version;

}
