/*
 * Base layout for views whose work starts after creation and is then driven by the host:
 * subclasses implement setup, resume, pause, release and activity-result handling for the host to
 * call, and the constructors only pass through to RelativeLayout.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 实现延迟加载的视图基类
 */
public abstract class LazyLoadView extends RelativeLayout{

	public LazyLoadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LazyLoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LazyLoadView(Context context) {
		super(context);
	}
	
	//主要用于任务的初始化
	public abstract void initForLoad();
	
	//主要用于某些任务的轻度启动
	public abstract void resume();
	
	//主要用于某些任务的暂停
	public abstract void pause();
	
	//主要用于某些资源的释放
	public abstract void destroy();
	
	//直接用于ActivityResult的返回处理
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
