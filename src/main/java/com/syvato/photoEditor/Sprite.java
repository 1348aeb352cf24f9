/*
 * A draggable overlay image (an ImageView) that sits in a RelativeLayout above the edited photo
 * and can be exported into that photo. Static fields shared by every sprite map view coordinates
 * to photo pixels (coefficientX/Y) and scale sprite sizes to the view (scaleCoefficient), so
 * setImageViewSize and setCoefficient should run before sprites are built, measured or exported.
 * The touch listener brings a sprite to the front, reports it to the selection listener and drags
 * it. onMeasure sizes the view from its base size times its scale, and recentres it after
 * setScale. overlayBitmapAndSprite draws the standard bitmap of each sprite onto a copy of the
 * photo, using the same scale, rotation and position.
 */
package com.syvato.photoEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

@SuppressLint("ViewConstructor")
public class Sprite extends ImageView {

  /**
   * Multiplier from view coordinates to photo pixels, shared by all sprites; used by getRealX/Y
   * and by the export.
   */
  private static float coefficientX = 1;
  private static float coefficientY = 1;
  /**
   * Used only to centre a new sprite in the image view.
   */
  private static float imageViewWidth = 1;
  private static float imageViewHeight = 1;
  /**
   * Set to the view width divided by 1000; for example, width 1080 gives 1.08, so a sprite at
   * scale 1 is shown 8% larger than its base size.
   */
  private static float scaleCoefficient = 1;
  /**
   * Frame duration in milliseconds for each of the two animation frames.
   */
  protected static final int TIME_FLASHING = 500;
  private float mRotation = 0;
  private int mResId;
  /**
   * Base size from the constructor; the measured size is this times mScale times scaleCoefficient.
   */
  private float mSizeX, mSizeY;
  private float mScale = 1;
  /**
   * The effective scale that mPrevPosition was last centred for; onMeasure compares it to the
   * current one.
   */
  private float mPrevScale = 1;
  /**
   * Set by setScale and cleared by onMeasure, so that recentring happens once per change.
   */
  private boolean mScaleChange = false;
  private PointF mPrevPosition;

  private SpriteType mSpriteType;
  private final OnSpriteSelectListener mOnSpriteSelectListener;

  public class OnTouchMoving implements OnTouchListener {

    /**
     * needClick survives only short, small gestures; downPT holds the last raw pointer position
     * and startPT holds the view position being dragged.
     */
    boolean needClick;
    final PointF downPT = new PointF();
    PointF startPT = new PointF();
    int countOfMove = 0;
    final RelativeLayout layout;

    public OnTouchMoving(RelativeLayout parentLayout) {
      layout = parentLayout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // set on top
          layout.removeView(v);
          layout.addView(v);

          // notify listener of selection
          mOnSpriteSelectListener.OnSpriteSelect((Sprite) v);

          // initialize moving attr
          downPT.x = event.getRawX();
          downPT.y = event.getRawY();
          startPT = new PointF(v.getX(), v.getY());
          needClick = true;
          countOfMove = 0;
          break;
        case MotionEvent.ACTION_MOVE:
          layout.requestLayout();
          // Raw screen coordinates are used, so moving the view itself does not change the
          // measured delta.
          PointF mv = new PointF(event.getRawX() - downPT.x, event.getRawY() - downPT.y);
          startPT = new PointF(startPT.x + mv.x, startPT.y + mv.y);
          downPT.x = event.getRawX();
          downPT.y = event.getRawY();
          setPosition(startPT);
          countOfMove += 1;
          // Deltas are compared signed: a step larger than 5 px right or down, or more than 5 move
          // events, turns the gesture into a drag.
          if (mv.x > 5 || mv.y > 5 || countOfMove > 5) {
            needClick = false;
          }
          break;
        case MotionEvent.ACTION_UP:
          if (needClick) {
            v.performClick();
          }
          break;
        default:
          break;
      }

