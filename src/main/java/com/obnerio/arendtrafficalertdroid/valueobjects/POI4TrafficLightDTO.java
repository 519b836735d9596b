package com.obnerio.arendtrafficalertdroid.valueobjects;

import org.json.JSONObject;

/**
 * A traffic light as the server sends it.
 */
public class POI4TrafficLightDTO extends POIDTO {

	private static final long serialVersionUID = 1L;

	public POI4TrafficLightDTO() {
	}

	/**
	 * Every field comes from POIDTO, because a traffic light adds none of its own.
	 */
	public POI4TrafficLightDTO(JSONObject jsonObj) {
		super(jsonObj);
	}
}
