/*
 * fastblur copies the bitmap into an int array and runs boxBlur over rows, then columns, three
 * times, alternating between two arrays so each pass reads the previous pass's output, before
 * writing the pixels back.
 */
package com.solreto.util;

import android.graphics.Bitmap;

public class BitmapHelper {

	private static final int PASSES = 3;

	/**
	 * A blurred ARGB_8888 copy of the bitmap: three separable box blur passes of the given radius,
	 * close to a gaussian. A radius below 1 gives a plain copy.
	 */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		// A mutable copy, since setPixels needs one; the caller's bitmap is left untouched.
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < PASSES; pass++) {
			// rows into temp, then columns back into pixels
			boxBlur(pixels, temp, h, w, w, 1, radius);
			boxBlur(temp, pixels, w, h, 1, w, radius);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs each of the lines of src into dst. Pixel i of line j is at j * lineStep + i *
	 * pixelStep; the edge pixels are repeated beyond the ends.
	 */
	private static void boxBlur(int[] src, int[] dst, int lines, int length, int lineStep,
			int pixelStep, int radius) {
		int div = radius * 2 + 1;
		int last = length - 1;
		for (int j = 0; j < lines; j++) {
			int base = j * lineStep;
			int sa = 0;
			int sr = 0;
			int sg = 0;
			int sb = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = src[base + Math.max(0, Math.min(last, i)) * pixelStep];
				// The unsigned shift keeps alpha positive without a mask; the other channels are
				// masked to 8 bits.
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			// Sliding sum: write the average, then drop the pixel leaving the window and add the
			// one entering. With radius 1 on reds 0, 30, 60 the sums 30, 90, 150 give 10, 30, 50;
			// division truncates.
			for (int i = 0; i < length; i++) {
				dst[base + i * pixelStep] = ((sa / div) << 24) | ((sr / div) << 16)
						| ((sg / div) << 8) | (sb / div);
				int out = src[base + Math.max(0, i - radius) * pixelStep];
				int in = src[base + Math.min(last, i + radius + 1) * pixelStep];
				sa += (in >>> 24) - (out >>> 24);
				sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				sb += (in & 0xff) - (out & 0xff);
			}
		}
	}
}
