/*
 * Helpers for status-bar styling: translucency, the cached bar height and dark or light status
 * icons. ROM support is detected by checking, through reflection, whether android.view.Window
 * declares methods with given names. Each result is cached in a static Boolean after the first
 * probe. The vendor setters are then called reflectively with one boolean argument.
 */
package com.lenovo.leos.cloud.biz.trans.view;

import android.content.res.Resources;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ui.SystemBarTintManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VibeUI35 {

    private static final String ANDROID_VIEW_WINDOW = "android.view.Window";
    private final static String TAG="VibeUI3.5";
    /**
     * -1 means not yet looked up.
     */
    private static int statusBarHeight=-1;
    
    /**
     * null means not yet probed; volatile lets the double-checked locks below publish the result
     * to other threads.
     */
    private volatile static  Boolean isVibeRom=null;
    private volatile static  Boolean isVibeRom25=null;
    private volatile static  Boolean isXUI=null;
	
    public static boolean supportImmersionStatusBar(){
        // below android 4.4 ,this method is useless
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
     	    return false;
       }else{
     	   return true;
       }
    }

    public static void translucentStatusBar(Window window, SystemBarTintManager mTintManager) {
      // Passes 0 as the tint color.
      translucentStatusBar(window,mTintManager,0);
    }
    
    /**
     * @param window
     * @param mTintManager
     * @param statusBarColor  status bar tint color
     */
    public static void translucentStatusBar(Window window, SystemBarTintManager mTintManager,int statusBarColor) {
    	//only supported from android 4.4
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// The vendor transparency call is made only when Window declares that method.
			if(isVibeRom25()){
			  invokeSetBool("romUI_setStatusBarTransparent", window,true);
			}

			if (mTintManager != null) {
				mTintManager.setStatusBarTintColor(statusBarColor);
				mTintManager.setStatusBarTintEnabled(true);
			}		
		}
	}
    
    public static int getStatusBarHeight(){
 	   // Computed once; a missing resource stores 0, which also stops later lookups.
 	   if(statusBarHeight==-1){
 	     int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
 	     if (resourceId > 0) {
 	    	 statusBarHeight=Resources.getSystem().getDimensionPixelSize(resourceId);
 	     }else {
 	    	 statusBarHeight=0;
 		}
 	   }
 		return statusBarHeight;
 	}
    
    
    /**
     * Dark/Light status icons and text
     * @param win
     * @param dark 
     * dark=true sets the icons and text to a dark color for the window.
     */

    public static  void setDarkStatusIcon(Window win,boolean dark){
     	// The Vibe method is tried before the XUI one; when neither is present the call does
     	// nothing.
     	if (isVibeRom()){
     		
			  invokeSetBool("romUI_setDarkStatusIcon",win,dark);
			  
     	}else if(isXUI()){
     		invokeSetBool("setDarkStatusIcon",win,dark);
     	}
     }
    

	 public static boolean isXUI(){
		 // The second null check inside the lock keeps two threads from probing at once. The log
		 // line can still run once for each thread that saw null.
		 if(isXUI==null){
			 synchronized (VibeUI35.class) {
				 if(isXUI==null){
					 isXUI= isSysMethodExistInWindow("setDarkStatusIcon");
				 }
			 }
			 LogHelper.i(TAG,"isXUI"+":"+isXUI);
		 }
	     return isXUI;
	 }
    
     public static boolean isVibeRom(){
    	 if(isVibeRom==null){
			 synchronized (VibeUI35.class) {
				 if(isVibeRom==null){
					 isVibeRom=isSysMethodExistInWindow("romUI_setDarkStatusIcon");
				 }
			 }
    		 LogHelper.i(TAG,"isVibeRom"+":"+isVibeRom);
    	 }
    	 return isVibeRom;
     }
     
     /**
      * Same lazy probe as the others, but without logging.
      */
     public static boolean isVibeRom25(){
    	 if(isVibeRom25==null){
			 synchronized (VibeUI35.class) {
				 if(isVibeRom25==null){
					 isVibeRom25=isSysMethodExistInWindow("romUI_setStatusBarTransparent");
				 }
			 }
    	 }
    	 return isVibeRom25;
     }

     /**
      * Matches by name only, ignoring parameter types. It checks declared methods of Window
      * itself, not its superclasses.
      */
     public static boolean isSysMethodExistInWindow(String MethodName) {
    	    boolean result = false;
    	    try {
    	        Class mclass = Class.forName(ANDROID_VIEW_WINDOW);
				Method[] methods = mclass.getDeclaredMethods();
    	        for(int i=0;i<methods.length;i++) {
    	           Method methodItem = methods[i];
    	           if(methodItem.getName().equals(MethodName)) {
    	             result = true;
    	             break;
    	           }
    	        }
    	    } catch (ClassNotFoundException e) {
    	        LogHelper.e(TAG,"isSysMethodExist ",e);
    	    }
    	    return result;
     }
     
    /**
     * Looks up the named method taking a single boolean. Every lookup or invocation failure is
     * logged and swallowed, so callers never see an exception. A null caller raises
     * NullPointerException from invoke, which is logged as an error.
     */
    public static void invokeSetBool(String name, Object caller,Boolean value){
 	  try {
			Class mclass = Class.forName(ANDROID_VIEW_WINDOW);
			Method romSetMethod =mclass.getDeclaredMethod(name,boolean.class);
			romSetMethod.invoke(caller,value);
		} catch (ClassNotFoundException e) {
			LogHelper.w(TAG, "invokeSetBool."+name,e);
		} catch (NoSuchMethodException e) {
			LogHelper.w(TAG, "invokeSetBool."+name,e);
		} catch (IllegalAccessException e) {
			LogHelper.w(TAG, "invokeSetBool."+name,e);
		} catch (IllegalArgumentException e) {
			LogHelper.w(TAG, "invokeSetBool."+name,e);
		} catch (InvocationTargetException e) {
			LogHelper.w(TAG, "invokeSetBool."+name,e);
		}catch (NullPointerException e) {
			LogHelper.e(TAG, "invokeSetBool."+name,e);
		}
     }

}
