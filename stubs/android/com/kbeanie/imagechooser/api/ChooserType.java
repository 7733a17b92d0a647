package com.kbeanie.imagechooser.api;

/**
 * Stand-in for the kbeanie image chooser library (no registry serves it): the two request types
 * the app uses, which are also the request codes of the chooser's activities.
 */
public class ChooserType {
	public static final int REQUEST_PICK_PICTURE = 291;
	public static final int REQUEST_CAPTURE_PICTURE = 294;
}
