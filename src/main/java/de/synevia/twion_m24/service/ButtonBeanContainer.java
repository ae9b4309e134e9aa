package de.synevia.twion_m24.service;

import de.synevia.twion_m24.helpers.JSONParseObject;

/**
 * The dashboard buttons, filled by Gson from the appButtonsFileName asset.
 */
public class ButtonBeanContainer implements JSONParseObject {

	private SingleButtonBean[] buttons;

	public SingleButtonBean[] getButtons() {
		return buttons;
	}

	public static class SingleButtonBean implements JSONParseObject {

		/**
		 * "0" to "4", the ids ServiceMainFragment switches on.
		 */
		private String btnID;
		private String title;
		/**
		 * A plain asset path, opened with AssetManager.open.
		 */
		private String image;

		public String getBtnID() {
			return btnID;
		}

		public String getTitle() {
			return title;
		}

		public String getImage() {
			return image;
		}
	}
}
