/*
 * Lets the user edit a photo taken with the camera or picked from the gallery: a GPU-filtered
 * preview, stickers (glasses, mustache, speech bubble) placed over it, and an upload step at the
 * end. onCreate wires the views and asks for the image; onActivityResult loads the bitmap; and the
 * first layout pass measures the view and looks for a face. That face data decides where addSprite
 * places new stickers. mSelectedSprite, mListOfSprite and mIsSpriteInCanvas are shared by the
 * click handlers, the sprite callbacks and the seek bars. onUse draws the stickers into the image,
 * saves it if anything changed and hands the file path to UploadParameterActivity_.
 */
package com.syvato;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.syvato.adapters.FilterListAdapter;
import com.syvato.adapters.SpritesGridAdapter;
import com.syvato.photo.PhotoHelper;
import com.syvato.photoEditor.Bubble;
import com.syvato.photoEditor.OnSpriteSelectListener;
import com.syvato.photoEditor.Sprite;
import com.syvato.photoEditor.SpriteAddable;
import com.syvato.photoEditor.SpriteType;
import com.syvato.utilities.Utilities;
import com.syvato.views.AutoResizeTextView;
import com.syvato.views.VerticalSeekBar;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Acts as the click listener for the footer panel buttons and the canvas, as the listener of both
 * vertical seek bars, as the callback that sprites and the grid adapter use to select or add
 * stickers, and as the handler of the action bar's use button.
 */
public class PhotoEditorActivity extends YgActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        OnSpriteSelectListener, SpriteAddable, YgActivity.OnUseListener {

