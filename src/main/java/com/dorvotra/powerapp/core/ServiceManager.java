/*
 * Reads service declarations from an XML resource, creates the declared service classes by
 * reflection, and tracks each WebView window under an integer sid. init must run first:
 * loadService fills mMapServiceBean with every valid declaration and mMapService with instances of
 * the singleton ones. bindWebView then hands out the next sid, records the Activity and WebView
 * under it, and exposes to the page's JavaScript each service whose jscall is "1", under its id.
 * getService, getActivity and getWebView resolve services and windows later, and the remove
 * methods drop window entries.
 */
package com.dorvotra.powerapp.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dorvotra.powerapp.activity.WindowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * service管理类，包括js注册
 *
 */
public class ServiceManager
{
    /**
     * 是否已经初始化
     */
    private boolean mbInited = false;
    
    /**
     * 窗口ID序列号
     */
    private int mSidSeq = 0;
    
    /**
     * mSidSeq访问互斥锁
     */
    private Object mLockSidSeq = new Object();
    
    /**
     * 日志操作对象
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    
    /**
     * 注册的service对象容器
     */
    private ConcurrentHashMap<String, BaseService> mMapService  = new ConcurrentHashMap<>();
    
    /***
     * service对象Bean用于具体创建。
     */
    private ConcurrentHashMap<String, ServiceBean> mMapServiceBean  = new ConcurrentHashMap<>();
    
    /**
     * mMapSidActivity访问互斥同步锁
     */
    private Object mLockmMapSidActivity = new Object();
    
    /**
     * 已创建的窗口关系
     */
    private ConcurrentHashMap<Integer, Activity> mMapSidActivity  = new ConcurrentHashMap<>();
    
    /**
     * 已创建的窗口中的webview
     */
    private ConcurrentHashMap<Integer, WebView> mMapSidWebView  = new ConcurrentHashMap<>();
    
    /**
     * 初始化ServiceManager，必须进行调用初始化后才可以工作
     * 
     * @param xmlID xml文件资源ID
     * @param context 上下文，用于读取配置文件
     */
    public void init(int xmlID, final Context context)
    {
    	 // Delegates to the synchronized loadService, which ignores every call after the first.
    	 loadService(xmlID, context);
    }

    /**
     * PowerWebView绑定程序，用于将PowerWebView所属的Activity与当前PowerWebView关联
     * 
     * @param activity activity
     * @param webView webview
     * @return
     *      返回值 1表示根窗口，大于1表示其它窗口，根窗口必须是第一个加载的
     */
    @SuppressLint("SetJavaScriptEnabled")
    public int bindWebView(Activity activity, WebView webView) 
    {
        // Sids start at 1 and rise by one per bound WebView, so the first window bound gets sid 1,
        // which removeAllActivity treats as the root.
        int sid = getNewSid();
        synchronized (mLockmMapSidActivity)
        {
            mMapSidActivity.put(sid, activity);
        }
        mMapSidWebView.put(sid, webView);
        // Each service whose jscall attribute is exactly "1" is injected under its id as the
        // JavaScript name; the instance is looked up in mMapService, which holds only singletons
        // created at load time.
        for (String serviceID: mMapServiceBean.keySet())
        {
            String jscall = mMapServiceBean.get(serviceID).getJscall();
            if ("1".equals(jscall))
            {
                webView.addJavascriptInterface(mMapService.get(serviceID), serviceID);
            }
        }
        return sid;
    }
    
