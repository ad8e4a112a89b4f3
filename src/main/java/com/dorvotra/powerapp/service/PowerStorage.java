/*
 * Persists string key/value pairs for web pages in one private SharedPreferences file. Whichever
 * init overload runs first binds the file, and every later call shares it. The sid methods serve
 * JavaScript and find the activity through getActivity, while the Ex methods take a Context so
 * native code can use the same store. Each write commits at once.
 */
package com.dorvotra.powerapp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.core.BaseService;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PowerStorage extends BaseService {
	
	/**
	 * Both fields stay null until the first init; after that one editor is reused for every put,
	 * remove and clear.
	 */
	private SharedPreferences 			mPre		= null;
	private SharedPreferences.Editor    mEditor		= null;
	
	@JavascriptInterface
	public void init(int sid){
		if(mPre == null){
			mPre		= getActivity(sid).getSharedPreferences("PowerAppBS", Context.MODE_PRIVATE);
			mEditor		= mPre.edit();
		}
	}
	
	public void init(Context c){
		if(mPre == null){
			mPre		= c.getSharedPreferences("PowerAppBS", Context.MODE_PRIVATE);
			mEditor		= mPre.edit();
		}
	}
	
	@JavascriptInterface
	public void setItem(int sid,String sKey, String sValue) {
		init(sid);
		mEditor.putString(sKey, sValue);
		mEditor.commit();
	}
	public void setItemEx(Context c, String sKey, String sValue) {
		init(c);
		mEditor.putString(sKey, sValue);
		mEditor.commit();
	}
	
	@JavascriptInterface
	public String getItem(int sid, String sKey) {
		init(sid);
		return mPre.getString(sKey, null);
	}
	public String getItemEx(Context c, String sKey) {
		init(c);
		return mPre.getString(sKey, null);
	}

	@JavascriptInterface
	public void removeItem(int sid, String sKey) {
		init(sid);
		mEditor.remove(sKey);
		mEditor.commit();
	}
	public void removeItemEx(Context c, String sKey) {
		init(c);
		mEditor.remove(sKey);
		mEditor.commit();
	}
	
	@JavascriptInterface
	public int getItemCount(int sid) {
		init(sid);
		return mPre.getAll().size();
	}

	@JavascriptInterface
	public long getTotalSize(int sid) {
		init(sid);
		long size = 0;
		// Counts the UTF-8 bytes of each key plus the text form of its value; for key "ab" and
		// value "é" that is 2 + 2 = 4.
		for (Map.Entry<String, ?> e : mPre.getAll().entrySet()) {
			size += e.getKey().getBytes(StandardCharsets.UTF_8).length
					+ String.valueOf(e.getValue()).getBytes(StandardCharsets.UTF_8).length;
		}
		return size;
	}

	@JavascriptInterface
	public void clear(int sid) {
		init(sid);
		// This also removes the USER_DEVICE_ID entry written by getDeviceIDin, so the next device
		// ID request derives a new one.
		mEditor.clear();
		mEditor.commit();
	}
	
}
