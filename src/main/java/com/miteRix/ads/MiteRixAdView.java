/*
 * Shows one ad at a time. setAd builds a MiteRixAdContainer for the ad, swaps it in as the only
 * child and then frees the old container's bitmaps. The static offering fields set by setOffering,
 * together with MiteRixAdManager's settings, feed getUpdateStatusRequestVals. generateURL turns
 * those pairs into path segments, and httpGetRaw sends them as a GET. The offering state is
 * static, so every view in the process shares it, and setOffering must run before setAd marks a
 * slot.
 */
package com.miteRix.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

/**
 * MiteRixAdView - the view a host places in its layout. Each ad handed to it is shown in a
 * MiteRixAdContainer that fills the view, in the colours given to the view.
 *
 */
public class MiteRixAdView extends RelativeLayout {

	/** Offering values as the host got them from the ad server, read by each click report. */
	static String[] startParamArr = new String[1];
	static String[] sOfferingParamArr = new String[2];
	static String currClientID;
	/** One slot per ad of the offering, true once that ad has been shown. */
	static boolean[] adRequestsArray = new boolean[0];

	private int txtColor;
	private int bgColor;
	private MiteRixAdContainer adContainer;

	/**
	* Constructors
	* 
	*/
	public MiteRixAdView(Context context) {
		this(context, null);
	}

	public MiteRixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attrs can be read only now, so the container's reading of the colours is kept for
		// every ad shown later.
		MiteRixAdContainer colors = new MiteRixAdContainer(null, context, attrs);
		txtColor = colors.getTxtColor();
		bgColor = colors.getBgColor();
		// The display size, not the view's size, goes into every click report as w and h. Each new
		// view overwrites the shared values.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		MiteRixAdManager.widthStr = Integer.toString(metrics.widthPixels);
		MiteRixAdManager.heightStr = Integer.toString(metrics.heightPixels);
	}

	/**
	 * setOffering - the current offering as the host got it from the ad server.
	 * @param adsCount number of ads in the offering, each with an unrequested slot
	 */
	public static void setOffering(String start, String offeringID, String clientID, int adsCount) {
		startParamArr[0] = start;
		sOfferingParamArr[1] = offeringID;
		currClientID = clientID;
		// A fresh array drops all earlier requested marks. With adsCount 3 the valid slots are 0
		// to 2, and setAd with index 3 throws ArrayIndexOutOfBoundsException.
		adRequestsArray = new boolean[adsCount];
	}

	/**
	 * setAd - shows the ad in a new container and marks its slot in the offering as requested.
	 * @param ad
	 */
	public void setAd(MiteRixAd ad) {
		MiteRixAdContainer oldContainer = adContainer;
		adContainer = new MiteRixAdContainer(ad, getContext());
		adContainer.setTxtColor(txtColor);
		adContainer.setBgColor(bgColor);
		// An index of -1 means the ad has no slot, so nothing is marked.
		if (ad.getAdIndexInOffering() != -1) {
			adRequestsArray[ad.getAdIndexInOffering()] = true;
		}
		// The old container is detached before its bitmaps are recycled, so it is no longer
		// attached when they are freed.
		removeAllViews();
		addView(adContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (oldContainer != null) {
			oldContainer.recycleBitmaps();
		}
	}

	/**
	 * enforceCallPermission - throws SecurityException unless the app holds CALL_PHONE.
	 */
	static void enforceCallPermission(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("miteRix needs " + Manifest.permission.CALL_PHONE);
		}
	}

	/**
	 * getUpdateStatusRequestVals - the click report's keys and values, in pairs.
	 */
	static String[] getUpdateStatusRequestVals(String date, int adIndex) {
		// Keys and values alternate, with even indices as keys and odd indices as their values,
		// and generateURL depends on that order. A null name or id becomes the text "null" through
		// generateURL's String.valueOf.
		return new String[] { "cn", MiteRixAdManager.getContentName(), "oi", sOfferingParamArr[1],
				"s", startParamArr[0], "ei", Integer.toString(adIndex), "v", "2062", "pe", "100",
				"sc", "0", "le", "0", "w", MiteRixAdManager.widthStr, "h", MiteRixAdManager.heightStr,
				"d", date, "po", MiteRixAdManager.getPortalName(), "ci", currClientID };
	}

	/**
	 * generateURL - joins the key and value pairs onto base as /key=value segments.
	 * @param encodeValues URL-encode each value
	 */
	static String generateURL(String base, String[] vals, boolean encodeValues) throws IOException {
		StringBuilder url = new StringBuilder(base);
		// The condition i + 1 < vals.length drops a trailing key that has no value. For
		// {"cn","news","oi","offer7"} the result is base/cn=news/oi=offer7.
		for (int i = 0; i + 1 < vals.length; i += 2) {
			String value = String.valueOf(vals[i + 1]);
			url.append('/').append(vals[i]).append('=')
					.append(encodeValues ? URLEncoder.encode(value, "UTF-8") : value);
		}
		return url.toString();
	}

	/**
	 * httpGetRaw - sends a GET to url with data as its ed value.
	 * @return the response body
	 * @throws IOException when the server can't be reached or answers with an error
	 */
	static String httpGetRaw(String url, String data) throws IOException {
		// Only data is encoded. url is used as given, so its segments must already be valid in a
		// URL.
		HttpURLConnection connection = (HttpURLConnection) new URL(
				generateURL(url, new String[] { "ed", data }, true)).openConnection();
		try {
			// getInputStream throws IOException for an HTTP error status as well as for a host
			// that can't be reached.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		}
		finally {
			// disconnect runs even when reading throws, so the connection is released on every
			// path.
			connection.disconnect();
		}
	}
}
