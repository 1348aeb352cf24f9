/*
 * Tests the photo editor, the upload form with its charity choice and the upload screen against a
 * local API server. The GPU cannot render under Robolectric, so the Renderer shadow replaces
 * GPUImageView.saveToPictures. It writes the view's current unfiltered bitmap as a JPEG and keeps
 * it in sSaved, which tests inspect to see what the editor handed over. The Faces shadow stands in
 * for the native face detector so that a test can place a face through sFace. The Config line
 * instruments the gpuimage package so its classes can be shadowed. setUp resets both static fields
 * and declares OpenGL ES 2.0 support before any GPU view is built.
 */
package com.syvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvato.entities.Photo;
import com.syvato.photoEditor.Bubble;
import com.syvato.photoEditor.Sprite;
import com.syvato.photoEditor.ToneCurveFilter;
import com.syvato.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/** Jobs 19 and 20: the photo editor, the upload parameters with the charity, the upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhotoUploadTest.Renderer.class, PhotoUploadTest.Faces.class},
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class PhotoUploadTest {

    /** Plays the GPU, which can't render here: saves the picture the view was handed, unfiltered. */
    @Implements(GPUImageView.class)
    public static class Renderer extends ShadowViewGroup {
        /**
         * Stays null unless saveToPictures ran, so a null after Use shows that the editor skipped
         * the GPU save.
         */
        static Bitmap sSaved;
        @RealObject
        GPUImageView mView;

        @Implementation
        protected void saveToPictures(String folder, String name, GPUImageView.OnPictureSavedListener listener) throws IOException {
            // mCurrentBitmap is the bitmap the GPUImage was last given, read by reflection; it is
            // the picture before any filter, with anything the editor drew into it.
            sSaved = ReflectionHelpers.getField(mView.getGPUImage(), "mCurrentBitmap");
            // Writes to Pictures/folder/name under public external storage, creating the folder,
            // then calls the listener synchronously with the file's Uri, so the editor carries on
            // within the same click.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder + "/" + name);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                sSaved.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            listener.onPictureSaved(Uri.fromFile(file));
        }
    }

    /** Plays the device's face finder: the face a test sets ({x, y, eye distance}), else none. */
    @Implements(FaceDetector.class)
    public static class Faces {
        /**
         * Layout {midX, midY, eyesDist} in picture pixels; null means the picture has no face.
         */
        static float[] sFace;

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            // The return value is the number of faces found: one when a test set sFace, otherwise
            // none.
            return sFace == null ? 0 : 1;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int i) {
            ReflectionHelpers.setField(face, "mMidPointX", sFace[0]);
            ReflectionHelpers.setField(face, "mMidPointY", sFace[1]);
            ReflectionHelpers.setField(face, "mEyesDist", sFace[2]);
        }
    }

    private ApiServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = Host.start();
        mContext = RuntimeEnvironment.getApplication();
        Renderer.sSaved = null;
        Faces.sFace = null;
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 declares OpenGL
        // ES 2.0, which GPUImage requires.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
    }

    @After
    public void tearDown() {
        mServer.stop();
        new File("/SyvaTo").delete(); // Use makes it at the root of this machine (on a device it can't)
    }

    // Writes a single-colour opaque JPEG of the given size to the cache dir; the flat colour lets
    // a test spot drawn stickers by comparing pixels.
    private File picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File file = File.createTempFile("picture", ".jpg", mContext.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void idle() {
        // Runs main-looper tasks due within one simulated second, so work the UI posts or delays
        // after a click has finished before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static <T extends Activity> T show(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views are attached before the test touches them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // The resource extra picks the gallery or the camera path, and the editor asks for its picture
    // as soon as it is created.
    private PhotoEditorActivity editor(String resource) {
        return show(PhotoEditorActivity.class, new Intent(mContext, PhotoEditorActivity.class)
                .putExtra(PhotoEditorActivity.EXTRA_WITH_RESOURCE, resource));
    }

    /** The editor with the picture picked from the gallery. */
    private static PhotoEditorActivity picked(PhotoEditorActivity editor, File picture) {
        // Answers the editor's pick request with the file's Uri, then idles so the picture
        // finishes loading into the GPU view.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        return editor;
    }

    /** Taps a panel's button, then the picker's sprite at position; the sprite it selected. */
    private static Sprite add(PhotoEditorActivity editor, int button, int position) {
        // The panel button opens the sprite grid. The preview is tapped on a row built by getView
        // with no recycled view, and the grid must hide again once a sprite is chosen. The result
        // is read from the private mSelectedSprite.
        editor.findViewById(button).performClick();
        GridView grid = (GridView) editor.findViewById(R.id.eSpriteGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.eSpritePreview).performClick();
        idle();
        assertEquals(View.GONE, grid.getVisibility());
        return ReflectionHelpers.getField(editor, "mSelectedSprite");
    }

    private static void touch(View view, float y) {
        // A down and an up at x=1 and the given y, both at time 0, form a tap; y is in the view's
        // own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        idle();
    }

    private String name(Sprite sprite) {
        // Gives names such as f_glass2, so tests can tell which image a sprite shows.
        return mContext.getResources().getResourceEntryName(sprite.getResId());
    }

    @Test
    public void memberPicksAPictureAddsGlassesAndUseHandsTheFlattenedPictureToTheParameters() throws Exception {
        assertTrue(Host.login("anna", "anna123"));
        PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        feed.findViewById(R.id.btnMakePhoto).performClick();
        // Item 1 of the source dialog leads to the gallery pick request that picked() answers.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        PhotoEditorActivity editor = picked(show(PhotoEditorActivity.class, shadowOf(feed).getNextStartedActivity()), picture(1200, 900));

        Sprite glasses = add(editor, R.id.eShowGlass, 2); // none on the photo yet: the picker opens
        // Picker position 2 yields the f_glass2 image.
        assertEquals("f_glass2", name(glasses));
        editor.findViewById(R.id.abUseButton).performClick();

        // What the GPU is handed: the loaded picture with the glasses drawn in its middle.
        assertEquals(Arrays.asList(1200, 900), Arrays.asList(Renderer.sSaved.getWidth(), Renderer.sSaved.getHeight()));
        // The corner keeps the plain picture colour while the centre differs, so the glasses were
        // painted into the bitmap handed to the GPU.
        assertNotEquals(Renderer.sSaved.getPixel(20, 20), Renderer.sSaved.getPixel(600, 450));
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(UploadParameterActivity_.class.getName(), next.getComponent().getClassName());
        // The flattened picture goes on by path to the parameters screen, and the editor closes.
        assertTrue(next.getStringExtra("pathToImg").endsWith("/SyvaTo/temp.jpg"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void parametersWithACharityUploadThePhotoFirstInMyPhotosAndTheFeed() throws Exception {
        assertTrue(Host.login("anna", "anna123"));
        ActivityController<UploadParameterActivity_> form = Robolectric.buildActivity(UploadParameterActivity_.class,
                new Intent(mContext, UploadParameterActivity_.class).putExtra("pathToImg", picture(400, 300).getPath())).setup();
        TextView charity = (TextView) form.get().findViewById(R.id.setCharityText);
        assertEquals("No charity", charity.getText().toString());
        form.get().findViewById(R.id.setCharity).performClick();
        ChoiceOfCharityActivity_ choice = show(ChoiceOfCharityActivity_.class, shadowOf(form.get()).getNextStartedActivity());
        ListView charities = (ListView) choice.findViewById(R.id.chCharityList);
        // The charity list starts with row 0 checked, matching the "No charity" label.
        assertEquals(0, charities.getCheckedItemPosition());
        // Row 2 is the charity that ends up as charity id 2 on the uploaded photo.
        shadowOf(charities).performItemClick(2);
        assertTrue(choice.isFinishing());
        // The label only changes after the form is paused and resumed once the picker has
        // finished.
        form.pause().resume();
        assertEquals("Animal Shelter", charity.getText().toString());

        ((EditText) form.get().findViewById(R.id.uDescription)).setText("Blue sky");
        form.get().u18.setChecked(true);
        form.get().findViewById(R.id.uDone).performClick();
        UploadProgressActivity_ progress = show(UploadProgressActivity_.class, shadowOf(form.get()).getNextStartedActivity());
        assertTrue(Host.await(progress::isFinishing));
        // A finished upload is recorded in the isPhotoUpload preferences as the string "true".
        assertEquals("true", mContext.getSharedPreferences("isPhotoUpload", Context.MODE_PRIVATE).getString("photo", null));
        GridView mine = (GridView) Host.open(MyPhotoActivity_.class, shadowOf(progress).getNextStartedActivity())
                .findViewById(R.id.gridListView);
        assertTrue(Host.await(() -> mine.getAdapter().getCount() > 0
                && "Blue sky".equals(((Photo) mine.getAdapter().getItem(0)).getDescription())));
        Photo sent = (Photo) mine.getAdapter().getItem(0);
        // isMature 1 from the checked u18 box, security 0, and charity 2 from row 2.
        assertEquals(Arrays.asList("1", "0", "2"), Arrays.asList(sent.getIsMature(), sent.getSecurity(), sent.getCharityId()));
        ListView feed = (ListView) Host.open(PhotoListActivity.class, null).findViewById(R.id.photo_list);
        // The new photo must head the feed, at the first position after its header views.
        assertTrue(Host.await(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > feed.getHeaderViewsCount()
                && sent.getId().equals(((Photo) feed.getAdapter().getItem(feed.getHeaderViewsCount())).getId())));
    }

    @Test
    public void aRefusedUploadSaysSoAndRetrySendsItAgain() throws Exception {
        assertTrue(Host.login("boris", "boris123"));
        // An empty file is refused by the server. The first attempt shows upFailed and hides the
        // progress bar.
        File empty = File.createTempFile("empty", ".jpg", mContext.getCacheDir());
        UploadProgressActivity_ progress = show(UploadProgressActivity_.class, new Intent(mContext, UploadProgressActivity_.class)
                .putExtra("pathToImg", empty.getPath()).putExtra("description", "").putExtra("isMature", "0").putExtra("security", "0"));
        TextView status = (TextView) progress.findViewById(R.id.upStatus);
        assertTrue(Host.await(() -> mContext.getString(R.string.upFailed).equals(status.getText().toString())));
        assertEquals(View.GONE, progress.findViewById(R.id.upProgress).getVisibility());

        // Filling the same path with a real JPEG lets the retry succeed. The status switches to
        // upUploading within the click, and success leads to My photos.
        Files.copy(picture(300, 200).toPath(), empty.toPath(), StandardCopyOption.REPLACE_EXISTING);
        progress.findViewById(R.id.upRetry).performClick();
        assertEquals(mContext.getString(R.string.upUploading), status.getText().toString());
        assertTrue(Host.await(progress::isFinishing));
        assertEquals(MyPhotoActivity_.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachFilterPositionSetsItsLookAndAFilteredPhotoIsSaved() throws Exception {
        PhotoEditorActivity editor = picked(editor(PhotoEditorActivity.GALLERY_TYPE), picture(600, 400));
        GPUImageView gpu = (GPUImageView) editor.findViewById(R.id.gpuimage);
        // The twelve filter buttons sit two levels below eFilterList, in the first child's first
        // child.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.eFilterList)).getChildAt(0)).getChildAt(0);
        // Position 0 is the plain pass-through GPUImageFilter, and position 11 starts with a
        // screen blend. Positions 1 to 10 map in order to TypeOfCurves values 0 to 9; for example,
        // position 3 must carry the control points of values()[2]. For a filter group, its first
        // filter is the one compared.
        for (int position = 0; position < 12; position++) {
            row.getChildAt(position).performClick();
            GPUImageFilter look = gpu.getFilter();
            GPUImageFilter first = look instanceof GPUImageFilterGroup ? ((GPUImageFilterGroup) look).getFilters().get(0) : look;
            if (position == 0) {
                assertEquals(GPUImageFilter.class, look.getClass());
            } else if (position == 11) {
                assertTrue(first instanceof GPUImageScreenBlendFilter);
            } else {
                GPUImageFilter curve = ToneCurveFilter.getToneCurveFilter(ToneCurveFilter.TypeOfCurves.values()[position - 1]);
                assertEquals("position " + position, Arrays.toString(ReflectionHelpers.<Object[]>getField(curve, "mRgbCompositeControlPoints")),
                        Arrays.toString(ReflectionHelpers.<Object[]>getField(first, "mRgbCompositeControlPoints")));
            }
        }
        editor.findViewById(R.id.abUseButton).performClick();
        // With a filter set, Use goes through the GPU save, which receives the full 600-pixel-wide
        // picture.
        assertEquals(600, Renderer.sSaved.getWidth());
    }

    @Test
    public void spritesAreAddedChangedAndRemovedAndABubbleTakesItsText() throws Exception {
        PhotoEditorActivity editor = picked(editor(PhotoEditorActivity.GALLERY_TYPE), picture(1200, 900));
        ViewGroup canvas = (ViewGroup) editor.findViewById(R.id.eRelativeLayoutImage);
        // Glasses from position 0, then a mustache from position 1, which becomes the selected
        // sprite.
        Sprite glasses = add(editor, R.id.eShowGlass, 0);
        Sprite mustache = add(editor, R.id.eShowMustache, 1);
        // Only the selected sprite's type has a clickable change button.
        assertTrue(editor.findViewById(R.id.eChangeMustacheImg).isClickable());
        assertFalse(editor.findViewById(R.id.eChangeGlassImg).isClickable());

        // Tapping the glasses selects them, so the change picker swaps their image in place: the
        // same sprite now shows f_glass5 and the canvas still holds three children.
        touch(glasses, 1);
        assertEquals(glasses, add(editor, R.id.eChangeGlassImg, 5));
        assertEquals("f_glass5", name(glasses));
        assertEquals(3, canvas.getChildCount());

        // Removal asks for confirmation; once confirmed, the glasses leave the canvas and the
        // selection falls back to the remaining mustache.
        editor.findViewById(R.id.eRemoveGlassImg).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, canvas.indexOfChild(glasses));
        assertEquals(mustache, ReflectionHelpers.getField(editor, "mSelectedSprite"));
        editor.findViewById(R.id.eShowGlass).performClick(); // no glasses left: the picker opens again
        assertEquals(View.VISIBLE, editor.findViewById(R.id.eSpriteGrid).getVisibility());
        editor.onBackPressed(); // closes the picker, not the editor
        assertFalse(editor.isFinishing());
        // Adding a bubble opens a dialog that asks for its text.
        Bubble bubble = (Bubble) add(editor, R.id.eShowBubble, 3);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Hello from the lake, where the water is calm and blue all day");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The text is cut to its first 50 characters plus "...": here it ends at the "b" of
        // "blue".
        assertEquals("Hello from the lake, where the water is calm and b...", bubble.getText());
        // eTextFormatter mirrors the selected bubble's text.
        assertEquals(bubble.getText(), ((TextView) editor.findViewById(R.id.eTextFormatter)).getText().toString());
        touch(bubble, 1); // a second tap on the selected bubble asks for its text again
        assertNotEquals(ask, ShadowDialog.getLatestDialog());

        // Dismissing the text dialog leaves the new bubble without text; changing its style keeps
        // that empty text instead of taking the other bubble's.
        Bubble other = (Bubble) add(editor, R.id.eAddBubble, 5);
        ShadowDialog.getLatestDialog().dismiss(); // no text for this one
        assertEquals(other, add(editor, R.id.eChangeBubbleImg, 7)); // another style: drawn with its own text
        assertEquals("", ((TextView) editor.findViewById(R.id.eTextFormatter)).getText().toString());
    }

    /** Width and height of what is not white. */
    private static int[] drawnSize(Bitmap flat) {
        int w = flat.getWidth();
        int[] px = new int[w * flat.getHeight()];
        flat.getPixels(px, 0, w, 0, 0, w, flat.getHeight());
        // Minimums start above any real value and maximums at -1, so one non-white pixel at (5, 2)
        // gives {1, 1}. An all-white bitmap gives negative sizes.
        int minX = w, maxX = -1, minY = px.length, maxY = -1;
        for (int i = 0; i < px.length; i++) {
            if (px[i] != Color.WHITE) {
                // In the row-major array, i % w is the column and i / w is the row.
                minX = Math.min(minX, i % w);
                maxX = Math.max(maxX, i % w);
                minY = Math.min(minY, i / w);
                maxY = Math.max(maxY, i / w);
            }
        }
        return new int[]{maxX - minX + 1, maxY - minY + 1};
    }

    @Test
    public void theFlattenedPictureScalesStickersAlongEachAxisByItsOwnCoefficient() throws Exception {
        PhotoEditorActivity editor = picked(editor(PhotoEditorActivity.GALLERY_TYPE), picture(1200, 900));
        Sprite glasses = add(editor, R.id.eShowGlass, 0);
        // Pure white lets drawnSize measure exactly the sticker's pixels.
        Bitmap white = Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // setCoefficient is static on Sprite, so each call changes the scaling that the next
        // overlay uses. Doubling only the x coefficient must double the drawn width and keep the
        // height, within 4 pixels for rounding at the edges.
        Sprite.setCoefficient(1, 1);
        int[] even = drawnSize(Sprite.overlayBitmapAndSprite(0, 0, white, Arrays.asList(glasses)));
        Sprite.setCoefficient(2, 1);
        int[] wide = drawnSize(Sprite.overlayBitmapAndSprite(0, 0, white, Arrays.asList(glasses)));
        assertEquals(2 * even[0], wide[0], 4);
        assertEquals(even[1], wide[1], 4);
    }

    @Test
    public void seekBarsTurnAndScaleTheSelectedSpriteAndFollowTheSelection() throws Exception {
        PhotoEditorActivity editor = picked(editor(PhotoEditorActivity.GALLERY_TYPE), picture(1200, 900));
        android.widget.SeekBar rotate = (android.widget.SeekBar) editor.findViewById(R.id.eRotate);
        android.widget.SeekBar scale = (android.widget.SeekBar) editor.findViewById(R.id.eScale);
        Sprite glasses = add(editor, R.id.eShowGlass, 0);
        // The bars are handled as turned on their side. The track length comes from the height
        // minus the left and right paddings, and touches are given as y measured up from the
        // bottom edge. So 0.75 of the track on rotation gives progress 750, and 0.4 on scale gives
        // 400.
        int track = rotate.getHeight() - rotate.getPaddingLeft() - rotate.getPaddingRight();
        touch(rotate, rotate.getHeight() - rotate.getPaddingLeft() - 0.75f * track);
        touch(scale, scale.getHeight() - scale.getPaddingLeft() - 0.4f * track);
        // Progress 750 turns the sprite to 90 degrees, and scale progress 400 gives scale 1.
        assertEquals(90f, glasses.getRotation(), 0.01f);
        assertEquals(1f, glasses.getScale(), 0.001f);

        Sprite mustache = add(editor, R.id.eShowMustache, 0);
        // A newly added sprite shows the rotation midpoint of 500.
        assertEquals(500, rotate.getProgress());
        // The scale bar maps progress as scale × 500 − 100; for example, scale 1 gives 400.
        assertEquals((int) (mustache.getScale() * 500 - 100), scale.getProgress());
        touch(glasses, 1);
        // Selecting the glasses again restores their own bar values.
        assertEquals(Arrays.asList(750, 400), Arrays.asList(rotate.getProgress(), scale.getProgress()));
    }

    @Test
    public void cancelClosesTheEditorAndACaptureWithoutAPictureAsksAgain() throws Exception {
        // LOW quality limits how large a loaded capture may be.
        YgSettings.getInstance(mContext).setPhotoQuality(Const.Quality.LOW);
        // As on a device, the app's external files lie under the external storage (Android/data/...).
        ShadowEnvironment.setExternalStorageDirectory(mContext.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        PhotoEditorActivity editor = editor(PhotoEditorActivity.CAMERA_TYPE);
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A capture that comes back without a picture makes the editor ask for a new capture.
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme()); // Android 7+ refuses to hand out a file Uri
        // The content Uri's last segment names the file the camera would write under the app's
        // external Pictures dir; the test writes the picture there itself.
        File taken = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.copy(picture(1200, 900).toPath(), taken.toPath());
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        Bitmap loaded = ReflectionHelpers.getField(((GPUImageView) editor.findViewById(R.id.gpuimage)).getGPUImage(), "mCurrentBitmap");
        // The 1200x900 capture is scaled down to 640x480, keeping its 4:3 shape.
        assertEquals(Arrays.asList(640, 480), Arrays.asList(loaded.getWidth(), loaded.getHeight())); // within LOW quality
        editor.findViewById(R.id.abUseButton).performClick(); // untouched: the photo goes on as it is
        // Unchanged, the photo skips the GPU save: sSaved stays null, and the captured file's own
        // path goes on.
        assertNull(Renderer.sSaved);
        assertEquals(taken.getPath(), shadowOf(editor).getNextStartedActivity().getStringExtra("pathToImg"));

        PhotoEditorActivity cancelled = editor(PhotoEditorActivity.GALLERY_TYPE);
        // Cancelling the gallery pick closes the editor.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void stickersGoOverTheFaceTheDeviceFinds() throws Exception {
        // A face centred at (500, 400) with eyes 100 pixels apart in a 1000-wide picture.
        Faces.sFace = new float[]{500, 400, 100};
        PhotoEditorActivity editor = picked(editor(PhotoEditorActivity.GALLERY_TYPE), picture(1000, 750));
        // Converts view pixels to picture pixels, since the view shows the picture scaled to its
        // own width.
        float toImage = 1000f / editor.findViewById(R.id.gpuimage).getWidth();
        Sprite glasses = add(editor, R.id.eShowGlass, 0);
        assertEquals(0.48f, glasses.getScale(), 0.001f); // 2.4 eye distances wide
        // The glasses' centre must fall on the face's x, within 20 picture pixels.
        assertEquals(500, (glasses.getX() + glasses.getMeasuredWidth() / 2f) * toImage, 20);
        assertTrue(add(editor, R.id.eShowBubble, 0).getX() * toImage < 500 - 100); // even bubbles: left of the face
        // The second bubble, from eAddBubble, goes right of the face by more than one eye
        // distance.
        assertTrue(add(editor, R.id.eAddBubble, 1).getX() * toImage > 500 + 100);
    }
}
