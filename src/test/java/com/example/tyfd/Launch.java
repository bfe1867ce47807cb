/*
 * Test helpers that start the local server and the app and run the main looper until a condition
 * holds. startServer points the JVM http proxy at the server. startApp hands XNService's binder to
 * the shadow application so the activity's bindService reaches it, then starts the activity. The
 * launch test runs the app once and prints what it shows.
 */
package com.example.tyfd;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zg118.service.XNService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import vendor.VendorServer;

//启动App: 做宿主的那部分,厂商服务器用stubs/的替身,打印App显示的内容
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	public static VendorServer mServer;
	public static ActivityController<XNMainActivity> mController;
	
	//启动替身服务器,http代理指向它
	public static void startServer(String aVersion,File aFile) throws Exception
	{
		// Created once per JVM on port 0, which lets the OS pick a free port; later calls only
		// change the version.
		if(mServer==null)
			mServer=new VendorServer(0,aVersion,aFile);
		mServer.mVersion=aVersion;
		// With these properties, HttpURLConnection sends every plain http request to the local
		// server, whatever host the URL names.
		System.setProperty("http.proxyHost","localhost");
		System.setProperty("http.proxyPort",""+mServer.getPort());
	}
	
	//把服务的binder交给系统,启动活动,等更新检查的回答
	public static XNMainActivity startApp() throws Exception
	{
		Application tmpApp=RuntimeEnvironment.getApplication();
		Intent tmpIntent=new Intent(tmpApp,XNService.class);
		// Robolectric does not start services on bind, so the service is created here and its
		// Messenger binder is registered for XNService's component.
		shadowOf(tmpApp).setComponentNameAndServiceForBindService(tmpIntent.getComponent(),Robolectric.buildService(XNService.class,tmpIntent).create().get().onBind(tmpIntent));
		mController=Robolectric.buildActivity(XNMainActivity.class).setup();
		// The startup update check ends in either a toast or a dialog.
		waitFor(()->ShadowToast.getLatestToast()!=null||ShadowDialog.getLatestDialog()!=null);
		return mController.get();
	}
	
	//运行主线程的消息循环,直到条件成立或超时
	public static void waitFor(BooleanSupplier aDone) throws Exception
	{
		// At most 100 rounds of 50 ms, about 5 seconds; on timeout it returns silently and the
		// caller's assertion reports the failure.
		for(int i=0;i<100&&!aDone.getAsBoolean();i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	//Cordova的appView,id为100
	public static ShadowWebView webView()
	{
		return shadowOf((WebView)mController.get().findViewById(100));
	}
	
	@Test
	public void launch() throws Exception
	{
		// A relative file path, resolved against the working directory.
		startServer("15061102",new File("tyfd.apk"));
		startApp();
		System.out.println("page: "+webView().getLastLoadedUrl());
		System.out.println("JavaScript interface PushAPI: "+webView().getJavascriptInterface("PushAPI"));
		AlertDialog tmpDialog=ShadowAlertDialog.getLatestAlertDialog();
		if(tmpDialog!=null)
			System.out.println("dialog: "+shadowOf(tmpDialog).getTitle()+" / "+shadowOf(tmpDialog).getMessage());
		System.out.println("toast: "+ShadowToast.getTextOfLatestToast());
	}
}
