/*
 * Builds the XNGlobal singleton at startup and exits the process on termination.
 */
package com.example.tyfd;

import android.app.Application;

public class XNApplication extends Application 
{
	@Override
	public void onCreate() 
	{
		XNGlobal.initSingleton(this);
		super.onCreate();
	}


	@Override
	public void onTerminate() 
	{
		XNGlobal.CloseSystem();
		super.onTerminate();
	}
    
}
