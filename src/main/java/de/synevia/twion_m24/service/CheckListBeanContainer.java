/*
 * Holds the check lists read by Gson from JSON. Each list holds sections, and each section holds
 * value rows that carry a text and an infoIntent string. Any field missing from the JSON stays
 * null, so callers must handle null arrays and strings.
 */
package de.synevia.twion_m24.service;

import de.synevia.twion_m24.helpers.JSONParseObject;

/**
 * The check lists, filled by Gson from the checkListsFileName asset.
 */
public class CheckListBeanContainer implements JSONParseObject {

	/**
	 * Top-level JSON key "lists"; Gson matches keys to the field names.
	 */
	private ListBean[] lists;

	public ListBean[] getLists() {
		return lists;
	}

	/**
	 * One check list with its title, description and ordered sections.
	 */
	public static class ListBean implements JSONParseObject {

		/**
		 * The check state is stored under "list_" + id.
		 */
		private String id;
		private String title;
		private String description;
		private SectionBean[] sections;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public SectionBean[] getSections() {
			return sections;
		}
	}

	/**
	 * A titled group of the check items within a list.
	 */
	public static class SectionBean implements JSONParseObject {

		private String sectionTitle;
		private ValueBean[] sectionValues;

		public String getSectionTitle() {
			return sectionTitle;
		}

		public ValueBean[] getSectionValues() {
			return sectionValues;
		}
	}

	/**
	 * A single check item: the text shown and an infoIntent string that travels with it.
	 */
	public static class ValueBean implements JSONParseObject {

		private String value;
		private String infoIntent;

		public String getValue() {
			return value;
		}

		public String getInfoIntent() {
			return infoIntent;
		}
	}
}
