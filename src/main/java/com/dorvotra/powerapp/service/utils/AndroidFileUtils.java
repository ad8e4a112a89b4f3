/*
 * Builds a view intent for a local file, with a MIME type looked up from the file's extension.
 */
package com.dorvotra.powerapp.service.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 按文件扩展名打开文件
 */
public class AndroidFileUtils {

	public static Intent openFile(String path) {
		String ext = "";
		int nPos = path.lastIndexOf('.');
		// With no dot the extension stays empty; for "a/b.PDF" it becomes "pdf".
		if (nPos >= 0) {
			ext = path.substring(nPos + 1).toLowerCase();
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a caller that is not an activity start the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		return intent;
	}
}
