package de.synevia.twion_m24.helpers;

/**
 * Marker interface for objects which are converted to or from JSON
 */
public interface JSONParseObject {}
