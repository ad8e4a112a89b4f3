/*
 * Connects page JavaScript to image capture, cropping, album picking and QR scanning. Each
 * JS-facing method stores the caller's sid and options in fields, then starts an activity under a
 * WindowActivity request code. The matching on* callbacks are not called within this class; they
 * read those same fields, process the result and reply by running a PowerCamera.on* script in that
 * sid's WebView. All requests share one set of fields, so a request started before the previous
 * result arrives replaces its sid, paths and options. Photo and album images are rotated by their
 * EXIF orientation, scaled and re-saved as JPEG.
 */
package com.dorvotra.powerapp.service;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.mining.app.zxing.activity.MipcaActivityCapture;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.IdenPhotoActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 摄像头：JS调用
 *
 */
public class PowerCamera extends BaseService{
    /**
     * 当前JS的SID
     */
    private int mCurrentSid = -1;
    
    /**
     * 当前保存路径
     */
    private String mCurrentSavePath = "";
    
    /**
     * 是否保留原始图片  true:不做处理 false:压缩缩放后覆盖保存
     */
    private boolean mBOrgImg = false;
    
    /**
     * 裁剪图片路径
     */
    private String mCutImgPath = "";
    
    /**
     * 选择图片的路径
     */
    private String mAlbumPath = "";
    
    /**
     * 质量
     */
    private int mQuality;

    /**
     * 图片缩放
     */
    private float mScale;
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 拍照
     * @param sid
     * @param savePath 存储路径
     */
    @JavascriptInterface
    public void open(int sid, String savePath, boolean bOrgImg, int quality, float scale)
    {
        //创建路径
        int nPos = savePath.indexOf(File.separator);
        // Walks each separator in savePath and creates the prefix that ends there. For /a/b/c.jpg
        // it tries /, /a/ and /a/b/ in turn. The text after the last separator is taken as the
        // file name and is not created. mkdir results are ignored.
        while (nPos >= 0)
        {
            String sDir = savePath.substring(0, nPos+1);
            File fDir = new File(sDir);
            if (fDir.isDirectory() == false)
            {
                fDir.mkdir();
            }
            
            nPos = savePath.indexOf(File.separator, nPos+1);
        }
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the image to savePath, and onActivityResult
        // later reads it back from there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(savePath)));
        // These are kept for onActivityResult, which runs after the camera returns and takes no
        // arguments.
        mCurrentSid = sid;
        mCurrentSavePath = savePath;
        mBOrgImg = bOrgImg;
        mQuality = quality;
        mScale = scale;
        
        getActivity(sid).startActivityForResult(intent, WindowActivity.RESULT_PHOTO_GRAPH);
    }

    /**
     * Follows the same steps as open, but launches IdenPhotoActivity with the path in the SAVEPATH
     * extra instead of the system camera. It uses the same RESULT_PHOTO_GRAPH request code as
     * open.
     */
    @JavascriptInterface
    public void openIdenPhoto(int sid, String savePath, boolean bOrgImg, int quality, float scale){
        //创建路径
        int nPos = savePath.indexOf(File.separator);
        while (nPos >= 0)
        {
            String sDir = savePath.substring(0, nPos+1);
            File fDir = new File(sDir);
            if (fDir.isDirectory() == false)
            {
                fDir.mkdir();
            }

            nPos = savePath.indexOf(File.separator, nPos+1);
        }

        Intent intent = new Intent(getActivity(sid), IdenPhotoActivity.class);
        intent.putExtra("SAVEPATH", savePath);

        mCurrentSid = sid;
        mCurrentSavePath = savePath;
        mBOrgImg = bOrgImg;
        mQuality = quality;
        mScale = scale;

        getActivity(sid).startActivityForResult(intent, WindowActivity.RESULT_PHOTO_GRAPH);
    }
    /**
     * 裁剪图片
     */
    @JavascriptInterface
    public void cut(int sid, String imgPath, int x, int y) {
        // Only the sid and path are kept. onActivityCutResult later reports mCutImgPath without
        // reading any crop result.
        mCurrentSid = sid;
        mCutImgPath = imgPath;

        // The same file Uri is both the input and the output, so the crop replaces the original
        // image in place.
        Uri imageUri = Uri.parse("file://" + imgPath);

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        // The aspect ratio is fixed only when x + y is positive. For example, 1,1 asks for a
        // square crop, while 0,0 leaves the crop free.
        if (x + y > 0) {
            intent.putExtra("aspectX", x);
            intent.putExtra("aspectY", y);
        }
        intent.putExtra("output", imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false); // no face detection
        // With return-data false the cropped bitmap is not placed in the result Intent; the output
        // file holds it instead.
        intent.putExtra("return-data", false);

        getActivity(sid).startActivityForResult(intent, WindowActivity.RESULT_IMG_CUT);
    }

