package com.obnerio.arendtrafficalertdroid.valueobjects;

import org.json.JSONObject;

/**
 * A fixed flash as the server sends it.
 */
public class POI4FixFlashDTO extends POIDTO {

	private static final long serialVersionUID = 1L;

	public POI4FixFlashDTO() {
	}

	/**
	 * Every field comes from POIDTO, because a fixed flash adds none of its own.
	 */
	public POI4FixFlashDTO(JSONObject jsonObj) {
		super(jsonObj);
	}
}
