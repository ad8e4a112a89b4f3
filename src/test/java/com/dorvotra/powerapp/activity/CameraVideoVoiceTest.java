/*
 * Robolectric tests of the pexCamera, pexVideo and pexVoice services, run against a root window
 * opened on index.html before each test. The tests play the device's part: they take the intents
 * the window starts for result, write the files a camera or picker would leave, call the capture
 * activities' callbacks with test-made images or preview frames, and return results with
 * receiveResult. Each test then reads the javascript: URL last loaded into the WebView of sid 1 to
 * see which page callback ran. Image bounds are decoded to check rotation and scaling, and
 * playback and recording are checked through Robolectric's MediaPlayer and MediaRecorder shadows.
 */
package com.dorvotra.powerapp.activity;

import static com.dorvotra.powerapp.TestApp.await;
import static com.dorvotra.powerapp.TestApp.idle;
import static com.dorvotra.powerapp.TestApp.loaded;
import static com.dorvotra.powerapp.TestApp.service;
import static com.dorvotra.powerapp.TestApp.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dorvotra.csrcapp.R;
import com.dorvotra.powerapp.AppTestRunner;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.service.PowerCamera;
import com.dorvotra.powerapp.service.PowerVideo;
import com.dorvotra.powerapp.service.PowerVoice;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.activity.MipcaActivityCapture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Camera, ID photo, crop, album, QR scan, video and voice; the device's shadows are fed what the test made. */
@RunWith(AppTestRunner.class)
public class CameraVideoVoiceTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The controller is kept so the voice test can pause, stop and destroy the root window.
     */
    private ActivityController<WindowActivity> rootWindow;
    private WindowActivity root;
    private PowerCamera camera;

    /** The device's media store, which Android asks to scan a file:// capture target of an app made for SDK 22. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * Answers any call with a Bundle whose EXTRA_STREAM is a file Uri built from arg, so a
         * scan request gets back the path it named.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations are not used by these tests; they answer null or 0.
         */
        @Override
        public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void openRoot() {
        // Registered under MediaStore.AUTHORITY before the window opens, so media store requests
        // made during capture reach this stub.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // window builds and sets up WindowActivity from an intent with these extras, then idles
        // 300 ms of looper time.
        rootWindow = window("root", "index.html");
        root = rootWindow.get();
        camera = service("pexCamera");
    }

    /**
     * A fresh TYPE_INT_RGB image is all black; only its size matters here, encoded as JPEG bytes
     * through ImageIO.
     */
    private static byte[] jpeg(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * The EXIF orientation tag is written after the bytes, so the code under test sees a rotation
     * such as ORIENTATION_ROTATE_90 on a plain image.
     */
    private static void writeJpeg(String path, int w, int h, int orientation) throws IOException {
        Files.write(new File(path).toPath(), jpeg(w, h));
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
    }

    /**
     * inJustDecodeBounds reads only the header, so {width, height} comes back without decoding
     * pixels.
     */
    private static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[] {o.outWidth, o.outHeight};
    }

    /**
     * Each call takes the next intent the root started for result, so calls must follow the order
     * in which the services launch.
     */
    private Intent started() {
        return shadowOf(root).getNextStartedActivityForResult().intent;
    }

    @Test
    public void photoIsTurnedUprightScaledAndHandedToThePage() throws Exception {
        String path = tmp.getRoot() + "/shots/a/photo.jpg";
        // A last argument of 100 is read as the longest side: 400x200 tagged ROTATE_90 becomes
        // 200x400 upright, then 50x100.
        camera.open(1, path, false, 80, 100);
        Intent capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(Uri.fromFile(new File(path)), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeJpeg(path, 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(root).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // await polls because the page callback can be loaded after receiveResult returns.
        String done = "javascript:javascript:PowerCamera.onPhoto(\"" + path + "\");";
        assertEquals(done, await(1, done));
        assertArrayEquals("upright, longest side 100", new int[] {50, 100}, size(path));

        // A last argument of 0.5 is a factor: 400x200 with normal orientation becomes 200x100.
        camera.open(1, path, false, 80, 0.5f);
        capture = started();
        writeJpeg(path, 400, 200, ExifInterface.ORIENTATION_NORMAL);
        // Loading a different URL first means the next await cannot pass on the previous round's
        // identical callback URL.
        root.execScript(root.getWebView("root"), "marker()");
        shadowOf(root).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(done, await(1, done));
        assertArrayEquals("a scale up to 1 is a factor", new int[] {200, 100}, size(path));

        // With the third argument true the file must stay byte for byte as written.
        camera.open(1, path, true, 80, 100);
        capture = started();
        byte[] original = jpeg(300, 100);
        Files.write(new File(path).toPath(), original);
        root.execScript(root.getWebView("root"), "marker()");
        shadowOf(root).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(done, await(1, done));
        assertArrayEquals("the original is kept", original, Files.readAllBytes(new File(path).toPath()));

    }

    @Test
    public void idPhotoShootsRetriesAndIsUsed() throws Exception {
        // The size list goes on the front camera's Parameters, and the later asserts read the same
        // object, so they see the size the activity picked.
        Camera device = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera.Parameters params = device.getParameters();
        params.set("picture-size-values", "640x480,1920x1080,1280x720,2048x1536,800x600");
        device.release();

        String path = tmp.getRoot() + "/id/face.jpg";
        camera.openIdenPhoto(1, path, false, 90, 0.5f);
        Intent open = started();
        // The save path reaches the activity as the "SAVEPATH" extra.
        assertEquals(path, open.getStringExtra("SAVEPATH"));
        IdenPhotoActivity id = Robolectric.buildActivity(IdenPhotoActivity.class, open).setup().get();
        SurfaceView preview = id.findViewById(R.id.surfaceview);
        // Robolectric delivers no surface callback, so the test calls surfaceCreated itself to
        // start the preview.
        id.surfaceCreated(preview.getHolder());
        // Of the five sizes only 1920x1080 and 2048x1536 are over 1000 high; 2048x1536 is the
        // tallest.
        assertEquals("the tallest size over 1000 high", 2048, params.getPictureSize().width);
        assertEquals(1536, params.getPictureSize().height);

        id.findViewById(R.id.start).performClick();
        // The callback is given a 300x200 JPEG as if the camera had taken it; 200x300 on disk
        // shows the image was turned upright.
        id.jpegCallback.onPictureTaken(jpeg(300, 200), null);
        assertArrayEquals("front camera turned upright", new int[] {200, 300}, size(path));
        assertEquals(View.VISIBLE, id.findViewById(R.id.showPhoto).getVisibility());
        assertEquals(View.VISIBLE, id.findViewById(R.id.usePhoto).getVisibility());
        // Retry hides the shown photo and brings the shoot button back.
        id.findViewById(R.id.reTry).performClick();
        assertEquals(View.INVISIBLE, id.findViewById(R.id.showPhoto).getVisibility());
        assertEquals(View.VISIBLE, id.findViewById(R.id.start).getVisibility());

        id.findViewById(R.id.start).performClick();
        id.jpegCallback.onPictureTaken(jpeg(300, 200), null);
        // Use finishes with RESULT_OK and the saved path in the "videopath" extra.
        id.findViewById(R.id.usePhoto).performClick();
        assertTrue(id.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(id).getResultCode());
        assertEquals("the saved photo", path, shadowOf(id).getResultIntent().getStringExtra("videopath"));
        // The activity's result is handed to the root by hand, as Android would deliver it.
        shadowOf(root).receiveResult(open, Activity.RESULT_OK, shadowOf(id).getResultIntent());
        String done = "javascript:javascript:PowerCamera.onPhoto(\"" + path + "\");";
        assertEquals(done, await(1, done));
        // Factor 0.5 applied to the 200x300 photo gives 100x150.
        assertArrayEquals(new int[] {100, 150}, size(path));

        // A second activity from the same intent checks the camera switch and the back button.
        IdenPhotoActivity back = Robolectric.buildActivity(IdenPhotoActivity.class, open).setup().get();
        back.surfaceCreated(((SurfaceView) back.findViewById(R.id.surfaceview)).getHolder());
        back.findViewById(R.id.changeCamera).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        back.findViewById(R.id.button_back).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void cropAndAlbumCallThePageBack() throws Exception {
        String path = tmp.getRoot() + "/crop.jpg";
        // The two trailing 1s become the crop's aspect extras.
        camera.cut(1, path, 1, 1);
        Intent crop = started();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("file://" + path, crop.getDataString());
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        shadowOf(root).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // loaded is enough here without await, since the callback is expected once the looper
        // idles.
        assertEquals("javascript:javascript:PowerCamera.onCut(\"" + path + "\");", loaded(1));

        String chosen = tmp.getRoot() + "/chosen.jpg";
        // 300x600 tagged ROTATE_270 is 600x300 upright, which the album path brings down to 60x30.
        writeJpeg(chosen, 300, 600, ExifInterface.ORIENTATION_ROTATE_270);
        String saved = tmp.getRoot() + "/saved.jpg";
        camera.openAlbum(1, 80, 60, saved);
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries the chosen file's Uri as its data, as a gallery would.
        shadowOf(root).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(chosen))));
        assertEquals("javascript:javascript:PowerCamera.onAlbum(\"" + saved + "\");", loaded(1));
        assertArrayEquals(new int[] {60, 30}, size(saved));
    }

    @Test
    public void qrCodeInACameraFrameReachesThePage() throws Exception {
        camera.scanQrCode(1);
        Intent scan = started();
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        // The capture activity is built from the scan intent so its result can be handed back to
        // the root.
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();

        // The default camera's preview size sets both the frame size and the QR side.
        Camera device = Camera.open();
        Camera.Size preview = device.getParameters().getPreviewSize();
        // The text holds a quote, a newline and a backslash to exercise escaping; the matrix is
        // preview.height square.
        BitMatrix code = new QRCodeWriter().encode("say \"hi\"\nC:\\x", BarcodeFormat.QR_CODE, preview.height, preview.height);
        // A YUV 4:2:0 preview frame has 1.5 bytes per pixel: a full luminance plane, then chroma
        // at half size.
        byte[] frame = new byte[preview.width * preview.height * 3 / 2];
        for (int y = 0; y < preview.height; y++) {
            for (int x = 0; x < preview.width; x++) {
                // Only luminance is filled: set modules are 0 (dark), every other pixel is 255,
                // including the columns right of the code; chroma stays 0.
                frame[y * preview.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        device.release();
        // An all-zero frame has no code, so the activity must stay open.
        capture.onPreviewFrame(new byte[frame.length], device);
        assertTrue("a frame without a code is passed over", !capture.isFinishing());
        capture.onPreviewFrame(frame, device);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        shadowOf(root).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // The page gets the text as a JavaScript string literal: the quote becomes \", the newline
        // \n and the backslash \\.
        assertEquals("javascript:javascript:PowerCamera.onScanCode(\"say \\\"hi\\\"\\nC:\\\\x\");", loaded(1));
    }

    @Test
    public void videoRecordsAtItsQualityAndIsHandedBackAndPlayed() throws Exception {
        PowerVideo video = service("pexVideo");
        // The arguments are the sid, quality 3 and a limit of 10; the quality reaches the recorder
        // activity as the "quality" extra.
        video.open(1, 3, 10);
        Intent open = started();
        assertEquals(3, open.getIntExtra("quality", 0));
        RecordVideoActivity rec = Robolectric.buildActivity(RecordVideoActivity.class, open).setup().get();
        rec.surfaceCreated(((SurfaceView) rec.findViewById(R.id.surfaceview)).getHolder());

        rec.findViewById(R.id.start).performClick();
        // The recorder is private, so it is read through reflection.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(rec, "mediarecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Quality 3 maps to 3,000,000 bits per second; the next test covers 2 and 1.
        assertEquals(3000000, recorder.getVideoEncodingBitRate());
        Camera.Size preview = recorder.getCamera().getParameters().getPreviewSize();
        assertEquals(preview.width, recorder.getVideoWidth());
        String path = rec.getExternalCacheDir().getAbsolutePath() + "/powervideo.mp4";
        assertEquals(path, recorder.getOutputPath());

        rec.findViewById(R.id.changeCamera).performClick();
        // Switching cameras while recording is refused with this toast.
        assertEquals("录像中无法切换", ShadowToast.getTextOfLatestToast());
        rec.findViewById(R.id.stop).performClick();
        assertEquals(View.VISIBLE, rec.findViewById(R.id.recOk).getVisibility());
        rec.findViewById(R.id.recOk).performClick();
        assertTrue(rec.isFinishing());
        shadowOf(root).receiveResult(open, Activity.RESULT_OK, shadowOf(rec).getResultIntent());
        assertEquals("javascript:javascript:PowerVideo.onGetVideo(\"" + path + "\");", loaded(1));

        // Playback is started without a result, so it is read with getNextStartedActivity.
        video.play(1, path);
        Intent play = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(Uri.fromFile(new File(path)), play.getData());
    }

    @Test
    public void lowerVideoQualitiesTheCameraSwitchAndTheTimeLimit() throws Exception {
        PowerVideo video = service("pexVideo");
        // Each pair is a quality and the bit rate expected for it; quality 1 leaves the shadow
        // reading 0.
        int[][] cases = {{2, 750000}, {1, 0}};
        for (int[] c : cases) {
            video.open(1, c[0], 10);
            RecordVideoActivity rec = Robolectric.buildActivity(RecordVideoActivity.class, started()).setup().get();
            rec.surfaceCreated(((SurfaceView) rec.findViewById(R.id.surfaceview)).getHolder());
            // Each recorder activity opens the front camera first, and the switch button moves it
            // to the back one.
            assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
            rec.findViewById(R.id.changeCamera).performClick();
            assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
            rec.findViewById(R.id.start).performClick();
            ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(rec, "mediarecorder"));
            assertEquals(c[1], recorder.getVideoEncodingBitRate());
            // The limit runs on looper time: at 9.9 s the recorder still records, and the next 100
            // ms reaches 10 s, where recording stops.
            idle(9900);
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
            idle(100);
            assertEquals("stopped by itself at the page's limit", View.VISIBLE, rec.findViewById(R.id.recOk).getVisibility());
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void cameraScreensLeftAndReturnedTo() throws Exception {
        PowerVideo video = service("pexVideo");
        // A limit of 0 is used here; the test expects recording to continue until the screen is
        // left.
        video.open(1, 3, 0);
        ActivityController<RecordVideoActivity> recording = Robolectric.buildActivity(RecordVideoActivity.class, started()).setup();
        RecordVideoActivity rec = recording.get();
        SurfaceHolder holder = ((SurfaceView) rec.findViewById(R.id.surfaceview)).getHolder();
        rec.surfaceCreated(holder);
        rec.findViewById(R.id.start).performClick();
        MediaRecorder recorder = (MediaRecorder) field(rec, "mediarecorder");
        // pause, surfaceDestroyed, then stop follow the order Android uses when the screen is
        // left, after which the recorder must be released and the OK button shown.
        recording.pause();
        rec.surfaceDestroyed(holder);
        recording.stop();
        assertEquals("the recording ends with its screen", ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.recOk).getVisibility());
        // restart, start and resume, then a new surface, must bring the preview back.
        recording.restart().start().resume();
        rec.surfaceCreated(holder);
        assertTrue("the preview is back", shadowOf((Camera) field(rec, "mCamera")).isPreviewing());

        // The same leave-and-return round is checked on the ID photo screen.
        camera.openIdenPhoto(1, tmp.getRoot() + "/face.jpg", false, 90, 1);
        ActivityController<IdenPhotoActivity> shooting = Robolectric.buildActivity(IdenPhotoActivity.class, started()).setup();
        IdenPhotoActivity id = shooting.get();
        holder = ((SurfaceView) id.findViewById(R.id.surfaceview)).getHolder();
        id.surfaceCreated(holder);
        shooting.pause();
        id.surfaceDestroyed(holder);
        shooting.stop().restart().start().resume();
        id.surfaceCreated(holder);
        assertTrue("the preview is back", shadowOf((Camera) field(id, "mCamera")).isPreviewing());
    }

    @Test
    public void voiceRecordsAndPlaysToItsEnd() throws Exception {
        PowerVoice voice = service("pexVoice");
        // Recording and stopping at once still yields the record.3gp path in the external cache.
        voice.record(1);
        voice.stopRecord(1);
        String path = root.getExternalCacheDir().getAbsolutePath() + "/record.3gp";
        assertEquals("javascript:javascript:PowerVoice.onGetVoice(\"" + path + "\");", loaded(1));

        // The shadow reports a 1000 ms duration with no preparation delay for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        voice.play(1, path);
        MediaPlayer first = (MediaPlayer) field(voice, "mPlayer");
        // The marker shows whether onPlayEnd has arrived: at 500 ms it has not.
        root.execScript(root.getWebView("root"), "marker()");
        idle(500);
        assertEquals("javascript:marker()", loaded(1));
        // 500 plus 600 ms passes the 1000 ms end, so onPlayEnd must be loaded.
        idle(600);
        assertEquals("javascript:javascript:PowerVoice.onPlayEnd();", loaded(1));
        assertEquals("released at its end", ShadowMediaPlayer.State.END, shadowOf(first).getState());

        String broken = tmp.getRoot() + "/broken.3gp";
        // The shadow throws this IOException for the path, yet the page must still get onPlayEnd.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unplayable"));
        root.execScript(root.getWebView("root"), "marker()");
        voice.play(1, broken);
        assertEquals("javascript:javascript:PowerVoice.onPlayEnd();", loaded(1));
        assertNull("the failed player is released", field(voice, "mPlayer"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        voice.play(1, path);
        MediaPlayer replaced = (MediaPlayer) field(voice, "mPlayer");
        // Playing again while a player exists must release the earlier one.
        voice.play(1, path);
        assertEquals("a second play releases the first", ShadowMediaPlayer.State.END, shadowOf(replaced).getState());
        // After stopPlay, 2000 ms must pass without an onPlayEnd.
        voice.stopPlay(1);
        root.execScript(root.getWebView("root"), "marker()");
        idle(2000);
        assertEquals("stopped before its end", "javascript:marker()", loaded(1));

        voice.play(1, path);
        // The window is destroyed while the sound plays, and the end comes after that.
        rootWindow.pause().stop().destroy();
        idle(2000); // it ends after its window is gone
        // Reaching this line shows that idling past the end raised no exception.
        assertTrue(PowerApplication.getInstance() != null);
    }
}
