package com.peldeto.psaexpenseoffline;

import android.content.Intent;
import android.graphics.drawable.Drawable;

// Crop option class for cropping the image.
public class CropOption {
	/**
	 * Each option pairs a display title and icon with the intent it launches.
	 */
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
