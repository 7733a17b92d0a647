package com.kbeanie.imagechooser.api;

/**
 * Stand-in for the kbeanie image chooser library (no registry serves it): told of the chosen
 * image, or why there is none.
 */
public interface ImageChooserListener {
	public void onImageChosen(ChosenImage image);

	public void onError(String reason);
}
