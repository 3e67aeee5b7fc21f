/*
 * Build constants; IS_RELEASE_VER being true makes ConfigController.setGenericBase64JWT throw.
 */
package com.prinevia.config;

/**
 * Class that defines major, minor and versionBuildId.
 *
 */
public class Version {
	public static final String VERSION_MAJOR = "4";
	public static final String VERSION_MINOR = "7.2";
	public static final String VERSION_BUILDID = "7423";
	public static final String VERSION_FLAVOR = "Multi";
	public static final int LOG_LEVEL = Integer.parseInt("0");
	public static final Boolean IS_RELEASE_VER = Boolean.valueOf(true);
}
