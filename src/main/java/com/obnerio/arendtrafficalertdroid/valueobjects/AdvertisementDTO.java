package com.obnerio.arendtrafficalertdroid.valueobjects;

import org.json.JSONObject;

/**
 * An advertisement from the "data" array of the server's getAllAdvertisementsForMobile reply: its
 * image is Base64-encoded.
 */
public class AdvertisementDTO {

	private String oid;
	private String image;
	private String adsUrl;

	public AdvertisementDTO(JSONObject jsonObj) {
		// A missing key reads as an empty string, so none of these three fields is ever null after
		// this constructor.
		oid = jsonObj.optString("oid");
		image = jsonObj.optString("image");
		adsUrl = jsonObj.optString("adsUrl");
	}

	public String getOid() {
		return oid;
	}

	public String getImage() {
		return image;
	}

	public String getAdsUrl() {
		return adsUrl;
	}
}
