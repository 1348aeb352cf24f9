/*
 * A speech-bubble sprite whose image is composited with text entered by the user. All bubbles
 * share one static AutoResizeTextView and its FrameLayout, set by setFormatter, which must run
 * before any bubble is built because the constructor resizes that layout. The bubble id picks a
 * text area from bubblesParams. Whenever the text or the images change, the shared layout is sized
 * to that area, filled with this bubble's text and drawn onto both the standard and flashing
 * images, which become the sprite's two alternating animation frames. A click opens the text
 * dialog only once the selection level is 2 or more.
 */
package com.syvato.photoEditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvato.R;
import com.syvato.views.AutoResizeTextView;

@SuppressLint("ViewConstructor")
public class Bubble extends Sprite {
	/**
	 * Index into bubblesParams, so it must stay within 0 to 11.
	 */
	public int mBubbleId;
	private String mText;
	private int mStandardResId;
	private int mFlashingResId;
	/**
	 * Static and shared by every bubble; whichever bubble draws last leaves its text and size in
	 * it.
	 */
	private static AutoResizeTextView textFormatter;
	private static FrameLayout formatterLayout;
	/**
	 * Set from outside through setSelection; the click handler opens the dialog only at 2 or
	 * above, so lower values ignore taps.
	 */
	private int mIsSelect = 0;

	public Bubble(final Activity activity, RelativeLayout parentLayout,
			OnSpriteSelectListener listener, int standardResId,
			int flashingResId, float resolutionX, float resolutionY,
			SpriteType type, int bubbleId) {
		super(activity, parentLayout, listener, standardResId, flashingResId,
				resolutionX, resolutionY, type);
		mStandardResId = standardResId;
		mFlashingResId = flashingResId;
		mBubbleId = bubbleId;
		setClickable(true);
		setEnabled(true);
		setFocusable(true);
		setFocusableInTouchMode(true);

		this.updateBubbleParams(true);

		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsSelect >= 2) {
					Log.d("Bubble", "Click");
					setTextFromDialog(activity);
				}
			}
		});
	}

	/**
	 * Indexed by bubble id, so ids must be 0 to 11. x and y place the text area inside the bubble
	 * image; width and height size it.
	 */
	private static BubbleParams bubblesParams[] = new BubbleParams[] {
			new BubbleParams(70, 45, 380, 285),
			new BubbleParams(63, 35, 380, 300),
			new BubbleParams(60, 170, 390, 300),
			new BubbleParams(60, 170, 390, 300),
			new BubbleParams(80, 120, 365, 200),
			new BubbleParams(90, 110, 335, 225),
			new BubbleParams(80, 185, 365, 220),
			new BubbleParams(80, 190, 360, 220),
			new BubbleParams(90, 80, 340, 240),
			new BubbleParams(90, 70, 340, 235),
			new BubbleParams(80, 190, 360, 230),
			new BubbleParams(70, 200, 375, 200), };

	public static void setFormatter(AutoResizeTextView formatter,
			FrameLayout layout) {
		textFormatter = formatter;
		formatterLayout = layout;
	}

	public void updateBubbleParams(boolean needRandom) {
		// Throws if mBubbleId is outside the table, and fails if setFormatter has not yet supplied
		// formatterLayout.
		final BubbleParams curBubbleParams = bubblesParams[mBubbleId];
		
		updateBubbleStyle(mBubbleId, needRandom);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				curBubbleParams.width, curBubbleParams.height);
		// Sizing the shared layout to this bubble's text area lets the text view fit its text to
		// that width and height before it is drawn onto the image.
		formatterLayout.setLayoutParams(param);
	}
	
	public void updateBubbleStyle(int styleId, boolean needRandom) {
	}
	

	/**
	 * Pre-fills the field with the current text, which is null until text is first entered.
	 */
	public void setTextFromDialog(final Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(context.getResources().getString(R.string.eBubble));
		alertDialog.setMessage(context.getResources().getString(
				R.string.eEnterText));

		final EditText input = new EditText(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		input.setText(getText());
		alertDialog.setView(input);

		alertDialog.setPositiveButton(
				context.getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						mText = input.getText().toString();
						// Entries longer than 50 characters keep their first 50 and gain "...", so
						// a 60-character entry becomes 53 characters.
						if (mText.length() > 50) {
							mText = mText.substring(0, 50) + "...";
						}

						textFormatter.setText(mText);
						// Redraws both frames so the new text appears in the animation at once.
						changeAnimationWithText(formatterLayout);
					}
				});

		alertDialog.setNegativeButton(
				context.getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	public String getText() {
		return mText;
	}

	public void setSelection(int isSelect) {
		mIsSelect = isSelect;
		Log.d("isSelect", String.valueOf(isSelect));
	}

	public int isSelect() {
		return mIsSelect;
	}

	public void changeAnimation(int standardResId, int flashingResId,
			int bubbleId) {
		mStandardResId = standardResId;
		mFlashingResId = flashingResId;
		mBubbleId = bubbleId;

		this.updateBubbleParams(true);

		// The formatter is shared, so it gets this bubble's own text before the frames are drawn.
		textFormatter.setText(mText);
		changeAnimationWithText(formatterLayout);
	}

	/**
	 * Both images are decoded now, but compositing is posted to this thread's Handler and runs on
	 * a later pass of its message queue rather than inline.
	 */
	public void changeAnimationWithText(final FrameLayout layout) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at the resource's own pixel size so the pixel offsets in bubblesParams line up
		// on every screen density.
		opts.inScaled = false;
		final Bitmap standard1 = BitmapFactory.decodeResource(getResources(),
				mStandardResId, opts);
		final Bitmap standard2 = BitmapFactory.decodeResource(getResources(),
				mFlashingResId, opts);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bitmap frame1 = putLayoutOnBitmap(standard1, layout);
				Bitmap frame2 = putLayoutOnBitmap(standard2, layout);

				// Two frames, each shown for TIME_FLASHING and looping without end; frame1 also
				// becomes the sprite's standard bitmap.
				mFlashing = new AnimationDrawable();
				mFlashing.addFrame(new BitmapDrawable(getResources(), frame1),
						TIME_FLASHING);
				mFlashing.addFrame(new BitmapDrawable(getResources(), frame2),
						TIME_FLASHING);
				mFlashing.setOneShot(false);

				setImageDrawable(mFlashing);
				mStandardBitmap = frame1;
			}
		}, 0);

	}

	/**
	 * The overlay matches the foreground's size and config. The canvas is moved by the text area's
	 * offset before the layout is drawn, so the layout's top-left lands at (x, y) in image pixels,
	 * for example (70, 45) for bubble 0.
	 */
	private Bitmap putLayoutOnBitmap(Bitmap foreground, FrameLayout layout) {

		Bitmap bmOverlay = Bitmap.createBitmap(foreground.getWidth(),
				foreground.getHeight(), foreground.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(foreground, new Matrix(), null);
		canvas.translate(bubblesParams[mBubbleId].x, bubblesParams[mBubbleId].y);

		layout.draw(canvas);

		return bmOverlay;
	}

	public int getBubbleId() {
		return mBubbleId;
	}

	public void setBubbleId(int bubbleId) {
		this.mBubbleId = bubbleId;
	}

	/**
	 * Immutable placement of one bubble's text area, in pixels of the unscaled bubble image.
	 */
	private static class BubbleParams {
		public final int x;
		public final int y;
		public final int width;
		public final int height;

		public BubbleParams( int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
}
