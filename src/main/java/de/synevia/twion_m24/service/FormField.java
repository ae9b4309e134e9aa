package de.synevia.twion_m24.service;

import de.synevia.twion_m24.helpers.JSONParseObject;

/**
 * One field of the personal data form. The personalDataFileName asset is a JSON array of these.
 */
public class FormField implements JSONParseObject {

	/**
	 * The value is stored under "personaldata_" + id.
	 */
	private String id;
	private String title;
	private String hint;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getHint() {
		return hint;
	}
}
