/*
 * Bound service that keeps one push connection per logged-in user and turns each pushed line into
 * a notification. The app binds and sends Messenger messages: register the app, log in with a
 * text, or sign out. login opens an HTTP connection and a worker thread posts the text, then reads
 * response lines until the stream ends or mConn changes. signOut clears mConn, so an active reader
 * stops at its next line. The register message has to arrive before the first pushed line, since
 * showNotification reads mAppInfo.
 */
package com.zg118.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class XNService extends Service
{
	private XNProtocolMessage.XNAppInfo mAppInfo=null;
	//推送服务器的连接
	private volatile HttpURLConnection mConn=null;
	/**
	 * Used both as the notification id and as the PendingIntent request code, so each notification
	 * keeps its own intent and text.
	 */
	private int mNoticeId=0;
	
	/**
	 * A Handler with no Looper argument runs on the thread that creates the service, here the main
	 * thread.
	 */
	private Messenger mMessenger=new Messenger(new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what==XNProtocolMessage.CONST_APP_REGSOCKET)
				mAppInfo=(XNProtocolMessage.XNAppInfo)msg.obj;
			else if(msg.what==XNProtocolMessage.CONST_APP_REGUSER)
				login((String)msg.obj);
			else if(msg.what==XNProtocolMessage.CONST_APP_UNREGUSER)
				signOut();
		}
	});
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}
	
	//登录推送服务器,在工作线程上接收推送
	private void login(final String aUser)
	{
		// Drops any earlier connection first, so at most one reader still matches mConn.
		signOut();
		try
		{
			mConn=(HttpURLConnection)new URL("http://api.vendor.example/push").openConnection();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		// The worker keeps this copy and compares it with mConn to tell whether its connection is
		// still current.
		final HttpURLConnection tmpConn=mConn;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// With output enabled, HttpURLConnection sends a POST whose body is the login
					// text.
					tmpConn.setDoOutput(true);
					tmpConn.getOutputStream().write(aUser.getBytes("UTF-8"));
					BufferedReader tmpReader=new BufferedReader(new InputStreamReader(tmpConn.getInputStream(),"UTF-8"));
					String tmpLine;
					// mConn is checked after each read, so a line that arrives after a sign-out or
					// a new login is dropped.
					while((tmpLine=tmpReader.readLine())!=null&&mConn==tmpConn)
						showNotification(tmpLine);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	//关闭连接,关闭要等读取结束,放在工作线程上
	private void signOut()
	{
		// mConn is cleared before disconnecting, so the reader loop stops even if a line is
		// already in flight.
		final HttpURLConnection tmpConn=mConn;
		mConn=null;
		if(tmpConn==null)
			return;
		new Thread()
		{
			@Override
			public void run()
			{
				tmpConn.disconnect();
			}
		}.start();
	}
	
	//推送的消息显示为通知,点击后打开App
	private void showNotification(String aText)
	{
		Intent tmpIntent=getPackageManager().getLaunchIntentForPackage(mAppInfo.Packname);
		// The pushed text travels to the app in the "Notification" extra.
		tmpIntent.putExtra("Notification",aText);
		Notification tmpNotice=new Notification.Builder(this)
			.setSmallIcon(mAppInfo.Logo)
			.setContentText(aText)
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(this,mNoticeId,tmpIntent,0))
			.build();
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(mNoticeId++,tmpNotice);
	}
}
