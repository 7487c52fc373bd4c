/*
 * Blurs a bitmap on packed ARGB ints: several integer box-blur passes, then one pass that blends
 * in the fractional part of the radius. Each pass reads rows and writes them transposed, so two
 * calls with width and height swapped blur horizontally, then vertically, and restore the original
 * layout. Two buffers take turns as source and destination, and the result ends in the source
 * buffer before it is copied into a new ARGB_8888 bitmap. Any Throwable, such as running out of
 * memory for the buffers, makes blur return null.
 */
package com.ElroRio.mediaplayer;

import android.graphics.Bitmap;

public class FastBlur {
    /**
     * Both radii are whole numbers, so the fractional part is 0. The fractional passes then only
     * copy and transpose the pixels.
     */
    private static float mRadiusX = 5;
    private static float mRadiusY = 5;
    private static int mIterations = 3; // Blur iteration count

    public static Bitmap blur(Bitmap original) {
        if (original == null) {
            return null;
        }
        Bitmap dstBmp = null;
        try {
            final int width = original.getWidth();
           final  int height = original.getHeight();

            // Each buffer holds one int per pixel; a 100x50 bitmap needs 5000 ints in each.
            final int total = width * height;

            final int[] mSourcePixels = new int[total];
            final int[] mDestPixels = new int[total];

            dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            original.getPixels(mSourcePixels, 0, width, 0, 0, width, height);

            // Blur horizontally and vertically
            for (int i = 0; i < mIterations; i++) {
                // The first call leaves the destination holding height rows of width pixels. The
                // second call treats those rows as its input and writes back into the source
                // buffer in the original layout.
                boxBlurPass(mSourcePixels, mDestPixels, width, height, mRadiusX);
                boxBlurPass(mDestPixels, mSourcePixels, height, width, mRadiusY);
            }

			// This swapped pair again ends in mSourcePixels, which is the buffer copied out.
			fractionalBlurPass(mSourcePixels, mDestPixels, width, height, mRadiusX);
			fractionalBlurPass(mDestPixels, mSourcePixels, height, width, mRadiusY);

			dstBmp.setPixels(mSourcePixels, 0, width, 0, 0, width, height);
			
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
        return dstBmp;
    }

    /**
     * Limit the value within a range
     */
    public static int clamp(int value, int min, int max) {
        return (value < min) ? min : ((value > max) ? max : value);
    }

    /**
     * Keeps a running sum per channel over a window of 2r+1 pixels. For each x it writes the
     * average, then adds the pixel at x+r+1 and drops the pixel at x-r. Offsets past either edge
     * are clamped, so the edge pixels repeat.
     */
    public static void boxBlurPass(int[] input, int[] output, int width, int height, float radius) {
        final int widthMinus1 = width - 1;
        final int r = (int) radius;
        final int tableSize = 2 * r + 1;
        final int radiusPlus1 = r + 1;

        int sumA, sumR, sumG, sumB;

        // A channel sum is at most 255*tableSize, so a lookup can replace the division. With r=5
        // the table has 2816 entries, and a sum of 1100 maps to 100.
        final int[] divide = new int[256 * tableSize];

        for (int i = 0; i < 256 * tableSize; i++) {
            divide[i] = i / tableSize;
        }

        int inIndex = 0;
        int outIndex = 0;

        for (int y = 0; y < height; y++) {
            sumA = sumR = sumG = sumB = 0;
            // Output is written transposed: each input row becomes an output column
            outIndex = y;

            for (int i = -r; i <= r; i++) {
                // Clamping repeats the first pixel for negative offsets, and the last pixel when a
                // row is narrower than the window.
                int rgb = input[inIndex + clamp(i, 0, width - 1)];
                sumA += (rgb >> 24) & 0xff;
                sumR += (rgb >> 16) & 0xff;
                sumG += (rgb >> 8) & 0xff;
                sumB += rgb & 0xff;
            }

            for (int x = 0; x < width; x++) {

                output[outIndex] = (divide[sumA] << 24) | (divide[sumR] << 16)
                        | (divide[sumG] << 8) | divide[sumB];

                int i1 = x + radiusPlus1;
                if (i1 > widthMinus1)
                    i1 = widthMinus1;
                int i2 = x - r;
                if (i2 < 0)
                    i2 = 0;

                int rgb1 = input[inIndex + i1];
                int rgb2 = input[inIndex + i2];

                sumA += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
                // The masks are applied before subtracting and the result is shifted after, so the
                // difference keeps its sign, from -255 to 255.
                sumR += (((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16);
                sumG += (((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8);
                sumB += (rgb1 & 0xff) - (rgb2 & 0xff);
                // Stepping by height moves down one output column, which is how the transpose is
                // written.
                outIndex += height;
            }
            inIndex += width;
        }
    }

    /**
     * Each interior pixel becomes (f*(prev+next)+this)/(1+2f), and the two end pixels are copied
     * unchanged. With f=0.5, prev=100, next=200 and this=150, the result is (150+150)*0.5=150.
     */
    public static void fractionalBlurPass(int[] input, int[] output, int width, int height, float radius){
        final float f = radius - (int)radius;

        final float divideF = 1.0f / (1.0f + 2*f);
        int inIndex = 0;
        int outIndex = 0;

        for (int x = 0; x < height; x++) {
            // Output is written transposed: each input row becomes an output column
            output[x] = input[inIndex];
            outIndex = x + height;
            // Output pixel y of input row x is stored at x + y*height.
            for (int y = 1; y < width - 1; y++) {
                int rgbPrev = input[inIndex + y - 1];
                int rgbThis = input[inIndex + y];
                int rgbNext = input[inIndex + y + 1];

                int a = (int) ( ((int)((((rgbPrev>>24)&0xff)+((rgbNext>>24)&0xff))*f) + ((rgbThis>>24)&0xff))*divideF );
                int r = (int) ( ((int)((((rgbPrev>>16)&0xff)+((rgbNext>>16)&0xff))*f) + ((rgbThis>>16)&0xff))*divideF );
                int g = (int) ( ((int)((((rgbPrev>>8)&0xff)+((rgbNext>>8)&0xff))*f) + ((rgbThis>>8)&0xff))*divideF );
                int b = (int) ( ((int)(((rgbPrev&0xff)+(rgbNext&0xff))*f) + (rgbThis&0xff))*divideF );

                output[outIndex] = (a<<24) | (r<<16) | (g<<8) | b;
                outIndex += height;
            }
            output[outIndex] = input[inIndex+width-1];
            inIndex += width;
        }
    }
}