      // Returning true consumes the gesture, so the MOVE and UP events keep arriving here.
      return true;
    }
  }

  /**
   * Sets up an animated sprite whose two frames alternate and loop. The frames come from the
   * standard and flashing resource ids, and the sprite adds itself to parentLayout.
   */
  public Sprite(Context context, RelativeLayout parentLayout,
      OnSpriteSelectListener onSpriteSelectListener, int standard, int flashing,
      float resolutionX, float resolutionY, SpriteType type) {
    super(context);
    this.setOnTouchListener(new OnTouchMoving(parentLayout));
    mOnSpriteSelectListener = onSpriteSelectListener;
    mSpriteType = type;
    mSizeX = resolutionX;
    mSizeY = resolutionY;
    mResId = standard;
    // Centres the unscaled base size in the image view; for example, a width of 1000 and mSizeX
    // 200 give x = 400.
    mPrevPosition =
        new PointF(imageViewWidth / 2 - mSizeX / 2, imageViewHeight / 2 - mSizeY / 2);

    BitmapFactory.Options opts = new BitmapFactory.Options();
    // Turning off inScaled keeps the resource's own pixel size, so the export draws it at the size
    // that mSizeX/mSizeY describe.
    opts.inScaled = false;
    mStandardBitmap =
        BitmapFactory.decodeResource(getResources(),
            standard, opts);
    Bitmap flashingBitmap =
        BitmapFactory.decodeResource(getResources(),
            flashing, opts);

    mFlashing = new AnimationDrawable();
    mFlashing.addFrame(new BitmapDrawable(getResources(), mStandardBitmap), TIME_FLASHING);
    mFlashing.addFrame(new BitmapDrawable(getResources(), flashingBitmap), TIME_FLASHING);
    mFlashing.setOneShot(false);
    this.setImageDrawable(mFlashing);

    this.setId(this.hashCode());
    parentLayout.addView(this);
  }

  /**
   * Sprite built from a ready bitmap. It sets no base size, type or animation, so those fields
   * keep their default values.
   */
  public Sprite(Context context, RelativeLayout parentLayout,
      OnSpriteSelectListener onSpriteSelectListener, Bitmap bitmap) {
    super(context);
    this.setOnTouchListener(new OnTouchMoving(parentLayout));
    mOnSpriteSelectListener = onSpriteSelectListener;
    this.setImageBitmap(bitmap);
    this.setId(this.hashCode());
    parentLayout.addView(this);
  }

  /**
   * Returns a new bitmap of the same size and config as the given one, with each sprite drawn on
   * it in list order, so later sprites end up on top. maxX and maxY are read only by the logging.
   */
  public static Bitmap overlayBitmapAndSprite(float maxX, float maxY, Bitmap bitmap,
      List<Sprite> listOfSprite) {
    Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    Canvas canvas = new Canvas(bmOverlay);
    canvas.drawBitmap(bitmap, new Matrix(), null);
    Paint paint = new Paint();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setFlags(paint.getFlags() | Paint.DITHER_FLAG);
    paint.setFlags(paint.getFlags() | Paint.FILTER_BITMAP_FLAG);
    Matrix eye = new Matrix();
    for (Sprite sp: listOfSprite) {
      Bitmap forOverlay = sp.getBitmap();
      eye.reset();
      eye.setScale(sp.getScaleWithCoefficient() * coefficientX,
          sp.getScaleWithCoefficient() * coefficientY);
      // preRotate applies the rotation first, around the sprite's base centre, and then the scale.
      // For example, coefficient 2 and effective scale 1.08 draw the sprite at 2.16 times its
      // size.
      eye.preRotate(sp.getRotation(), sp.mSizeX / 2, sp.mSizeY / 2);
      // The view position is moved into photo pixels; for example, x = 400 with coefficient 2
      // lands at 800.
      eye.postTranslate(sp.getX() * coefficientX, sp.getY() * coefficientY);
      Log.d("parent", maxX + " " + maxY);
      Log.d("left top", sp.getLeft() + " " + sp.getTop());
      Log.d("translationX translationY", sp.getTranslationX() + " " + sp.getTranslationY());
      Log.d("X Y", sp.getX() + " " + sp.getY());
      Log.d("RealX RealY", sp.getRealX() + " " + sp.getRealY());
      Log.d(sp.getRealX() + coefficientX * maxX / 2 - sp.getWidth() * 0 * coefficientX / 2 + " ",
          sp.getRealY() + coefficientY * maxY / 2 - sp.getHeight() * 0 * coefficientY / 2 + " ");
      Log.d("translate", (sp.getScaleWithCoefficient() - 1) * sp.getWidth() / 2 + " ");
      canvas.drawBitmap(forOverlay, eye, paint);
      Log.d("info",
          String.valueOf(sp.getScaleWithCoefficient() + " " + sp.getWidth() / 2f));
    }
    return bmOverlay;
  }

  @SuppressLint("DrawAllocation")
  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // The measure specs are ignored; for example, mSizeX 200 at effective scale 1.08 measures 216
    // px wide.
    setMeasuredDimension((int) (mSizeX * getScaleWithCoefficient()),
        (int) (mSizeY * getScaleWithCoefficient()));
    if (mScaleChange) {
      mScaleChange = false;
      // Moves the sprite by half the change in size so that its centre stays put; for example,
      // going from 1.0 to 1.5 with mSizeX 200 shifts x by (1.0 - 1.5) × 200 / 2 = -50.
      mPrevPosition =
          new PointF(mPrevPosition.x + (mPrevScale - getScaleWithCoefficient()) * mSizeX / 2,
              mPrevPosition.y + (mPrevScale - getScaleWithCoefficient()) * mSizeY / 2);
      setPosition(mPrevPosition);
      mPrevScale = getScaleWithCoefficient();
    }
  }

  protected Bitmap mStandardBitmap;
  protected AnimationDrawable mFlashing;

  public static void setCoefficient(float x, float y) {
    coefficientX = x;
    coefficientY = y;
  }

  public static void setImageViewSize(int width, int height) {
    imageViewWidth = width;
    imageViewHeight = height;
    // scaleCoefficient is derived from the width alone and is used for both axes.
    scaleCoefficient = width / 1000f;
    Log.d("scaleCoefficient", String.valueOf(scaleCoefficient));
  }

  public void startAnimation() {
    mFlashing.start();
  }

  /**
   * Swaps the frames for new resources but does not start the new drawable. The frames come from
   * getDrawable, which may scale them by density, while mStandardBitmap is still decoded unscaled
   * for the export.
   */
  public void changeAnimation(int standard, int flashing) {
    mResId = standard;
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inScaled = false;
    mStandardBitmap =
        BitmapFactory.decodeResource(getResources(),
            standard, opts);

    mFlashing = new AnimationDrawable();
    mFlashing.addFrame(getResources().getDrawable(standard), TIME_FLASHING);
    mFlashing.addFrame(getResources().getDrawable(flashing), TIME_FLASHING);
    mFlashing.setOneShot(false);
    setImageDrawable(mFlashing);
  }

  public void stopAnimation() {
    mFlashing.stop();
    // Shows frame 0, the standard image, after stopping.
    mFlashing.selectDrawable(0);
  }

  public SpriteType getTypeOfSprite() {
    return mSpriteType;
  }

  public int getResId() {
    return mResId;
  }

  private float getRealX() {
    return this.getX() * coefficientX;
  }

  private float getRealY() {
    return this.getY() * coefficientY;
  }

  public Bitmap getBitmap() {
    return mStandardBitmap;
  }

  /**
   * requestLayout leads to onMeasure, which uses mScaleChange to recentre the sprite.
   */
  public void setScale(float s) {
    mScale = s;
    mScaleChange = true;
    requestLayout();
  }

  /**
   * w is taken before scaleCoefficient is applied: mSizeX 200 and w 300 give mScale 1.5, shown 324
   * px wide at coefficient 1.08. mPrevScale is updated and no change is flagged, so the position
   * is not recentred.
   */
  public void setWidth(int w) {
    mScale = w / mSizeX;
    mPrevScale = mScale * scaleCoefficient;
  }

  public float getScale() {
    return mScale;
  }

  private float getScaleWithCoefficient() {
    return mScale * scaleCoefficient;
  }

  /**
   * The angle is also stored, because getRotation returns the stored value and the export reads
   * it.
   */
  @Override
  public void setRotation(float r) {
    super.setRotation(r);
    mRotation = r;
    invalidate();
  }

  @Override
  public float getRotation() {
    return mRotation;
  }

  /**
   * View coordinates; they are stored as the base for later recentring.
   */
  public void setPosition(PointF pt) {
    Log.d("position in Sprite", pt.x + " " + pt.y);
    this.setX(pt.x);
    this.setY(pt.y);
    mPrevPosition = new PointF(pt.x, pt.y);
  }

  /**
   * The inverse of getRealX/Y: photo pixels are divided by the coefficient, so 800 at coefficient
   * 2 places the view at 400.
   */
  public void setRealPosition(PointF pt) {
    Log.d("Real position in Sprite " + coefficientX, pt.x + " " + pt.y);
    Log.d("scaleChange", String.valueOf(mScaleChange));
    this.setX(pt.x / coefficientX);
    this.setY(pt.y / coefficientY);
    mPrevPosition = new PointF(pt.x / coefficientX, pt.y / coefficientY);
    Log.d("scaleChange", String.valueOf(mScaleChange));
  }
}
