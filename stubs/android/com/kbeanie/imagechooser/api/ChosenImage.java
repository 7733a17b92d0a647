package com.kbeanie.imagechooser.api;

/**
 * Stand-in for the kbeanie image chooser library (no registry serves it): the chosen image's copy
 * in the chooser's folder.
 */
public class ChosenImage {
	private final String filePathOriginal;

	public ChosenImage(String filePathOriginal) {
		this.filePathOriginal = filePathOriginal;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}
}
