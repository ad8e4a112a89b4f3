/*
 * Gives the page file access by path: checking existence, reading as UTF-8 text or Base64,
 * writing, appending, deleting and opening a file in another app. The write methods first call
 * createPath to build missing parent folders. The read, write, append and delete methods swallow
 * every exception, so a failed read returns an empty string and a failed write returns silently.
 */
package com.dorvotra.powerapp.service;

import android.content.Intent;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.utils.AndroidFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * 类说明：文件管理类
 *
 */
public class PowerFileMgr extends BaseService
{
    /**
     * Creates each folder prefix that ends in a separator. For /a/b/f.txt it tries /, /a/ and
     * /a/b/. The part after the last separator is taken as the file name. mkdir failures are
     * ignored, so a later write can still fail.
     */
    public static void createPath(String savePath)
    {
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
    }
    
    @JavascriptInterface
    public boolean isFileExistByPath(int sid, String filePath)
    {
        File file = new File(filePath);
        return file.exists();
    }

    @JavascriptInterface
    public void shellOpen(int sid, String filePath) {
        Intent intent = AndroidFileUtils.openFile(filePath);
        WindowActivity activity = (WindowActivity)getActivity(sid);
        // Launched through the application context, which Android accepts only when the Intent
        // carries FLAG_ACTIVITY_NEW_TASK.
        activity.getApplicationContext().startActivity(intent);
    }
    
    @JavascriptInterface
    public String readBase64File(int sid, String filePath)
    {
        String s = "";
            
        try
        {
            s = encodeBase64File(filePath);
        }
        catch (Exception e)
        {
        }
        
        return s;
    }
    
    @JavascriptInterface
    public String readFile(int sid, String filePath)
    {
        String s = "";
            
        try
        {
            File file = new File(filePath);
            FileInputStream inputFile = new FileInputStream(file);
            // The buffer is sized from file.length() and filled by a single read call. An empty
            // file gives an empty string.
            byte[] buffer = new byte[(int)file.length()];  
            inputFile.read(buffer);  
            inputFile.close();
           
            s = new String(buffer, "UTF-8");
        }
        catch (Exception e)
        {
        }
        
        return s;
    }
    
    @JavascriptInterface
    public void removeFile(int sid, String filePath)
    {
        try
        {
            File file = new File(filePath);
            file.delete();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the whole file into memory. Base64.DEFAULT output includes line breaks.
     */
    public static String encodeBase64File(String path) throws Exception
    {
        File file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int)file.length()];  
        inputFile.read(buffer);  
        inputFile.close();
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }
    
    @JavascriptInterface
    public void writeBase64File(int sid, String filePath, String strData)
    {
        createPath(filePath);
        
        try
        {
            // If decoding throws, the file is never opened, so its existing contents stay as they
            // were.
            byte[] bData = Base64.decode(strData, Base64.DEFAULT);
            
            FileOutputStream outputFile = new FileOutputStream(filePath);
            outputFile.write(bData);
            outputFile.flush();
            outputFile.close();
        }
        catch (Exception e)
        {
        }
    }
    
    @JavascriptInterface
    public void writeFile(int sid, String filePath, String strData)
    {
        createPath(filePath);
        
        try
        {
            byte[] bData = strData.getBytes("utf-8");
            File file = new File(filePath);
            // The old file is removed first, so the result holds only strData's UTF-8 bytes.
            file.delete();
            file.createNewFile();
            FileOutputStream outputFile = new FileOutputStream(filePath);
            outputFile.write(bData);
            outputFile.flush();
            outputFile.close();
        }
        catch (Exception e)
        {
        }
    }
    
    @JavascriptInterface
    public void appendFile(int sid, String filePath, String strData){
        createPath(filePath);

        try
        {
            byte[] bData = strData.getBytes("utf-8");

            // Mode "rw" creates the file if it is missing. Seeking to the length places the new
            // bytes after the current end; for example, appending "b" to a 1-byte file writes at
            // offset 1.
            RandomAccessFile randomFile = new RandomAccessFile(filePath, "rw");
            long fileLength = randomFile.length();
            randomFile.seek(fileLength);
            randomFile.write(bData);
            randomFile.close();
        }
        catch (Exception e)
        {
        }
    }
}
