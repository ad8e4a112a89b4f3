/*
 * Holds the settings of one HTTP request: method, URL, timeout, form fields, headers kept as one
 * JSON object string, and a StringBuffer that starts as null.
 */
package com.dorvotra.powerapp.service;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 封装http请求时的数据
 */
public class HttpData
{
    public String method;
    public String url;
    public int timeout;
    public String headerJsonString = ""; //完整的严格json串。形如：{"key":value, "key":value,...}
    public Map<String,String> mapPostData = new HashMap<String,String>();
    public StringBuffer sbRet = null;

    public Map<String,String> getMapHeader()
    {
        Map<String,String>  mapRet = new HashMap<String,String>();
        // An empty header string gives an empty map. Any other value is parsed by Gson, so it must
        // be a JSON object of key/value pairs or parsing throws.
        if ("".equals(headerJsonString))
        {
            return mapRet;
        }
        else
        {
            mapRet = new Gson().fromJson(headerJsonString, mapRet.getClass());
        }
        return mapRet;
    }
}
