package com.obnerio.arendtrafficalertdroid.valueobjects;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The fields that every kind of POI shares. The JSON names are the field names, both in the
 * server's replies and in the form data that Gson writes.
 */
public abstract class POIDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String oid;
	private String name;
	private String description;
	private double latitude;
	private double longitude;
	// null when the POI has no direction
	private Integer angle;
	private String poiStatus;
	private String roadName;
	// null when the server gives no speed limit
	private Integer maxAllowedSpeedKmH;

	public POIDTO() {
	}

	/** reads a POI from a server reply or from an element of its "data" array */
	public POIDTO(JSONObject jsonObj) {
		// A missing string key reads as an empty string, never as null.
		oid = jsonObj.optString("oid");
		name = jsonObj.optString("name");
		description = jsonObj.optString("description");
		// optDouble gives NaN, not 0, for a missing or non-numeric coordinate.
		latitude = jsonObj.optDouble("latitude");
		longitude = jsonObj.optDouble("longitude");
		// has() tells a missing angle apart from 0. A key holding JSON null still counts as
		// present, and optInt then gives 0.
		angle = jsonObj.has("angle") ? jsonObj.optInt("angle") : null;
		poiStatus = jsonObj.optString("poiStatus");
		roadName = jsonObj.optString("roadName");
		// The same rule as for angle applies here: only a missing key leaves the limit null.
		maxAllowedSpeedKmH = jsonObj.has("maxAllowedSpeedKmH") ? jsonObj.optInt("maxAllowedSpeedKmH") : null;
	}

	public String getOid() {
		return oid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Integer getAngle() {
		return angle;
	}

	public void setAngle(Integer angle) {
		this.angle = angle;
	}

	public String getPoiStatus() {
		return poiStatus;
	}

	public void setPoiStatus(String poiStatus) {
		this.poiStatus = poiStatus;
	}

	public String getRoadName() {
		return roadName;
	}

	public void setRoadName(String roadName) {
		this.roadName = roadName;
	}

	public Integer getMaxAllowedSpeedKmH() {
		return maxAllowedSpeedKmH;
	}
}
