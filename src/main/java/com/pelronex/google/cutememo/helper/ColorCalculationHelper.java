/*
 * Converts between packed colors and slider positions in both directions. calculateColor and
 * calculateFontColor blend two neighbouring entries of one hue table to turn a position into a
 * color, and the progress methods read a color back into a position. For fonts, positions 0 to 255
 * are grays and the hues start 255 higher, which is why calculateFontColorProgress adds 255 to the
 * background result.
 */
package com.pelronex.google.cutememo.helper;

import android.graphics.Color;
import android.util.Log;

/*
 * This helper class is do the color calculation
 */
public class ColorCalculationHelper {
    /**
     * Seven hues with the last repeating the first, so blending along the six steps from index 0
     * to 6 wraps back to the starting color.
     */
    private static final int[] COLORS = {
            0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000
    };

    /*
     * Core function
     */
    public static int calculateColor(int value) {
        // Each 256 of value is one step between neighbours: value 300 gives mod 1 and div 44/256,
        // about 0.17, so the color lies 17 percent of the way from COLORS[1] to COLORS[2]. Values
        // 0 to 1535 keep mod within 0 to 5.
        int mod = value / 256;
        float div = (value % 256) / 256f;
        int color1 = COLORS[mod];
        int color2 = COLORS[mod + 1>COLORS.length?mod + 1-COLORS.length:mod + 1];
        int red = average(Color.red(color1), Color.red(color2), div);
        int green = average(Color.green(color1), Color.green(color2), div);
        int blue = average(Color.blue(color1), Color.blue(color2), div);
        return Color.rgb(red, green, blue);
    }

    /*
     * if value is less than 256, calculate a shade of gray from Black to White
     * Otherwise value will be minus 255 and mapped along the color range
     */
    public static int calculateFontColor(int value) {
        int result;
        if (value < 256) {
            result = Color.rgb(value, value, value);
        } else {
            // Subtracting 255 makes 256 the start of the hues: value 300 gives 45, so mod 0 and a
            // ratio of 45/256 from COLORS[0] to COLORS[1].
            int newValue = value - 255;
            int mod = newValue / 256;
            float div = (newValue % 256) / 256f;
            int color1 = COLORS[mod];

            int color2 = COLORS[mod + 1>COLORS.length?0:mod + 1];
            int red = average(Color.red(color1), Color.red(color2), div);
            int green = average(Color.green(color1), Color.green(color2), div);
            int blue = average(Color.blue(color1), Color.blue(color2), div);

            result = Color.rgb(red, green, blue);
        }
        return result;
    }

    public static int calculateFontColorProgress(int value) {
        int red = Color.red(value);
        int green = Color.green(value);
        int blue = Color.blue(value);
        int progress;
        // Check if it is shade of gray
        if (Math.abs(red-green) < 10 && Math.abs(red-blue) < 10) {
            // A gray's position is its red level, the same 0 to 255 range that calculateFontColor
            // reads as gray.
            progress = red;
        } else {
            progress = calculateBackgroundColorProgress(value) + 255;
        }
        Log.i("CUTE_MEMO", "Font Color progress = " + progress);
        return progress;
    }



    /*
     * It will be calculate from 0 to 1535 in the total of 6 colors
     */
    public static int calculateBackgroundColorProgress(int value) {
        // The largest channel and the larger of the other two choose one of six steps, and the
        // rising or falling channel gives the place inside it. For rgb(255, 128, 0), cnt is 0 and
        // div is 128, so the result is 128, which calculateColor maps to rgb(255, 127, 0). A color
        // with no single largest channel, such as a gray, gives 0.
        int red = Color.red(value);
        int green = Color.green(value);
        int blue = Color.blue(value);
        int cnt = 0;
        int div = 0;
        if (blue > red && blue > green) {
            if (red > green) {
                cnt = 4;
                div = red;
            } else {
                cnt = 3;
                div = 255 - green;
            }
        } else if (green > red && green > blue) {
            if (red > blue) {
                cnt = 1;
                div = 255 - red;
            } else {
                cnt = 2;
                div = blue;
            }
        } else if (red > green && red > blue) {
            if (blue > green) {
                cnt = 5;
                div = 255 - blue;
            } else {
                cnt = 0;
                div = green;
            }
        }
        return cnt * 256 + div;
    }

    public static int calculateBackgroundColorBlackWhiteProgress(int value) {
        int red = Color.red(value);
        int green = Color.green(value);
        int blue = Color.blue(value);
        int div;
        if (blue > red && blue > green) {
            if (red > green) {
                div = red;
            } else {
                div = green;
            }
        } else if (green > red && green > blue) {
            if (red > blue) {
                div = red;
            } else {
                div = blue;
            }
        } else {
            if (blue < green) {
                div = blue;
            } else {
                div = green;
            }
        }
        // Maps div from 0 to 255 onto a scale centred on 128: div 128 gives 100, div 0 gives 0,
        // and div 255 gives 199 after integer division.
        int result = ((div - 128) * 100/128) + 100;
        if (result > 200) {
            result = 200;
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    
    /*
     * Interpolate between the two color components by the given ratio
     */
    public static int average(int src, int dest, float ratio) {
        // Linear blend, truncated toward zero: src 255, dest 0 and ratio 0.5 give 127.
        return (int) (src + (dest - src) * ratio) ;
    }

}