    /**
     * 打开相册
     * @param sid path
     */
    @JavascriptInterface
    public void openAlbum(int sid, int quality, float scale, String savePath) {
        // savePath here is where the processed copy is written, not the picked image. quality and
        // scale replace any values stored by open.
        mCurrentSid = sid;
        mAlbumPath = savePath;
        mQuality = quality;
        mScale = scale;

        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity(sid).startActivityForResult(i, WindowActivity.RESULT_OPEN_ALBUM);
    }

    /**
     * 打开相册结束
     * @param data 数据
     */
    public void onActivityOpenAlbum(Intent data) {
        // A null Intent does nothing, and no JS callback is sent.
        if (data != null) {
            Uri selectedImage = data.getData();
            String picturePath;
            if (!selectedImage.toString().startsWith("file")) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = PowerApplication.getInstance().getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);

                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                picturePath = cursor.getString(columnIndex);

                cursor.close();
            }else{ // file://
                picturePath = selectedImage.toString().replaceFirst("file://", "");
            }

            // 解码
            try {
                // Turns percent escapes such as %20 back into real characters before the file is
                // opened.
                picturePath = URLDecoder.decode(picturePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Bitmap rawBitmap = BitmapFactory.decodeFile(picturePath, null);
            // No PowerCamera.onAlbum call is made on this branch, so the page gets no reply.
            if (rawBitmap == null) { // 图片无法读取或解码
                logger.error("相册图片无法解码, path:" + picturePath);
                return;
            }
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(picturePath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only the three rotate orientations change the angle. Normal, flipped and missing
            // tags (read as 0) leave it at 0.
            int digree = 0;

            if (exif != null) {
                int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (ori) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        digree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        digree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        digree = 270;
                        break;
                }
            }

            Matrix matrix = new Matrix();

            if (digree != 0) {
                matrix.postRotate(digree);
            }

            // A scale above 1 is read as a target pixel size for the longer side and is turned
            // into a ratio. For example, 1024 on a 4000x3000 image gives 1024/4000 = 0.256. Values
            // of 1 or less are used directly as the ratio. The field itself is overwritten with
            // the ratio.
            if (mScale > 1) {
                if (rawBitmap.getWidth() > rawBitmap.getHeight()) {
                    mScale = mScale / rawBitmap.getWidth();
                } else {
                    mScale = mScale / rawBitmap.getHeight();
                }
            }

            matrix.postScale(mScale, mScale);
            // Builds a new bitmap from the whole source through the matrix, so a 90 or 270 degree
            // turn also swaps width and height.
            rawBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);

            // The page hears onAlbum only when the JPEG was written. If the write fails, nothing
            // is sent.
            if (compressAndSaveBitmapToSDCard(rawBitmap, mAlbumPath, mQuality)) {
                WindowActivity windowActivity = (WindowActivity) getActivity(mCurrentSid);
                windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                        "javascript:PowerCamera.onAlbum(\"" + mAlbumPath + "\");");
            }
        }
    }

    /**
     * 裁剪图片结束
     */
    public void onActivityCutResult() {
        // Takes no result data, so the page always gets the path that was given to cut.
        WindowActivity windowActivity = (WindowActivity) getActivity(mCurrentSid);
        windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                "javascript:PowerCamera.onCut(\"" + mCutImgPath + "\");");
    }

    public void onActivityResult(){

        // Decoding, rotating, scaling and writing the JPEG run on a new thread so the calling
        // thread does not wait on large images. The fields it reads are the ones stored by the
        // latest open or openIdenPhoto call.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                WindowActivity windowActivity = (WindowActivity) getActivity(mCurrentSid);

                // If the window for the sid no longer exists, nothing is processed or reported.
                if (windowActivity != null) {
                    if (!mBOrgImg) { // 压缩缩放后覆盖原图
                        //进行图片处理
                        int digree = 0;
                        Bitmap rawBitmap = BitmapFactory.decodeFile(mCurrentSavePath, null);
                        // A missing or undecodable file is reported to the page as an empty path.
                        // Any exception from that script call is swallowed.
                        if (rawBitmap == null)
                        {
                            logger.error("拍照错误，未得到图片, path:" + mCurrentSavePath);
                            try {
                                windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                                        "javascript:PowerCamera.onPhoto(\"\");");
                            }catch (Exception e)
                            {}
                            return;
                        }
                        ExifInterface exif = null;
                        try {
                            exif = new ExifInterface(mCurrentSavePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (exif != null) {
                            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                            switch (ori) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    digree = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    digree = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    digree = 270;
                                    break;
                            }
                        }

                        Matrix matrix = new Matrix();

                        if (digree != 0) {
                            matrix.postRotate(digree);
                        }

                        // Uses the same longer-side rule as the album path. For example, 800 on a
                        // 3000x4000 photo gives 800/4000 = 0.2.
                        if (mScale > 1) {
                            if (rawBitmap.getWidth() > rawBitmap.getHeight()) {
                                mScale = mScale / rawBitmap.getWidth();
                            } else {
                                mScale = mScale / rawBitmap.getHeight();
                            }
                        }

                        matrix.postScale(mScale, mScale);
                        rawBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);

                        // If the write fails, the thread returns without any JS callback.
                        if (false == compressAndSaveBitmapToSDCard(rawBitmap, mCurrentSavePath, mQuality)){
                            return;
                        }
                    }

                    // 通知JAVASCRIPT
                    windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                            "javascript:PowerCamera.onPhoto(\"" + mCurrentSavePath + "\");");
                }
            }
        });

        t.start();

    }

    /**
     *
     * @param rawBitmap 图片bitmap
     * @param fileName 文件路径
     * @return true:成功；false:失败
     */
    private boolean compressAndSaveBitmapToSDCard(Bitmap rawBitmap, String fileName, int quality) {
        // Starts as true, so the result becomes false only when compress reports failure or an
        // IOException is thrown.
        boolean ret = true;

        try {
            File saveFile = new File(fileName);
            // createNewFile leaves an existing file in place. The stream opened next truncates it,
            // so the old contents are replaced.
            saveFile.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(saveFile);

            if (fileOutputStream != null) {
                // The JPEG quality is used as given; Bitmap.compress expects 0 to 100.
                ret = rawBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            }

            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e("error", "压缩图片失败", e);
            ret = false;
        } // catch

        return ret;
    }

    @JavascriptInterface
    public void scanQrCode(int sid){
        mCurrentSid = sid;

        // Launches the scanner activity under RESULT_QR_SCAN, and onActivityQrScan handles its
        // result with the stored sid.
        Intent i = new Intent(getActivity(sid), MipcaActivityCapture.class);
        getActivity(sid).startActivityForResult(i, WindowActivity.RESULT_QR_SCAN);
    }

    public void onActivityQrScan(Intent data)
    {
        // Nothing is sent to the page when there is no result Intent.
        if( data == null){
            return;
        } // if

        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled. For example, ab"c becomes ab\"c and a newline becomes \n, keeping the
        // double-quoted JS string intact.
        String code = data.getExtras().getString("result").replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        WindowActivity windowActivity = (WindowActivity) getActivity(mCurrentSid);
        if (windowActivity != null) {
            try {
                windowActivity.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mCurrentSid),
                        "javascript:PowerCamera.onScanCode(\"" + code + "\");");
            }catch (Exception e) {}
        } // if
    }
}