    /**
     * Container that holds the sprite views on top of the image; a click that lands on the
     * container itself clears the selection.
     */
    private RelativeLayout mCanvasLayout;
    /**
     * Shows the photo with the current filter; its measured size sets the sprite coefficients and
     * the size of the flattened output in onUse.
     */
    private GPUImageView gpuImageView;
    // Caching Image
    private Bitmap mProcessedImage;
    // List of stickers being drawn on the canvas
    private final List<Sprite> mListOfSprite = new ArrayList<Sprite>();
    // Whether the first layout pass still has to be handled
    private boolean mFirstGlobalLayoutCallback = true;
    /**
     * Rotation progress maps to degrees as (progress - 500) * 360 / 1000, so 500 is 0 degrees, 750
     * is 90 and 0 is -180; scale progress maps as (progress + 100) / 500, so 400 is scale 1.0 and
     * 0 is 0.2.
     */
    private VerticalSeekBar mRotationBar;
    private VerticalSeekBar mScaleBar;
    // Current Sprite object selected
    private Sprite mSelectedSprite;
    // Size of the processed image in pixels
    private int mImgWidth;
    private int mImgHeight;
    // Size of preview image in panel
    private int mSizeOfSpritePreview;
    // Current adapter for sprite types and its id
    private SpritesGridAdapter mSpriteGridAdapter;
    /**
     * Expected values of the EXTRA_WITH_RESOURCE intent extra; getImageFromSystem switches on them
     * to choose the camera or the gallery.
     */
    public static final String CAMERA_TYPE = "Camera";
    public static final String GALLERY_TYPE = "Gallery";
    /**
     * URI returned by the camera or picker; onUse passes its file path on directly when the image
     * was neither filtered nor given stickers.
     */
    private Uri photoUri;
    public static final String EXTRA_WITH_RESOURCE = "Resource";
    /**
     * Horizontal list of filters; the bubbles_panel footer is its last item and holds the three
     * sticker panels.
     */
    private HListView filterList;
    private FilterListAdapter adapter;
    /**
     * For each sticker type: a show toggle that opens or closes its panel, a change button that
     * opens the choice grid, and a remove button for the selected sprite; setAvailableButton
     * switches the change and remove buttons between enabled and disabled.
     */
    private ImageView mShowGlass;
    private ImageView mChangeGlass;
    private ImageView mRemoveGlass;
    private ImageView mShowMustache;
    private ImageView mChangeMustache;
    private ImageView mRemoveMustache;
    private ImageView mShowBubble;
    private ImageView mChangeBubble;
    private ImageView mRemoveBubble;
    /**
     * The choice grid and its overlay are always shown and hidden together; onBackPressed closes
     * them before it leaves the screen.
     */
    private GridView mChangeSpriteGrid;
    private FrameLayout mChangeSpriteOverlay;
    private ImageView mRotationImg;
    private ImageView mScaleImg;
    private LinearLayout mGlassLayout;
    private LinearLayout mMustacheLayout;
    private LinearLayout mBubbleLayout;
    /**
     * Handed to Bubble statically in onCreate for laying out bubble text.
     */
    private AutoResizeTextView mTextFormatter;
    private FrameLayout mFormatterLayout;
    /**
     * Underlines the panel toggles: blue while a panel is open, white after it is hidden.
     */
    private View mGlassSelectLine;
    private View mMustacheSelectLine;
    private View mBubbleSelectLine;
    /**
     * True while at least one sprite of that type is on the canvas; opening a panel for a type
     * marked false jumps straight to the grid for adding one.
     */
    private final HashMap<SpriteType, Boolean> mIsSpriteInCanvas = new HashMap<SpriteType, Boolean>();
    /**
     * Filled in on the first layout pass by FaceDetector, in processed bitmap pixels; addSprite
     * reads it only when mFaceCount is above zero.
     */
    private int mFaceCount;
    private final PointF mMidPointOfFace = new PointF();
    private float mEyesDistance;
    /**
     * Makes onUse run only once, even if the use button is pressed again while the save is still
     * running.
     */
    private boolean isUsed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.photo_editor);

        createActionBar();
        hideActionBarLogo();
        showBackButton();
        // Registers this activity as the use listener, so the action bar's use button calls onUse.
        showUseButton(this);
        showActionBarTitleText(getResources().getString(R.string.eFilter));

        // Get the widgets reference from XML layout
        gpuImageView = (GPUImageView) findViewById(R.id.gpuimage);

        // The footer is added before setAdapter and marked not selectable, so a tap on it reaches
        // only its own buttons, never the filter item click handler.
        filterList = (HListView) findViewById(R.id.eFilterList);
        // The filter adapter gets the GPU view and also handles item clicks; onUse later asks it
        // whether any filter was applied.
        adapter = new FilterListAdapter(this, gpuImageView);
        filterList.setOnItemClickListener(adapter);
        final View footerView = LayoutInflater.from(this).inflate(R.layout.bubbles_panel, filterList, false);
        filterList.addFooterView(footerView, null, false);
        mShowGlass = (ImageView) footerView.findViewById(R.id.eShowGlass);
        mShowGlass.setOnClickListener(this);
        View addGlass = footerView.findViewById(R.id.eAddGlasses);
        addGlass.setOnClickListener(this);
        mChangeGlass = (ImageView) footerView.findViewById(R.id.eChangeGlassImg);
        mChangeGlass.setOnClickListener(this);
        mRemoveGlass = (ImageView) footerView.findViewById(R.id.eRemoveGlassImg);
        mRemoveGlass.setOnClickListener(this);
        mShowMustache = (ImageView) footerView.findViewById(R.id.eShowMustache);
        mShowMustache.setOnClickListener(this);
        View addMustache = footerView.findViewById(R.id.eAddMustache);
        addMustache.setOnClickListener(this);
        mChangeMustache = (ImageView) footerView.findViewById(R.id.eChangeMustacheImg);
        mChangeMustache.setOnClickListener(this);
        mRemoveMustache = (ImageView) footerView.findViewById(R.id.eRemoveMustacheImg);
        mRemoveMustache.setOnClickListener(this);
        mShowBubble = (ImageView) footerView.findViewById(R.id.eShowBubble);
        mShowBubble.setOnClickListener(this);
        View addBubble = footerView.findViewById(R.id.eAddBubble);
        addBubble.setOnClickListener(this);
        mChangeBubble = (ImageView) footerView.findViewById(R.id.eChangeBubbleImg);
        mChangeBubble.setOnClickListener(this);
        mRemoveBubble = (ImageView) footerView.findViewById(R.id.eRemoveBubbleImg);
        mRemoveBubble.setOnClickListener(this);
        mGlassLayout = (LinearLayout) footerView.findViewById(R.id.eGlassesLayout);
        mMustacheLayout = (LinearLayout) footerView.findViewById(R.id.eMustacheLayout);
        mBubbleLayout = (LinearLayout) footerView.findViewById(R.id.eBubbleLayout);
        mGlassSelectLine = footerView.findViewById(R.id.eGlassSelectLine);
        mMustacheSelectLine = footerView.findViewById(R.id.eMustacheSelectLine);
        mBubbleSelectLine = footerView.findViewById(R.id.eBubbleSelectLine);

        filterList.setAdapter(adapter);

        mRotationBar = (VerticalSeekBar) findViewById(R.id.eRotate);
        mScaleBar = (VerticalSeekBar) findViewById(R.id.eScale);
        mRotationBar.setOnSeekBarChangeListener(this);
        mScaleBar.setOnSeekBarChangeListener(this);

        mRotationImg = (ImageView) findViewById(R.id.eRotateImg);
        mScaleImg = (ImageView) findViewById(R.id.eScaleImg);

        // Get the widgets reference from XML layout
        mCanvasLayout = (RelativeLayout) findViewById(R.id.eRelativeLayoutImage);
        mCanvasLayout.setOnClickListener(this);
        mChangeSpriteGrid = (GridView) findViewById(R.id.eSpriteGrid);
        mChangeSpriteOverlay = (FrameLayout) findViewById(R.id.eChangeSpriteOverlay);

        // Sizes come from the screen width: on a 1080 px wide screen the spacing is 43 px and each
        // preview and grid column is 216 px.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int separatorWidth = screenWidth / 25;

        mSizeOfSpritePreview = screenWidth / 5;

        mChangeSpriteGrid.setAdapter(mSpriteGridAdapter);
        mChangeSpriteGrid.setColumnWidth(screenWidth / 5);
        mChangeSpriteGrid.setHorizontalSpacing(separatorWidth);
        mChangeSpriteGrid.setVerticalSpacing(separatorWidth);

        // The grid fills the overlay's width, wraps its content, and keeps one spacing unit of
        // margin on every side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(separatorWidth, separatorWidth, separatorWidth, separatorWidth);
        mChangeSpriteGrid.setLayoutParams(params);

        // Every type starts absent, so the first opening of each panel goes straight to the add
        // grid.
        mIsSpriteInCanvas.put(SpriteType.GLASS, false);
        mIsSpriteInCanvas.put(SpriteType.MUSTACHE, false);
        mIsSpriteInCanvas.put(SpriteType.BUBBLE, false);

        // Init settings to write text to bubble
        mTextFormatter = (AutoResizeTextView) findViewById(R.id.eTextFormatter);
        mFormatterLayout = (FrameLayout) findViewById(R.id.eFormatterLayout);
        Bubble.setFormatter(mTextFormatter, mFormatterLayout);

        // Starts the camera or the picker; the result comes back through onActivityResult, which
        // loads the bitmap.
        getImageFromSystem();
    }

    /**
     * PhotoHelper either returns the image URI or throws. A cancellation closes the editor. A
     * capture failure asks for an image again, so the user stays in the pick loop until a photo
     * arrives or they cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.i("PhotoEditorActivity", "onActivityResult");
            photoUri = PhotoHelper.onActivityResultImageHandler(this, requestCode, resultCode, data);
            Log.i("PhotoEditorActivity", "onActivityResultImageHandler");
            // The compressed bitmap is the base for filters, face detection and the final overlay;
            // the sizes in initProcessedBitmapAndGPUImageView come from it.
            mProcessedImage = PhotoHelper.getCompressedImage(getApplicationContext(), photoUri);
            Log.i("PhotoEditorActivity", "getCompressedImage");
            initProcessedBitmapAndGPUImageView();
            Log.i("PhotoEditorActivity", "initProcessedBitmapAndGPUImageView");
        } catch (CancellationException e) {
            finish();
        } catch (PhotoHelper.PhotoCaptureException e) {
            getImageFromSystem();
        }
    }

    /**
     * Order matters: the stickers are drawn into the view's image before saveToPictures, so the
     * saved file holds both the filter and the stickers.
     */
    @Override
    public void onUse() {
        if (!isUsed) {
            isUsed = true;

            // Stops the selected sprite's animation, then draws every sprite over the processed
            // bitmap at the GPU view's current size and sets the result as the view's image; the
            // sprite views come off the canvas because they are now part of the image.
            if (mListOfSprite.size() > 0) {
                if (mSelectedSprite != null) {
                    mSelectedSprite.stopAnimation();
                }

                gpuImageView.setImage(Sprite.overlayBitmapAndSprite(gpuImageView.getWidth(), gpuImageView.getHeight(), mProcessedImage, mListOfSprite));

                for (View item : mListOfSprite) {
                    mCanvasLayout.removeView(item);
                }
            }

            // Output directory for the saved picture; it is created on first use.
            String file_path = "/SyvaTo";
            File dir = new File(file_path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The sticker count was checked before the clear, so a photo with stickers but no
            // filter is still saved. Only a photo with no filter and no stickers skips saving and
            // passes its original path.
            if (adapter.isFiltered() || mListOfSprite.size() > 0) {
                mListOfSprite.clear();

                // Saving runs asynchronously; the callback closes the editor and starts the upload
                // screen with the file path resolved from the saved URI.
                gpuImageView.saveToPictures(dir.getAbsolutePath(), "temp.jpg",
                        new GPUImageView.OnPictureSavedListener() {
                            @Override
                            public void onPictureSaved(Uri uri) {
                                finish();
                                Intent i = new Intent(getApplicationContext(), UploadParameterActivity_.class);
                                i.putExtra("pathToImg", Utilities.getRealPathFromURI(uri, getApplicationContext()));
                                startActivity(i);
                            }
                        });
            } else {
                finish();
                Intent i = new Intent(getApplicationContext(), UploadParameterActivity_.class);
                i.putExtra("pathToImg", Utilities.getRealPathFromURI(photoUri, getApplicationContext()));
                startActivity(i);
            }

            // The root layout goes to the inherited unbindDrawables and a garbage collection is
            // requested right after the save or hand-off starts.
            unbindDrawables(findViewById(R.id.eRelativeLayoutMain));
            System.gc();

        }
    }

    /*
    *
    * Listeners implementation
    *
    * */

    @Override
    public void onClick(View v) {
        // The base class sees every click first; after that only the footer button ids and the
        // canvas id are handled, and any other id does nothing.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.eShowGlass:
                // The glasses panel is hidden, so open it. A fresh grid adapter is built for the
                // "f_glass" resources (12 choices) around the current selection. Change and remove
                // are enabled only if the selected sprite is a glass. If no glass is on the canvas
                // yet, the add grid opens at once.
                if (mGlassLayout.getVisibility() == View.GONE) {
                    showCurrentPanel(SpriteType.GLASS);

                    mSpriteGridAdapter = new SpritesGridAdapter(getApplicationContext(), mSelectedSprite, "f_glass", 12, mSizeOfSpritePreview, this, SpriteType.GLASS);
                    mChangeSpriteGrid.setAdapter(mSpriteGridAdapter);

                    if (mSelectedSprite != null && mSelectedSprite.getTypeOfSprite() == SpriteType.GLASS) {
                        setAvailableButton(SpriteType.GLASS);
                    } else {
                        setAvailableButton(null);
                    }

                    mChangeSpriteGrid.setVisibility(View.GONE);
                    mChangeSpriteOverlay.setVisibility(View.GONE);

                    if (!mIsSpriteInCanvas.get(SpriteType.GLASS)) {
                        onAddSpriteClick();
                    }
                } else {
                    // The panel is already open, so a second tap closes every panel and the grid,
                    // and brings the seek bars back if a sprite is still selected.
                    hideAllPanel();
                    mChangeSpriteGrid.setVisibility(View.GONE);
                    mChangeSpriteOverlay.setVisibility(View.GONE);
                    if (mSelectedSprite != null) {
                        showSeekBars(true);
                    }
                }
                break;
            // Add buttons open the grid in add mode with whatever adapter the last panel opening
            // or sprite selection installed.
            case R.id.eAddGlasses:
                onAddSpriteClick();
                break;
            case R.id.eChangeGlassImg:
                onChangeSpriteClick(SpriteType.GLASS);
                break;
            case R.id.eRemoveGlassImg:
                onRemoveSpriteClick(SpriteType.GLASS);
                break;
            case R.id.eShowMustache:
                // Same flow as the glasses toggle, with the "f_mustache" resources (11 choices).
                if (mMustacheLayout.getVisibility() == View.GONE) {
                    showCurrentPanel(SpriteType.MUSTACHE);

                    mSpriteGridAdapter = new SpritesGridAdapter(getApplicationContext(), mSelectedSprite, "f_mustache", 11, mSizeOfSpritePreview, this, SpriteType.MUSTACHE);
                    mChangeSpriteGrid.setAdapter(mSpriteGridAdapter);

                    if (mSelectedSprite != null && mSelectedSprite.getTypeOfSprite() == SpriteType.MUSTACHE) {
                        setAvailableButton(SpriteType.MUSTACHE);
                    } else {
                        setAvailableButton(null);
                    }

                    mChangeSpriteGrid.setVisibility(View.GONE);
                    mChangeSpriteOverlay.setVisibility(View.GONE);

                    if (!mIsSpriteInCanvas.get(SpriteType.MUSTACHE)) {
                        onAddSpriteClick();
                    }
                } else {
                    hideAllPanel();
                    mChangeSpriteGrid.setVisibility(View.GONE);
                    mChangeSpriteOverlay.setVisibility(View.GONE);
                    if (mSelectedSprite != null) {
                        showSeekBars(true);
                    }
                }
                break;
            case R.id.eAddMustache:
                onAddSpriteClick();
                break;
            case R.id.eChangeMustacheImg:
                onChangeSpriteClick(SpriteType.MUSTACHE);
                break;
            case R.id.eRemoveMustacheImg:
                onRemoveSpriteClick(SpriteType.MUSTACHE);
                break;
            case R.id.eShowBubble:
                // Same flow as the glasses toggle, with the "f_bubble" resources (12 choices).
                if (mBubbleLayout.getVisibility() == View.GONE) {
                    showCurrentPanel(SpriteType.BUBBLE);

                    mSpriteGridAdapter = new SpritesGridAdapter(getApplicationContext(), mSelectedSprite, "f_bubble", 12, mSizeOfSpritePreview, this, SpriteType.BUBBLE);
                    mChangeSpriteGrid.setAdapter(mSpriteGridAdapter);

                    if (mSelectedSprite != null && mSelectedSprite.getTypeOfSprite() == SpriteType.BUBBLE) {
                        setAvailableButton(SpriteType.BUBBLE);
                    } else {
                        setAvailableButton(null);
                    }

                    mChangeSpriteGrid.setVisibility(View.GONE);
                    mChangeSpriteOverlay.setVisibility(View.GONE);

                    if (!mIsSpriteInCanvas.get(SpriteType.BUBBLE)) {
                        onAddSpriteClick();
                    }
                } else {
                    hideAllPanel();
                    mChangeSpriteGrid.setVisibility(View.GONE);
                    mChangeSpriteOverlay.setVisibility(View.GONE);
                    if (mSelectedSprite != null) {
                        showSeekBars(true);
                    }
                }
                break;
            case R.id.eAddBubble:
                onAddSpriteClick();
                break;
            case R.id.eChangeBubbleImg:
                onChangeSpriteClick(SpriteType.BUBBLE);
                break;
            case R.id.eRemoveBubbleImg:
                onRemoveSpriteClick(SpriteType.BUBBLE);
                break;
            // A tap on the bare canvas clears the selection, hides the panels and stops every
            // animation.
            case R.id.eRelativeLayoutImage:
                deselectSprite();
                break;
            default:
                break;
        }
    }

    /**
     * Dynamically add a {@link Sprite} object into the {@link RelativeLayout}, or change the selected one.
     *
     * @param change                   {@code true} to change the animation of the selected sprite instead of adding a new one.
     * @param spriteType               {@link SpriteType#GLASS}, {@link SpriteType#MUSTACHE} or {@link SpriteType#BUBBLE}.
     * @param standardSpriteBitmapId   ID of normal Bitmap.
     * @param flashingSpriteBitmapId   ID of flashing Bitmap. If there's only a single normal Bitmap, set this variable to the same as {@code standardSpriteBitmapId}.
     * @param indexOfBubbleBackground  only applied for {@link Bubble} objects.
     */
    @Override
    public void addSprite(boolean change, SpriteType spriteType, int standardSpriteBitmapId, int flashingSpriteBitmapId, int indexOfBubbleBackground) {

        // Change mode reuses the selected sprite, which must exist and be of spriteType;
        // onChangeSpriteClick puts the adapter in change mode only in that case. Bubbles also take
        // the background index.
        if (change) {
            if (spriteType == SpriteType.BUBBLE) {
                ((Bubble) mSelectedSprite).changeAnimation(standardSpriteBitmapId, flashingSpriteBitmapId, indexOfBubbleBackground);
            } else {
                mSelectedSprite.changeAnimation(standardSpriteBitmapId, flashingSpriteBitmapId);
            }
            mSelectedSprite.startAnimation();
        } else {
            // Glasses, mustaches and any other type use a 500x500 base; bubbles use 512x512, get
            // the activity as context and ask for their text through a dialog.
            Sprite spriteItem;
            switch (spriteType) {
                case GLASS:
                    spriteItem = new Sprite(getApplicationContext(), mCanvasLayout, this, standardSpriteBitmapId, flashingSpriteBitmapId, 500, 500, spriteType);
                    break;
                case MUSTACHE:
                    spriteItem = new Sprite(getApplicationContext(), mCanvasLayout, this, standardSpriteBitmapId, flashingSpriteBitmapId, 500, 500, spriteType);
                    break;
                case BUBBLE:
                    spriteItem = new Bubble(this, mCanvasLayout, this, standardSpriteBitmapId, flashingSpriteBitmapId, 512, 512, SpriteType.BUBBLE, indexOfBubbleBackground);
                    ((Bubble) spriteItem).setTextFromDialog(this);
                    break;
                default:
                    spriteItem = new Sprite(getApplicationContext(), mCanvasLayout, this, standardSpriteBitmapId, flashingSpriteBitmapId, 500, 500, spriteType);
                    break;
            }

            // With a face, the width is 2.4 times the distance between the eyes, so an eye
            // distance of 100 px gives a 240 px sprite. Positions are in processed bitmap pixels,
            // the space FaceDetector reports in.
            if (mFaceCount > 0) {
                spriteItem.setWidth((int) (mEyesDistance * 2.4));

                // Glasses and mustaches start left of and above the eye midpoint. If getScale
                // gives 0.48, the drawn size is 500 * 0.48 = 240, so x = mid.x - 109 and y = mid.y
                // - 57.
                if (!spriteType.equals(SpriteType.BUBBLE)) {
                    spriteItem.setRealPosition(new PointF(mMidPointOfFace.x - ((500 * spriteItem.getScale()) / 2.2f), mMidPointOfFace.y - ((500 * spriteItem.getScale()) / 4.2f)));
                } else {
                    Resources resources = getResources();
                    String packageName = getPackageName();

                    // Bubble drawables with even indices 0 to 10 are the ones placed to the left
                    // of the face; all other bubbles go to the right.
                    List<Integer> leftPositionBubbles = new ArrayList<Integer>();

                    leftPositionBubbles.add(resources.getIdentifier("f_bubble0", "drawable", packageName));
                    leftPositionBubbles.add(resources.getIdentifier("f_bubble2", "drawable", packageName));
                    leftPositionBubbles.add(resources.getIdentifier("f_bubble4", "drawable", packageName));
                    leftPositionBubbles.add(resources.getIdentifier("f_bubble6", "drawable", packageName));
                    leftPositionBubbles.add(resources.getIdentifier("f_bubble8", "drawable", packageName));
                    leftPositionBubbles.add(resources.getIdentifier("f_bubble10", "drawable", packageName));

                    // A bubble goes beside the face only when the image is wider than three drawn
                    // sprite sizes. With a size of 240, a left bubble starts at mid.x - 360 and a
                    // right one at mid.x + 141. Otherwise it falls back to a centred bubble one
                    // third of the image wide.
                    if (mImgWidth > (500 * spriteItem.getScale()) * 3) {
                        if (leftPositionBubbles.contains(standardSpriteBitmapId)) {
                            spriteItem.setRealPosition(new PointF(mMidPointOfFace.x - ((500 * spriteItem.getScale())) * 1.5f, mMidPointOfFace.y - ((500 * spriteItem.getScale()) / 4.2f)));
                        } else {
                            spriteItem.setRealPosition(new PointF(mMidPointOfFace.x + ((500 * spriteItem.getScale()) / 1.7f), mMidPointOfFace.y - ((500 * spriteItem.getScale()) / 4.2f)));
                        }
                    } else {
                        spriteItem.setWidth(mImgWidth / 3);
                        spriteItem.setRealPosition(new PointF((mImgWidth / 2) - ((512 * spriteItem.getScale()) / 2), (mImgHeight / 2) - ((512 * spriteItem.getScale()) / 2)));
                    }
                }
            } else {
                // Without a face, the sprite is one third of the image width and centred: for a
                // 1200x1600 image the width is 400 and x = 600 - 500 * scale / 2.
                spriteItem.setWidth(mImgWidth / 3);
                spriteItem.setRealPosition(new PointF((mImgWidth / 2) - ((500 * spriteItem.getScale()) / 2), (mImgHeight / 2) - ((500 * spriteItem.getScale()) / 2)));
            }

            // The type is marked present, the new sprite is selected (which stops the previous one
            // and sets up bars, panel and grid), and only then is it added to the list.
            mIsSpriteInCanvas.put(spriteType, true);

            OnSpriteSelect(spriteItem);
            mListOfSprite.add(spriteItem);
        }
        // In both modes the grid closes once a choice is applied.
        mChangeSpriteGrid.setVisibility(View.GONE);
        mChangeSpriteOverlay.setVisibility(View.GONE);
    }

    /**
     * Triggered when a {@link Sprite} object on the Layout is selected.
     *
     * @param sprite The {@link Sprite} object being selected.
     */
    @Override
    public void OnSpriteSelect(Sprite sprite) {

        // Only a different sprite goes through the full switch. The old one stops, the bars are
        // set from the new sprite, it starts animating, its panel and buttons appear, other
        // bubbles lose their outline and the grid gets a matching adapter.
        if (mSelectedSprite == null || !sprite.equals(mSelectedSprite)) {

            boolean needStartAnimation = false;
            if (mSelectedSprite == null) {
                needStartAnimation = true;
            } else if (!sprite.equals(mSelectedSprite)) {
                mSelectedSprite.stopAnimation();
                needStartAnimation = true;
            }

            mSelectedSprite = sprite;

            showSeekBars(true);
            // Inverse of onProgressChanged: a rotation of 90 gives 750 and a scale of 0.5 gives
            // 150. These calls come with fromUser false, so they are not written back to the
            // sprite.
            mRotationBar.setProgress((int) ((sprite.getRotation() / 360) * 1000 + 500));
            mScaleBar.setProgress((int) (sprite.getScale() * 500 - 100));

            mRotationBar.updateThumb();
            mScaleBar.updateThumb();
            if (needStartAnimation) {
                mSelectedSprite.startAnimation();
            }

            showCurrentPanel(mSelectedSprite.getTypeOfSprite());

            for (Sprite item : mListOfSprite) {
                if (!item.equals(mSelectedSprite) && item.getTypeOfSprite() == SpriteType.BUBBLE) {
                    ((Bubble) item).setSelection(0);
                }
            }

            setAvailableButton(mSelectedSprite.getTypeOfSprite());

            switch (mSelectedSprite.getTypeOfSprite()) {
                case GLASS:
                    mSpriteGridAdapter = new SpritesGridAdapter(getApplicationContext(), mSelectedSprite, "f_glass", 12, mSizeOfSpritePreview, this, SpriteType.GLASS);
                    break;
                case MUSTACHE:
                    mSpriteGridAdapter = new SpritesGridAdapter(getApplicationContext(), mSelectedSprite, "f_mustache", 11, mSizeOfSpritePreview, this, SpriteType.MUSTACHE);
                    break;
                case BUBBLE:
                    mSpriteGridAdapter = new SpritesGridAdapter(getApplicationContext(), mSelectedSprite, "f_bubble", 12, mSizeOfSpritePreview, this, SpriteType.BUBBLE);
                    break;
                default:
                    break;
            }
            mChangeSpriteGrid.setAdapter(mSpriteGridAdapter);
        }

        // This runs even when the selected sprite is tapped again. Each call on a bubble refreshes
        // its parameters and adds one to its selection count; deselecting or selecting another
        // sprite resets the count to 0.
        if (mSelectedSprite != null && sprite.getTypeOfSprite() == SpriteType.BUBBLE) {
            Bubble bubble = ((Bubble) mSelectedSprite);
            bubble.updateBubbleParams(false);
            bubble.setSelection(bubble.isSelect() + 1);
        }
    }

    /*
     *
     * Helpers
     *
     * */

    private void getImageFromSystem() {

        // The extra must be present: a switch on a String needs a non-null value, and any unknown
        // value only logs an error.
        String typeOfResource = getIntent().getStringExtra(EXTRA_WITH_RESOURCE);

        switch (typeOfResource) {
            case CAMERA_TYPE:
                PhotoHelper.captureImage(this);
                break;
            case GALLERY_TYPE:
                PhotoHelper.selectFoto(this);
                break;
            default:
                Log.e("Intent Extra error", "Unknow resources of photo to edit");
                break;
        }
    }

    /**
     * Init the processed {@link Bitmap} to apply filter and {@link GPUImageView} needed for screen rendering.
     */
    private void initProcessedBitmapAndGPUImageView() {

        // Any exception in this block, including a null bitmap failing at getWidth, ends in the
        // catch, which shows a toast and closes the editor.
        try {
            mImgWidth = mProcessedImage.getWidth();
            mImgHeight = mProcessedImage.getHeight();

            Log.d("mProcessedImage", mImgWidth + " " + mImgHeight);

            // The ratio keeps the preview in the bitmap's shape: 1200x1600 gives 0.75.
            gpuImageView.setRatio((float) mImgWidth / mImgHeight);
            gpuImageView.setImage(mProcessedImage);

            if (mProcessedImage == null || gpuImageView == null) {
                throw new Exception("I can't load image for editing");
            }

            // The listener stays registered; mFirstGlobalLayoutCallback limits the work to the
            // first pass, once the views have real sizes.
            ViewTreeObserver vto = gpuImageView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (mFirstGlobalLayoutCallback) {

                        // Coefficients are bitmap pixels per view pixel: a 1200 px wide bitmap in
                        // a 600 px wide view gives 2.0.
                        Sprite.setCoefficient((float) mImgWidth / gpuImageView.getWidth(), (float) mImgHeight / gpuImageView.getHeight());
                        Sprite.setImageViewSize(gpuImageView.getWidth(), gpuImageView.getHeight());

                        // Pins the canvas to its measured size, so later layout passes keep the
                        // sprite area matching the first measurement.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                mCanvasLayout.getWidth(),
                                mCanvasLayout.getHeight());
                        mCanvasLayout.setLayoutParams(params);

                        mFirstGlobalLayoutCallback = false;

                        // The detector is asked for at most one face, so the array has a single
                        // slot and findFaces returns 0 or 1.
                        FaceDetector face_detector = new FaceDetector(mImgWidth,
                                mImgHeight, 1);

                        FaceDetector.Face[] faces = new FaceDetector.Face[1];

                        mFaceCount = face_detector.findFaces(mProcessedImage, faces);

                        Log.d("Face_Detection",
                                "Face Count: " + String.valueOf(mFaceCount));

                        if (mFaceCount > 0) {

                            float coeff = (float) mCanvasLayout.getWidth() / mImgWidth;
                            FaceDetector.Face face = faces[0];

                            // Midpoint between the eyes and the distance between them, both in
                            // bitmap pixels; addSprite uses them for size and position.
                            face.getMidPoint(mMidPointOfFace);
                            mEyesDistance = face.eyesDistance();

                            Log.d("coeff", String.valueOf(coeff));
                            Log.d("rotation", face.pose(0) + " " + face.pose(1) + " " + face.pose(2));
                            Log.d("bitmap", mImgWidth + " " + mImgHeight);
                        }
                        // Panels start hidden once the first layout is done.
                        hideAllPanel();
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.uInsufficientDiskSpace), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Deselect a sprite by setting {@link #mSelectedSprite} to {@code null} and stop the animation
     * of every sprite in {@link #mListOfSprite}.
     */
    public void deselectSprite() {

        // Safe when nothing is selected: the bars and panels are hidden anyway and every listed
        // sprite still has its animation stopped.
        showSeekBars(false);
        hideAllPanel();

        if (mSelectedSprite != null) {
            mSelectedSprite.stopAnimation();
            if (mSelectedSprite.getTypeOfSprite() == SpriteType.BUBBLE) {
                //set selection not to draw lines around bubble.
                ((Bubble) mSelectedSprite).setSelection(0);
            }
            mSelectedSprite = null;
        }
        for (Sprite item : mListOfSprite) {
            item.stopAnimation();
        }
    }

    /**
     * Needs mSpriteGridAdapter to be set already, which a panel opening or sprite selection does;
     * false puts the grid in add mode.
     */
    private void onAddSpriteClick() {

        mSpriteGridAdapter.changeParams(mSelectedSprite, false);
        mChangeSpriteGrid.setVisibility(View.VISIBLE);
        mChangeSpriteOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the grid. Change mode is used only when a sprite of this type is selected, otherwise
     * add mode. The adapter and grid are invalidated so the previews redraw for the new mode.
     */
    private void onChangeSpriteClick(SpriteType spriteType) {

        if (mChangeSpriteGrid.getVisibility() == View.GONE) {
            if (mSelectedSprite != null && !mListOfSprite.isEmpty() && mSelectedSprite.getTypeOfSprite() == spriteType) {
                mSpriteGridAdapter.changeParams(mSelectedSprite, true);
            } else {
                mSpriteGridAdapter.changeParams(mSelectedSprite, false);
            }

            mSpriteGridAdapter.notifyDataSetInvalidated();
            mChangeSpriteGrid.invalidateViews();
            mChangeSpriteGrid.setVisibility(View.VISIBLE);
            mChangeSpriteOverlay.setVisibility(View.VISIBLE);
        } else {
            mChangeSpriteGrid.setVisibility(View.GONE);
            mChangeSpriteOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * mSelectedSprite is read first, so a sprite must be selected; the dialog appears only if it
     * matches the button's type.
     */
    private void onRemoveSpriteClick(SpriteType spriteType) {

        if (mSelectedSprite.getTypeOfSprite() == spriteType) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getResources().getString(R.string.eRemoveSpriteMsg));
            alertDialog.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showSeekBars(false);
                    mChangeSpriteGrid.setVisibility(View.GONE);
                    mChangeSpriteOverlay.setVisibility(View.GONE);
                    // The sprite leaves both the list and the canvas before the remaining sprites
                    // are scanned to work out whether any of its type are still present.
                    mListOfSprite.remove(mSelectedSprite);
                    mCanvasLayout.removeView(mSelectedSprite);

                    boolean isSpriteInList = false;
                    for (Sprite item : mListOfSprite) {
                        if (item.getTypeOfSprite() == mSelectedSprite.getTypeOfSprite()) {
                            isSpriteInList = true;
                        }
                    }

                    mIsSpriteInCanvas.put(mSelectedSprite.getTypeOfSprite(), isSpriteInList);

                    // Selects the last remaining sprite; mSelectedSprite still points to the
                    // removed one, so it is the one stopped. With an empty list get(-1) throws and
                    // the catch clears the selection.
                    try {
                        OnSpriteSelect(mListOfSprite.get(mListOfSprite.size() - 1));
                    } catch (Exception e) {
                        mSelectedSprite = null;
                        hideAllPanel();
                    }
                }
            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Shows one panel after hiding the rest, marks its toggle as pressed and its underline blue,
     * then scrolls the filter list to its end after 200 ms so the footer is in view.
     */
    private void showCurrentPanel(SpriteType spriteType) {
        hideAllPanel();
        final Handler handler = new Handler();
        int selectLinesColor = getResources().getColor(R.color.blue);

        switch (spriteType) {
            case GLASS:
                showPanel(mGlassLayout);
                mShowGlass.setImageState(new int[]{android.R.attr.state_pressed}, false);
                mGlassSelectLine.setBackgroundColor(selectLinesColor);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterList.smoothScrollToPosition(filterList.getCount());
                    }
                }, 200);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The glasses panel also scrolls back 50 units after 350 ms. The density
                        // is cast to int before the multiply, so a density of 3.0 gives -150 px
                        // and 2.75 gives -100 px, over 50 ms.
                        filterList.smoothScrollBy((int) getResources().getDisplayMetrics().density * -50, 50);
                    }
                }, 350);
                break;
            case MUSTACHE:
                showPanel(mMustacheLayout);
                mShowMustache.setImageState(new int[]{android.R.attr.state_pressed}, false);
                mMustacheSelectLine.setBackgroundColor(selectLinesColor);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterList.smoothScrollToPosition(filterList.getCount());
                    }
                }, 200);
                break;
            case BUBBLE:
                showPanel(mBubbleLayout);
                mShowBubble.setImageState(new int[]{android.R.attr.state_pressed}, false);
                mBubbleSelectLine.setBackgroundColor(selectLinesColor);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterList.smoothScrollToPosition(filterList.getCount());
                    }
                }, 200);
                break;
            default:
                break;
        }
    }

    /**
     * Only panels that are currently visible fade out; their toggles go back to the active state
     * and their underlines turn white.
     */
    private void hideAllPanel() {
        int selectLinesColor = getResources().getColor(android.R.color.white);

        if (mGlassLayout.getVisibility() == View.VISIBLE) {
            hidePanel(mGlassLayout);
            mShowGlass.setImageState(new int[]{android.R.attr.state_active}, false);
            mGlassSelectLine.setBackgroundColor(selectLinesColor);
        }

        if (mMustacheLayout.getVisibility() == View.VISIBLE) {
            hidePanel(mMustacheLayout);
            mShowMustache.setImageState(new int[]{android.R.attr.state_active}, false);
            mMustacheSelectLine.setBackgroundColor(selectLinesColor);
        }

        if (mBubbleLayout.getVisibility() == View.VISIBLE) {
            hidePanel(mBubbleLayout);
            mShowBubble.setImageState(new int[]{android.R.attr.state_active}, false);
            mBubbleSelectLine.setBackgroundColor(selectLinesColor);
        }
    }

    /**
     * Fades the view's alpha from 1 to 0 over 500 ms and sets it to GONE on the frame where the
     * value reaches 0.
     */
    private void hideView(final View view) {
        // Setup the animator
        ValueAnimator animation = ValueAnimator.ofFloat(1, 0);
        animation.setDuration(500);
        // The latest fade of a view owns it, so a fade-in started meanwhile is not undone.
        view.setTag(animation);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames from an animator that no longer owns the tag are dropped, so it can
                // neither change the alpha nor hide the view.
                if (view.getTag() != animation) return;
                // Get the current animation value
                // ofFloat was used above so Android will return a float and not an int
                Float value = (Float) animation.getAnimatedValue();

                // Apply the alpha to the view
                view.setAlpha(value);

                // Layout is requested on every frame while the alpha changes.
                view.requestLayout();

                // Hide the view when the fade is completely faded out
                if (value == 0) {
                    view.setVisibility(View.GONE);
                }
            }
        });

        // Start the animation
        animation.start();
    }

    private void hidePanel(View panel) {
        hideView(panel);
    }

    /**
     * Fades from 0 to 1 over 500 ms; the first frame has value 0, which makes the view VISIBLE
     * before the alpha rises.
     */
    private void showView(final View view) {
        // Setup the animator
        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(500);
        // If the panel was fading out, this tag replaces that animator, so the earlier fade's
        // frames are ignored and its GONE at zero never runs.
        view.setTag(animation);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (view.getTag() != animation) return;
                // Get the current animation value
                // ofFloat was used above so Android will return a float and not an int
                Float value = (Float) animation.getAnimatedValue();

                // Apply the alpha to the view
                view.setAlpha(value);

                view.requestLayout();

                // Make the view visible at the start of the fade in
                if (value == 0) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });

        // Start the animation
        animation.start();
    }

    private void showPanel(View panel) {
        showView(panel);
    }

    /**
     * All six change and remove buttons first become disabled images and unclickable; then only
     * the pair for the given type is enabled, and null leaves all of them disabled.
     */
    private void setAvailableButton(SpriteType type) {
        mChangeGlass.setImageResource(R.drawable.f_change_glass_dis);
        mRemoveGlass.setImageResource(R.drawable.f_delete_sprite_dis);
        mChangeMustache.setImageResource(R.drawable.f_change_mustache_dis);
        mRemoveMustache.setImageResource(R.drawable.f_delete_sprite_dis);
        mChangeBubble.setImageResource(R.drawable.f_change_bubble_dis);
        mRemoveBubble.setImageResource(R.drawable.f_delete_sprite_dis);

        mChangeGlass.setClickable(false);
        mRemoveGlass.setClickable(false);
        mChangeMustache.setClickable(false);
        mRemoveMustache.setClickable(false);
        mChangeBubble.setClickable(false);
        mRemoveBubble.setClickable(false);

        if (type != null) {
            switch (type) {
                case GLASS:
                    mChangeGlass.setImageResource(R.drawable.f_change_glass_btn);
                    mRemoveGlass.setImageResource(R.drawable.f_delete_sprite_btn);
                    mChangeGlass.setClickable(true);
                    mRemoveGlass.setClickable(true);
                    break;
                case MUSTACHE:
                    mChangeMustache.setImageResource(R.drawable.f_change_mustache_btn);
                    mRemoveMustache.setImageResource(R.drawable.f_delete_sprite_btn);
                    mChangeMustache.setClickable(true);
                    mRemoveMustache.setClickable(true);
                    break;
                case BUBBLE:
                    mChangeBubble.setImageResource(R.drawable.f_change_bubble_btn);
                    mRemoveBubble.setImageResource(R.drawable.f_delete_sprite_btn);
                    mChangeBubble.setClickable(true);
                    mRemoveBubble.setClickable(true);
                    break;
                default:
                    break;
            }
        }
    }

    private void showSeekBars(boolean show) {
        if (show) {
            mRotationBar.setVisibility(View.VISIBLE);
            mRotationImg.setVisibility(View.VISIBLE);
            mScaleBar.setVisibility(View.VISIBLE);
            mScaleImg.setVisibility(View.VISIBLE);
        } else {
            mRotationBar.setVisibility(View.GONE);
            mRotationImg.setVisibility(View.GONE);
            mScaleBar.setVisibility(View.GONE);
            mScaleImg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d("fromUser", String.valueOf(fromUser));

        // Only drags by the user reach the selected sprite: progress 750 gives (250 * 360) / 1000
        // = 90 degrees and progress 400 gives a scale of 1.0.
        if (fromUser) {
            if (mSelectedSprite != null) {
                switch (seekBar.getId()) {
                    case R.id.eRotate:
                        mSelectedSprite.setRotation(((progress - 500) * 360) / (float) 1000);
                        break;
                    case R.id.eScale:
                        mSelectedSprite.setScale((progress + 100) / (float) 500);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * Back first closes an open choice grid; only when the grid is hidden does it leave the screen
     * through the base class.
     */
    @Override
    public void onBackPressed() {

        if (mChangeSpriteGrid.getVisibility() == View.VISIBLE) {
            mChangeSpriteGrid.setVisibility(View.GONE);
            mChangeSpriteOverlay.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

}
