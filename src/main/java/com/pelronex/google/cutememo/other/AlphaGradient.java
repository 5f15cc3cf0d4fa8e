/*
 * Paints a horizontal gradient from the given colour at full alpha to the same colour at zero
 * alpha.
 */
package com.pelronex.google.cutememo.other;

import android.graphics.drawable.GradientDrawable;

public class AlphaGradient extends GradientDrawable
	{
		public AlphaGradient(int color)
		{
			// The alpha slider starts at 255, so the track runs from the colour fully opaque on the
			// left to the same colour fully transparent on the right.
			super(Orientation.LEFT_RIGHT, new int[]{0xFF000000 | color, 0x00FFFFFF & color});
			// A radius far larger than any bar height rounds both ends into semicircles.
			setCornerRadius(10000);
		}
	}