    private synchronized void loadService(final int xmlID, final Context context)
    {
        // The flag is set before parsing, so even a load that fails part way blocks any later
        // load.
        if (mbInited)
        {
            Log.e("ServiceManager", "重复调用loadService，系统将忽略本次调用");
            return;
        }
        mbInited = true;
        int nCount = 0;
        Resources r = context.getResources();
        XmlResourceParser xrp = r.getXml(xmlID);
        try
        {
            // Walks the pull-parser events; only start tags named service are used, and their
            // attributes become ServiceBean fields by name.
            while (xrp.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                if (xrp.getEventType() == XmlPullParser.START_TAG)
                {
                    if (xrp.getName().equals("service"))
                    {
                        // Collects every attribute as name-value strings, e.g. id, classname,
                        // singleton and jscall.
                        Map<String, String> mapAttr = new HashMap<>();                        
                        for (int i = 0; i < xrp.getAttributeCount(); i ++)
                        {
                            mapAttr.put(xrp.getAttributeName(i), xrp.getAttributeValue(i));
                        }
                        ServiceBean serviceBean = serviceFromMap(mapAttr);
                        // Only declarations that pass initService count toward nCount, which is
                        // used just for the log line below.
                        if (this.initService(serviceBean, context))
                        {
                            nCount ++;
                            Log.d("ServiceManager", "初始化服务：" + serviceBean.getId() + "完毕");
                        }
                    }
                    else if (xrp.getEventType() != XmlPullParser.END_TAG)
                    {
                        xrp.getEventType();
                    }
                }
                // Advances on every event, including the start tag just handled, so each tag is
                // read once.
                xrp.next();
            }
        }
        catch(XmlPullParserException e)
        {
            // A parse or read error ends the loop; services registered before it stay registered,
            // and the parser is still closed below.
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        xrp.close();
        Log.d("初始化", "初始化service完毕，共加载：" + nCount + " 个service");
    }
    
    /**
     * 将Map对象生成ServiceBean对象
     * 
     * @param map 包含属性和值的Map对象
     * @return ServiceBean对象
     */
    private ServiceBean serviceFromMap(Map map)
    {
        // getFields returns only public fields, so id, classname, singleton and jscall can each be
        // filled by an attribute of the same name; unknown attributes are ignored and missing ones
        // keep their defaults ("" for id and classname, "1" for singleton, null for jscall).
        Field[] fs = ServiceBean.class.getFields();
        ServiceBean serviceBean = new ServiceBean();
        
        for (Field f: fs)
        {
            if (map.containsKey(f.getName()))
            {
                try
                {
                    // Attribute values are strings, matching the String type of every settable
                    // field.
                    f.set(serviceBean, map.get(f.getName()));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Log.e("转换错误", "从配置中转换service对象错误");
                }
            }
        }
        
        return serviceBean;
    }
    
    /**
     * 初始化1Service
     * 
     * @param serviceBean service配置信息
     * @return boolean 初始化是否成功
     */
    private boolean initService(ServiceBean serviceBean, final Context context)
    {
        boolean bOK = false;
        do
        {
            // An id or classname attribute that is absent keeps the empty default and rejects the
            // declaration without storing it.
            if ("".equals(serviceBean.getId()))
            {
                Log.e("错误", "当前service未配置id:" + serviceBean.toString());
                break;
            }
            if ("".equals(serviceBean.getClassname()))
            {
                Log.e("错误", "当前service未配置classname:" + serviceBean.toString());
                break;
            }
            // The bean is stored before instantiation, so a singleton whose class fails to load
            // still has a bean, and getService then finds no instance and returns null. A repeated
            // id replaces the earlier bean.
            mMapServiceBean.put(serviceBean.getId(), serviceBean);
            // Singletons are built once here; other services are built anew on each getService
            // call.
            if ("1".equals(serviceBean.getSingleton()))
            {
                try
                {
                    // 创建对象
                    @SuppressWarnings("unchecked")
                    Class<BaseService> c = (Class<BaseService>)Class.forName(serviceBean.getClassname());
                    // newInstance needs an accessible no-argument constructor; any failure is
                    // caught below and makes this method return false.
                    BaseService service = c.newInstance();
                    mMapService.put(serviceBean.getId(), service);
                }
                catch(ClassNotFoundException e)
                {
                    e.printStackTrace();
                    Log.e("ServiceManager", "根据配置无法找到类：" + serviceBean.getClassname());
                    break;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Log.e("ServiceManager", "根据配置创建service失败：" + serviceBean.getClassname());
                    break;
                }
            }
            bOK = true;
        }
        while (false);
        
        return bOK;
    }
    
    /**
     * 获得新的ID
     * 
     * @return 返回当前新的加1的ID
     */
    private int getNewSid()
    {
        // The lock makes the increment atomic, so two concurrent bindWebView calls cannot receive
        // the same sid.
        synchronized (mLockSidSeq)
        {
            return ++mSidSeq;
        }
    }
    
    /**
     * 获活动页面Activity
     * 
     * @param sid sid
     * @return activity
     */
    public Activity getActivity(int sid)
    {    
        // Returns null for a sid that was never bound or has since been removed.
        synchronized ( mLockmMapSidActivity)
        {
            return mMapSidActivity.get(sid);
        }
    }
    
    /**
     * 获得所有虚拟窗口
     * 
     * @return 窗口表
     */
    public List<Activity> getAllActivity()
    {
        // Returns a new list, whose order follows the map's iteration order, which
        // ConcurrentHashMap does not define.
        synchronized (mLockmMapSidActivity)
        {
            List<Activity> retList = new ArrayList<Activity>();
            for (int key: mMapSidActivity.keySet())
            {
                retList.add(mMapSidActivity.get(key));
            }
            return retList;
        }
    }

    public void removeAllActivity()
    {
        // The root is the activity bound as sid 1; entries holding that same activity are kept and
        // all others are removed, while mMapSidWebView is left untouched.
        WindowActivity rootActivity = (WindowActivity)mMapSidActivity.get(1);
        synchronized (mLockmMapSidActivity)
        {
            for (int key: mMapSidActivity.keySet())
            {
                // Compares by identity, so if sid 1 is absent the root is null and every entry is
                // removed.
                if (mMapSidActivity.get(key) != rootActivity)
                {
                    mMapSidActivity.remove(key);
                }
            }
        }
    }    
    
    /**
     * 获得webview
     * 
     * @param sid sid
     * @return WebView
     */
    public WebView getWebView(int sid)
    {
        // No lock here: mMapSidWebView is changed only through its own concurrent map operations.
        return mMapSidWebView.get(sid);
    }

    /**
     * 获取service
     * 
     * @param serviceID serviceID
     * @return BaseService
     */
    public BaseService getService(String serviceID)
    {
        BaseService service = null;
        do
        {
            // An unknown id, including one rejected by initService, is logged and yields null.
            if (!mMapServiceBean.containsKey(serviceID))
            {
                Log.e("ServiceManager", "获取ID为：" + serviceID + "的服务失败!");
                logger.error("ServiceManager,获取ID为：" + serviceID + "的服务失败,MapSize:" + mMapService.size() + ",this=" + this);
                break;
            }
            ServiceBean serviceBean = mMapServiceBean.get(serviceID);
            // A singleton returns the instance made at load time, or null if that creation failed.
            if ("1".equals(serviceBean.getSingleton()))
            {
                if (!mMapService.containsKey(serviceID))
                {
                    Log.e("ServiceManager", "获取ID为：" + serviceID + "的服务实例失败!");
                    break;
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("ServiceManager,获取ID为：" + serviceID + "的服务，返回：" + mMapService.get(serviceID) + ",MapSize:" + mMapService.size() + ",this=" + this);
                    }
                    service = mMapService.get(serviceID);
                    break;
                }
            }               
            // Non-singleton services get a fresh instance on every call; the manager keeps no
            // reference to it.
            try
            {
                // 创建对象
                @SuppressWarnings("unchecked")
                Class<BaseService> c = (Class<BaseService>)Class.forName(serviceBean.getClassname());
                service = c.newInstance();
            }
            catch(ClassNotFoundException e)
            {
                e.printStackTrace();
                Log.e("ServiceManager", "根据配置无法找到类：" + serviceBean.getClassname());
                break;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.e("ServiceManager", "根据配置创建service失败：" + serviceBean.getClassname());
                break;
            }
        }
        while (false);
        
        return service;
    }
    
