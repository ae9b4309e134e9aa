package de.synevia.twion_m24.service;

import de.synevia.twion_m24.helpers.JSONParseObject;

/**
 * The error categories, filled by Gson from the errorCatFileName asset.
 */
public class ErrorCategoryBeanContainer implements JSONParseObject {

	private CategoryBean[] cats;

	public CategoryBean[] getCats() {
		return cats;
	}

	public static class CategoryBean implements JSONParseObject {

		/**
		 * The prefix of the ids of this category's error codes.
		 */
		private String id;
		private String title;
		/**
		 * Image URI for Picasso, e.g. file:///android_asset/errors/cat1.png.
		 */
		private String path;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getPath() {
			return path;
		}
	}
}
