/*
 * Static helpers that each build a GPUImage filter and install it on the given GPUImageView
 * through setFilter, replacing whatever filter it had before. Most presets start with a tone curve
 * from ToneCurveFilter and then add blend filters whose second input is a bitmap decoded from a
 * drawable resource. GPUImageFilterGroup runs its list in insertion order, each filter's output
 * feeding the next, so the order of the add calls decides the result. Presets that blend bitmaps
 * need a Context to decode them and decode fresh bitmaps on every call; normal, laCapitale and
 * lune only set a filter and take no Context.
 */
package com.syvato.photoEditor;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.syvato.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class ImageFilter {

  /**
   * Resets the view to a base GPUImageFilter, which passes the image through unchanged.
   */
  public static void normal(GPUImageView gpuImage) {
    gpuImage.setFilter(new GPUImageFilter());
  }


  /**
   * Chain: tone curve, overlay blend, multiply blend, then grayscale.
   */
  public static void noirEtBlanc(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.NOIR_ET_BLANC);
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_noise08));
    listOfFilters.add(temp);
    temp = new GPUImageMultiplyBlendFilter();
    ((GPUImageMultiplyBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_08));
    listOfFilters.add(temp);
    // Grayscale is added last, so the final image has no colour whatever the curve and the two
    // blends added.
    temp = new GPUImageGrayscaleFilter();
    listOfFilters.add(temp);
    // The group keeps the list order, so reordering these adds changes the output.
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
  
  /**
   * A single tone curve with no blend, so it is set directly without a group.
   */
  public static void laCapitale(GPUImageView gpuImage) {
    gpuImage.setFilter(ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.LA_CAPITALE));
  }
  
  /**
   * Tone curve followed by two overlay blends.
   */
  public static void sunrise(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.SUNRISE);
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_noise05));
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_g));
    listOfFilters.add(temp);
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
  
  /**
   * Tone curve followed by one overlay blend; fonce, theBigA and bonjoir use the same two-step
   * shape with other curves or bitmaps.
   */
  public static void amor(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.AMOR);
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_g));
    listOfFilters.add(temp);
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
  
  public static void fonce(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.FONCE);
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_w));
    listOfFilters.add(temp);
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
  
  public static void theBigA(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.THE_BIG_A);
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_g));
    listOfFilters.add(temp);
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
  
  /**
   * The longest chain: a tone curve, two lighten blends, then two overlay blends, five filters in
   * all.
   */
  public static void fresco(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.FRESCO);
    listOfFilters.add(temp);
    // Each decodeResource call here creates its own bitmap, even where the resource repeats.
    temp = new GPUImageLightenBlendFilter();
    ((GPUImageLightenBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_noise04_0));
    listOfFilters.add(temp);
    temp = new GPUImageLightenBlendFilter();
    ((GPUImageLightenBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_noise04_0));
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_noise04_1));
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_g));
    listOfFilters.add(temp);
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
  
  public static void bonjoir(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.BONJOIR);
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_g));
    listOfFilters.add(temp);
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
  
  /**
   * Tone curve, then two overlay blends with different bitmaps.
   */
  public static void nieve(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.NIEVE);
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_noise09));
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_g));
    listOfFilters.add(temp);
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
  
  /**
   * A single tone curve with no blend, like laCapitale.
   */
  public static void lune(GPUImageView gpuImage) {
    gpuImage.setFilter(ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.LUNE));
  }
  
  /**
   * Uses no tone curve; the chain starts with a screen blend and then adds two overlay blends.
   */
  public static void rouge(Context context, GPUImageView gpuImage) {
    List<GPUImageFilter> listOfFilters = new ArrayList<>();
    GPUImageFilter temp = new GPUImageScreenBlendFilter();
    ((GPUImageScreenBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_bottom_layer_10));
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_noise10));
    listOfFilters.add(temp);
    temp = new GPUImageOverlayBlendFilter();
    ((GPUImageOverlayBlendFilter) temp).setBitmap(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.f_spot_g));
    listOfFilters.add(temp);
    GPUImageFilterGroup group = new GPUImageFilterGroup(listOfFilters);
    gpuImage.setFilter(group);
  }
}
