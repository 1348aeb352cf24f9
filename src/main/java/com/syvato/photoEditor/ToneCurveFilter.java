/*
 * Builds a GPUImage tone curve filter for one of the editor's named looks. getToneCurveFilter
 * creates a new filter on every call and gives it control points for the composite curve and,
 * depending on the look, for some of the red, green and blue curves. points turns a flat list of
 * floats into the PointF arrays those setters take. No state is kept between calls, so each
 * returned filter can be changed or released on its own.
 */
package com.syvato.photoEditor;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * The tone curves of the editor's looks. Control points are (input, output) pairs in 0..1; a
 * channel left unset keeps the straight line.
 */
public class ToneCurveFilter {

    public enum TypeOfCurves {
        /**
         * Each value has its own case below; a value added here without a case yields a filter
         * whose curves are all straight.
         */
        NOIR_ET_BLANC, LA_CAPITALE, SUNRISE, AMOR, FONCE, THE_BIG_A, FRESCO, BONJOIR, NIEVE, LUNE
    }

    public static GPUImageToneCurveFilter getToneCurveFilter(TypeOfCurves type) {
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
        switch (type) {
            // The curve is symmetric about the middle: 0.25 drops to 0.14 and 0.75 rises to 0.87,
            // each moved by 0.11 or 0.12, while 0.5 and both ends stay fixed.
            case NOIR_ET_BLANC:
                // Strong S curve: deep blacks and bright whites before the grayscale pass.
                filter.setRgbCompositeControlPoints(points(0f, 0f, 0.25f, 0.14f, 0.5f, 0.5f, 0.75f, 0.87f, 1f, 1f));
                break;
            case LA_CAPITALE:
                // Cool city light: slightly lifted blacks, blue shadows, softened highlights.
                filter.setRgbCompositeControlPoints(points(0f, 0.05f, 0.3f, 0.27f, 0.7f, 0.74f, 1f, 0.96f));
                // Green has no curve of its own in this look, so only the composite curve changes
                // it.
                filter.setRedControlPoints(points(0f, 0f, 0.5f, 0.46f, 1f, 0.97f));
                filter.setBlueControlPoints(points(0f, 0.1f, 0.5f, 0.56f, 1f, 0.96f));
                break;
            case SUNRISE:
                // Warm morning: reds and greens raised in the mids, blues held back.
                filter.setRgbCompositeControlPoints(points(0f, 0.03f, 0.5f, 0.54f, 1f, 1f));
                // All four curves are set here, and red's middle point, 0.5 to 0.6, is the largest
                // shift in the look.
                filter.setRedControlPoints(points(0f, 0.06f, 0.5f, 0.6f, 1f, 1f));
                filter.setGreenControlPoints(points(0f, 0f, 0.5f, 0.52f, 1f, 0.97f));
                filter.setBlueControlPoints(points(0f, 0f, 0.5f, 0.42f, 1f, 0.84f));
                break;
            case AMOR:
                // Soft and rosy: lifted blacks, a magenta touch from red and blue over green.
                filter.setRgbCompositeControlPoints(points(0f, 0.08f, 0.5f, 0.56f, 1f, 1f));
                filter.setRedControlPoints(points(0f, 0.05f, 0.5f, 0.58f, 1f, 1f));
                filter.setGreenControlPoints(points(0f, 0f, 0.5f, 0.47f, 1f, 0.95f));
                filter.setBlueControlPoints(points(0f, 0.06f, 0.5f, 0.53f, 1f, 0.98f));
                break;
            case FONCE:
                // Dark: everything pressed down, highlights dimmed.
                filter.setRgbCompositeControlPoints(points(0f, 0f, 0.3f, 0.17f, 0.6f, 0.44f, 1f, 0.88f));
                // Blue alone gets a channel curve, lifting black to 0.03 and lowering white to
                // 0.95, while the composite curve darkens all channels.
                filter.setBlueControlPoints(points(0f, 0.03f, 0.5f, 0.5f, 1f, 0.95f));
                break;
            case THE_BIG_A:
                // Bold: high contrast with warm reds and slightly cooled blues.
                filter.setRgbCompositeControlPoints(points(0f, 0f, 0.25f, 0.17f, 0.75f, 0.86f, 1f, 1f));
                filter.setRedControlPoints(points(0f, 0f, 0.5f, 0.54f, 1f, 1f));
                filter.setBlueControlPoints(points(0f, 0.02f, 0.5f, 0.46f, 1f, 0.97f));
                break;
            case FRESCO:
                // Faded wall paint: matte blacks, muted whites, a green cast.
                filter.setRgbCompositeControlPoints(points(0f, 0.13f, 0.5f, 0.52f, 1f, 0.9f));
                filter.setGreenControlPoints(points(0f, 0.03f, 0.5f, 0.53f, 1f, 1f));
                filter.setBlueControlPoints(points(0f, 0f, 0.5f, 0.48f, 1f, 0.95f));
                break;
            case BONJOIR:
                // Evening warmth: amber mids, blues lifted in the shadows only.
                filter.setRgbCompositeControlPoints(points(0f, 0.06f, 0.5f, 0.5f, 1f, 0.94f));
                // Red's middle point sits at x 0.45 rather than 0.5, so its lift of 0.07 lies a
                // little below the midtones.
                filter.setRedControlPoints(points(0f, 0.04f, 0.45f, 0.52f, 1f, 1f));
                filter.setGreenControlPoints(points(0f, 0.02f, 0.5f, 0.51f, 1f, 0.96f));
                filter.setBlueControlPoints(points(0f, 0.08f, 0.5f, 0.44f, 1f, 0.87f));
                break;
            case NIEVE:
                // Snow: bright, airy mids with a cold blue tint.
                filter.setRgbCompositeControlPoints(points(0f, 0.05f, 0.4f, 0.5f, 1f, 1f));
                filter.setRedControlPoints(points(0f, 0f, 0.5f, 0.48f, 1f, 0.96f));
                filter.setBlueControlPoints(points(0f, 0.04f, 0.5f, 0.57f, 1f, 1f));
                break;
            case LUNE:
                // Moonlight: dim and flat, pale blue, reds sunk.
                filter.setRgbCompositeControlPoints(points(0f, 0.04f, 0.5f, 0.45f, 1f, 0.9f));
                filter.setRedControlPoints(points(0f, 0f, 0.5f, 0.43f, 1f, 0.9f));
                filter.setGreenControlPoints(points(0f, 0.02f, 0.5f, 0.48f, 1f, 0.95f));
                filter.setBlueControlPoints(points(0f, 0.1f, 0.5f, 0.56f, 1f, 1f));
                break;
            default:
                break;
        }
        return filter;
    }

    /**
     * Points from x, y pairs: points(0, 0, 1, 1) is the straight line.
     */
    private static PointF[] points(float... xy) {
        PointF[] result = new PointF[xy.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        }
        return result;
    }
}