    /**
     * 移除一个activity
     * 
     * @param activity activity
     */
    public void removeActivity(Activity activity) {
        // Removes only the first sid found holding this activity; its WebView entry stays until
        // removeWebView is called.
        for (Integer sid: mMapSidActivity.keySet()) {
            if (mMapSidActivity.get(sid) == activity) {
                mMapSidActivity.remove(sid);
                break;
            }
        }
    }

    /**
     * 移除一个WebView
     * 
     * @param webView webView
     */
    public void removeWebView(WebView webView) {
        // Matches by identity and removes at most one sid; the Activity entry for that sid is
        // untouched.
        for (Integer sid: mMapSidWebView.keySet()) {
            if (mMapSidWebView.get(sid) == webView) {
                mMapSidWebView.remove(sid);
                break;
            }
        }
    }

    
    /**
     * 各个service配置信息关联的bean
     *
     */
    public class ServiceBean
    {
        /**
         * service唯一ID，一般为类的完全包名+类名
         */
        public String id = "";
        
        /**
         * service类名，系统用于创建对象
         */
        public String classname = "";
        
        /**
         * 是否单例，目前默认为单例
         */
        public String singleton = "1";
        
        /**
         * 是否将service对象添加注入JS的WebView中，用于js调用
         */
        public String jscall;

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public String getSingleton()
        {
            return singleton;
        }

        public void setSingleton(String singleton)
        {
            this.singleton = singleton;
        }

        /**
         * 获取是否将service添加为Js本地JS的参数
         * 
         * @return String
         */
        public String getJscall()
        {
            // Null when the declaration has no jscall attribute, which bindWebView treats as not
            // injected.
            return jscall;
        }

        /**
         * 设置是否将service添加为Js本地JS的参数
         *
         * @param jscall String jscall
         */
        public void setJscall(String jscall)
        {
            this.jscall = jscall;
        }
        
        /**
         * 输出字符串
         * 
         * @return Json格式的Service属性表
         */
        @Override
        public String toString()
        {
            // Serializes the public fields with Gson, so the error logs in initService show the
            // whole parsed declaration.
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        public String getClassname()
        {
            return classname;
        }

        public void setClassname(String classname)
        {
            this.classname = classname;
        }
        
    }
}
