/*
 * Holds the texts for the device screen, filled by Gson from a JSON asset whose keys match these
 * field names.
 */
package de.synevia.twion_m24.service;

public class MyDeviceBean {
    public String title;
    public String description;
    public String help_title;
    public String help_description;
    public String help_image;
    public String label;
    public String hint;
}
