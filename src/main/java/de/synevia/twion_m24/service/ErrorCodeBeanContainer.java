package de.synevia.twion_m24.service;

import de.synevia.twion_m24.helpers.JSONParseObject;

/**
 * The error codes, filled by Gson from the errorCodesFileName asset.
 */
public class ErrorCodeBeanContainer implements JSONParseObject {

	private CodeBean[] codes;

	public CodeBean[] getCodes() {
		return codes;
	}

	public static class CodeBean implements JSONParseObject {

		/**
		 * "category-number", as WheelData.WheelErrors.getErrorMapping returns it.
		 */
		private String id;
		/**
		 * The acoustic signal of the error.
		 */
		private String code;
		private String message;
		private String reason;
		private String solution;
		/**
		 * A manual link, "topicId" or "topicId:page".
		 */
		private String link;
		/**
		 * Image URI for Picasso, e.g. file:///android_asset/errors/1-1.png.
		 */
		private String path;

		public String getId() {
			return id;
		}

		public String getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public String getReason() {
			return reason;
		}

		public String getSolution() {
			return solution;
		}

		public String getLink() {
			return link;
		}

		public boolean hasLink() {
			return link != null && link.length() > 0;
		}

		public String getPath() {
			return path;
		}
	}
}
