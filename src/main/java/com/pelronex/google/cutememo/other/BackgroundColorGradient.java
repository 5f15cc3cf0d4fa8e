/*
 * Draws a horizontal seven-color gradient whose first and last colors match; the very large corner
 * radius fully rounds both ends.
 */
package com.pelronex.google.cutememo.other;

import android.graphics.drawable.GradientDrawable;

public class BackgroundColorGradient extends GradientDrawable
	{
		public BackgroundColorGradient()
		{
			super(
				Orientation.LEFT_RIGHT,
				new int[]
					{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000});
			setCornerRadius(10000);
		}
	}
