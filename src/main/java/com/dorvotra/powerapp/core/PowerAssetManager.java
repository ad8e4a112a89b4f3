/*
 * Makes sure the bundled html assets are unpacked into the app's private files directory, then
 * points the app at that copy. checkAppRunDir compares the packaged html/version.ini with the copy
 * under getRunDir. When the copy is missing or differs, copyApp shows a wait dialog and mirrors
 * the html asset tree through copyToRunDir and copyAssetFileToFiles. It then unpacks html/app.db
 * if that file is present. The context passed in must be a SplashActivity, because copyApp casts
 * it to show and close the dialog.
 */
package com.dorvotra.powerapp.core;

import android.content.Context;
import android.content.res.AssetManager;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PowerAssetManager {

	/**
	 * 检查app运行目录，必要时初始化
	 * 
	 * @param context
	 */
	public static void checkAppRunDir(final Context context) {
		AssetManager mgr = context.getAssets();
		try {
			InputStream is = mgr.open("html/version.ini");
			byte[] buff = new byte[is.available()];
			is.read(buff);
			is.close();
			String sSrcVer = new String(buff);
			File file = new File(getRunDir(context) + "version.ini");
			if (!file.exists()) {
				copyApp(context);// 到外部程序存储区运行
			} else {
				FileInputStream fis = new FileInputStream(file);
				byte[] buff1 = new byte[fis.available()];
				fis.read(buff1);
				fis.close();
				String sTarVer = new String(buff1);
				// Plain string equality, so any difference in version.ini content triggers a full
				// recopy, not only a newer version.
				if (!sSrcVer.equals(sTarVer)) {
					copyApp(context);
				}
			}
			// Reached only when nothing above threw an IOException; on failure the base path and
			// run mode are left as they were.
			AppDefine.setBasePath("file:" +context.getFilesDir()+ "/html/");
			AppDefine.setmRunMode(1);
		} catch (IOException e) {
			
		}
	}

	private static void copyApp(final Context context) throws IOException {
        SplashActivity sp = (SplashActivity)context;
		try {
            sp.createWaitDlg("");
			// The archive arrives in the files directory as an ordinary asset copied by
			// copyToRunDir below, then is unpacked and removed.
			String zipApp = context.getFilesDir().getAbsolutePath() + "/html/app.db";
			File file = new File(zipApp);
			file.deleteOnExit();
			copyToRunDir(context, context.getFilesDir().getAbsolutePath(), "html");
			try {
				File f = new File(zipApp);
				if (f.exists()) {
					ZipUtils.decompress(zipApp);
				}
				// Runs only if decompression did not throw, so a successfully unpacked archive is
				// removed.
				f.delete();
			} catch (Exception e) {
				
			}
		} finally {
            sp.closeWaitDlg();
		}
	}
	
	private static void copyToRunDir(Context context, String basePath, String dirname) throws IOException
	{
		File dir = new File(basePath + "/" + dirname);
		dir.mkdir();
		AssetManager assetManager = context.getAssets();
		String[] children = assetManager.list(dirname);

		for(String child:children)
		{
			child = dirname + '/' + child;
				String[] grandChildren = assetManager.list(child);
			// An asset path that lists no children is treated as a file and copied; otherwise the
			// method recurses into it as a directory.
			if(grandChildren.length == 0)
			{
				copyAssetFileToFiles(context, basePath, child);
			}
			else
			{
				copyToRunDir(context, basePath, child);
			}
		}
	}
	
	private static void copyAssetFileToFiles(Context context, String basePath, String filename) throws IOException
	{
		InputStream is = context.getAssets().open(filename);
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();

		// The target mirrors the asset path under basePath, e.g. asset html/js/a.js becomes
		// basePath/html/js/a.js, relying on copyToRunDir having made html/js first.
		File of = new File(basePath + "/" + filename);
		of.createNewFile();
		FileOutputStream os = new FileOutputStream(of);
		os.write(buffer);
		os.close();
	}

	public static String getRunDir(Context context) {
		return context.getFilesDir() + "/html/";
	}
}
