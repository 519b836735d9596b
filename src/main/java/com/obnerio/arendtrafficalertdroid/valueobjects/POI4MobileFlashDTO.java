package com.obnerio.arendtrafficalertdroid.valueobjects;

import org.json.JSONObject;

/**
 * A mobile flash as the server sends it, and as the app sends a new one (Gson writes it into the
 * "data" form field). A reply to a request that failed carries errorReason.
 */
public class POI4MobileFlashDTO extends POIDTO {

	private static final long serialVersionUID = 1L;

	private int altitude;
	private int accuracy;
	private String cityName;
	private String countryName;
	private long creationDateTimeInMS;
	private String androidID;
	private String errorReason;

	public POI4MobileFlashDTO() {
	}

	public POI4MobileFlashDTO(JSONObject jsonObj) {
		super(jsonObj);
		// optInt and optLong give 0 for a missing or non-numeric value, so an absent altitude,
		// accuracy or creation time reads as 0.
		altitude = jsonObj.optInt("altitude");
		accuracy = jsonObj.optInt("accuracy");
		cityName = jsonObj.optString("cityName");
		countryName = jsonObj.optString("countryName");
		creationDateTimeInMS = jsonObj.optLong("creationDateTimeInMS");
		androidID = jsonObj.optString("androidID");
		// Unlike the other strings, this one stays null when the key is absent, so a null reason
		// marks a reply without an error.
		errorReason = jsonObj.optString("errorReason", null);
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public long getCreationDateTimeInMS() {
		return creationDateTimeInMS;
	}

	public void setAndroidID(String androidID) {
		this.androidID = androidID;
	}

	public String getErrorReason() {
		return errorReason;
	}
}
