/*
 * Draws a horizontal black-to-white gradient through a middle color chosen by the caller, with
 * fully rounded ends.
 */
package com.pelronex.google.cutememo.other;

import android.graphics.drawable.GradientDrawable;

public class BlackWhiteGradient extends GradientDrawable
	{
		public BlackWhiteGradient(int midColor)
		{
			super(Orientation.LEFT_RIGHT, new int[]{0xFF000000, midColor, 0xFFFFFFFF});
			setCornerRadius(10000);
		}
	}
