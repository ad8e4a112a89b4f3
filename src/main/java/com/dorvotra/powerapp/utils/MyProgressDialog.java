/*
 * A loading dialog that shows an animated image above a line of text, using a layout and view ids
 * looked up by name through the application's resource service. The constructor only stores the
 * tip text, the animation resource, the sid and the callback. onCreate then builds the views,
 * starts the animation and wires the close button. Clicking that button closes the toast
 * registered under the stored sid through the "pexWindow" window service, then notifies the
 * callback if one was given.
 */
package com.dorvotra.powerapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.service.toast.ToastCancelCallback;

/**
 * 加载圈.
 */
public class MyProgressDialog extends ProgressDialog implements View.OnClickListener {

    /** 上下文. */
    public WindowActivity mActivity;
    
    /** 显示的文字. */
    private String mLoadingTip;
    
    /** 文字显示. */
    private TextView mLoadingTv;

    /** 加载动画ID. */
    private int mResid;
    
    /** 图片. */
    private ImageView mImageView;
    
    /** 动画. */
    private AnimationDrawable mAnimation;
    
    /** 加载圈-SID. */
    private int mSid;
    
    /** ToastCancelCallback. */
    private ToastCancelCallback mToastCancelCallback;

    /**
     * 加载圈.
     * @param context 上下文
     * @param content 显示文字
     * @param id 动画ID
     * @param mSid 加载圈-SID
     * @param toastCancelCallback callback
     */
    public MyProgressDialog(final Context context, final String content,
            final int id, final int mSid, final ToastCancelCallback toastCancelCallback) {
        super(context);
        // These values are only kept here, because the views that use them do not exist until
        // onCreate runs.
        this.mLoadingTip = content;
        this.mResid = id;
        this.mSid = mSid;
        this.mToastCancelCallback = toastCancelCallback;
    }

    
    /*
     * (non-Javadoc)
     * @see android.app.ProgressDialog#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData, since initData reads mImageView and mLoadingTv, which
        // initView assigns.
        this.initView();
        this.initData();
        
        /** 添加关闭完成加载的点击事件. */
        Integer buttonID = PowerApplication.getInstance().getRserviceInstance()
                .getRID("R.id.imageButton1");
        // A null id means the resource service has no such name, and the dialog then shows no
        // working close button.
        if (buttonID != null) {
            ImageButton backButton = (ImageButton) this.findViewById(buttonID);
            backButton.setOnClickListener(this);
        }
    }

    /**
     * 初始化数据.
     */
    private void initData() {
        this.mImageView.setBackgroundResource(this.mResid);
        // The cast requires mResid to name an animation-list drawable; any other drawable type
        // throws ClassCastException here.
        this.mAnimation = (AnimationDrawable) this.mImageView.getBackground();
        // Starting the animation is posted to the view's message queue, so it runs after onCreate
        // has finished rather than during it.
        this.mImageView.post(new Runnable() {
           public void run() { 
               mAnimation.start(); 
            }
        });
        this.mLoadingTv.setText(this.mLoadingTip);
    }

    /**
     * 设置文字.
     * @param content 显示内容
     */
    public void setContent(final String content) {
        // Only valid after onCreate, because mLoadingTv is assigned there.
        this.mLoadingTv.setText(content);
    }
    
    /**
     * 初始化视图.
     */
    private void initView() {
        this.setContentView(PowerApplication.getInstance().getRserviceInstance()
                .getRID("R.layout.progress_dialog"));
        this.mLoadingTv = (TextView) this.findViewById(PowerApplication.getInstance()
                .getRserviceInstance().getRID("R.id.loadingTv"));
        this.mImageView = (ImageView) this.findViewById(PowerApplication.getInstance()
                .getRserviceInstance().getRID("R.id.loadingIv"));

    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == PowerApplication.getInstance().getRserviceInstance()
                .getRID("R.id.imageButton1")) {
			PowerWindow pwin = (PowerWindow) PowerApplication.getInstance()
	                .getServiceManagerInstance().getService("pexWindow");
			// The sid given at construction selects which toast the window service closes, so each
			// dialog closes only its own toast.
			pwin.closeToast(this.mSid);
			
			if (this.mToastCancelCallback != null) {
				this.mToastCancelCallback.onCloseToast();
			}
		}
	}
    
}
