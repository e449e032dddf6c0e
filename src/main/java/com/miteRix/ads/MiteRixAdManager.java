/*
 * Static, process-wide settings shared by every MiteRixAdView and click report: the server address
 * with the base URL derived from it, the screen size a view fills in, and the content and portal
 * names. httpBaseUrl changes only in setServer, so assigning serverIP directly leaves it stale.
 */
package com.miteRix.ads;

/**
 * MiteRixAdManager - what the host sets once for the miteRix ad server and its click reports.
 *
 */
public class MiteRixAdManager {

	/** The ad server's host:port. There is no default address: the host sets it with setServer. */
	public static String serverIP;
	public static final String applicationPath = "/miteRix";
	public static final String updateStatusPageStr = "/updateStatus";
	/** "http://" + serverIP + applicationPath, set together with serverIP. */
	public static String httpBaseUrl;
	/** Screen width and height in pixels, filled when a MiteRixAdView is created. */
	public static String widthStr;
	public static String heightStr;

	private static String contentName;
	private static String portalName;

	/**
	 * The private constructor blocks instances, since every member is static.
	 */
	private MiteRixAdManager() {
	}

	/**
	 * setServer - points the click reports at the ad server.
	 * @param serverIP host:port of the ad server
	 */
	public static void setServer(String serverIP) {
		MiteRixAdManager.serverIP = serverIP;
		httpBaseUrl = "http://" + serverIP + applicationPath;
	}

	/**
	 * @return the host's content name, sent in every click report
	 */
	public static String getContentName() {
		return contentName;
	}

	public static void setContentName(String contentName) {
		MiteRixAdManager.contentName = contentName;
	}

	/**
	 * @return the host's portal name, sent in every click report
	 */
	public static String getPortalName() {
		return portalName;
	}

	public static void setPortalName(String portalName) {
		MiteRixAdManager.portalName = portalName;
	}
}
