/*
 * Holds process-wide state: one singleton with a private preferences file, a static Hashtable of
 * shared objects keyed by string, and the Messenger link to a bound service. The Application calls
 * initSingleton first, then the main activity calls initGlobal, which stores the activity and
 * creates the reply Messenger around the static handler; until both have run, mSingleton or
 * getActivity yields null. Once the service connects, the callback registers the app, and
 * sendService carries requests whose replies come back to the static handler. That handler shows
 * toasts, turns web registrations into user registrations, and copies every message to handlers
 * added through registerHandler.
 */
package com.example.tyfd;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.widget.Toast;

import com.zg118.service.XNProtocolMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class XNGlobal
{
	//消息处理
	public static final int MSG_SHOW_MESSAGE = 1000;
	public static final int MSG_SHOW_PUSH = 1007;
	//本地配置
	private static final String const_app="Appliction";
	private static final String const_main="MainActive";
	private SharedPreferences mSharePreferences=null;
	//共享对象类 多线程同步
	private static Dictionary<String, Object> mShareObject=new Hashtable<String, Object>();
	/**
	 * chkServerVer offers an update only when the server's version number is larger than this one.
	 */
	private static int mVer=15061101;
	//本实例
	private static XNGlobal mSingleton=null;
	
	public String PushID="";
	
	public static void initSingleton(Context context)
	{
		mSingleton=new XNGlobal(context);	
	}
	
	public static void CloseSystem()
	{
		mSingleton.mSharePreferences=null;
		System.exit(0);
	}
	
	public static void initGlobal(Activity value)
	{
		setShareObject(XNGlobal.const_main, value);
		// Every reply the service sends to replyTo lands in the static handler below; sendService
		// attaches this Messenger to each request.
		mSingleton.mMessenger=new Messenger(mHandler);
	}
	
	public static int getVer()
	{
		return mVer;
	}
		
	/**
	 * Reads the stream in chunks of up to 2048 bytes, keeping copies of each filled part, then
	 * joins them; e.g. reads of 2048, 2048 and 904 bytes are copied at offsets 0, 2048 and 4096.
	 * An IOException yields an empty string, and the stream is left open.
	 */
	public static String InputStreamToString(InputStream aIs)
	{
		int i,buffsize=0;
		byte[] tmpData;
		List<byte[]> tmpList=new ArrayList<byte[]>();
		byte[] tmpBuffer=new byte[2048];
		//读取流到内存中
		try 
		{
			while ((i=aIs.read(tmpBuffer))!=-1)
			{		
				tmpData=new byte[i];
				System.arraycopy(tmpBuffer, 0, tmpData, 0, i);
				tmpList.add(tmpData);
				buffsize+=i;
			}	
			//组合内存对象成为推出的字符串
			byte[] tmpString=new byte[buffsize];
			int x,y;
			for(x=0,i=0;x<tmpList.size();x++)
			{
				tmpData=tmpList.get(x);
				y=tmpData.length;
				System.arraycopy(tmpData, 0, tmpString, i, y);
				i+=y;
			}		
			// The bytes are decoded with the platform default charset.
			return new String(tmpString,0,buffsize);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Delivery follows registration order, and a handler added twice gets two copies; remove drops
	 * only the first occurrence.
	 */
	private List<Handler> mMsgHandlers=new ArrayList<Handler>();
	
	//服务连接状态与消息发送器
	private boolean mBound=false;
	private Messenger mServiceSend=null;
	private Messenger mMessenger=null;
	
	public ServiceConnection getConnection()
	{
		return mConnection;
	}
	
	//ServiceConnection 类在服务连接与断开时候调用
	private ServiceConnection mConnection=new ServiceConnection()
	{	
		public void onServiceConnected(ComponentName aName, IBinder aService) 
		{
			if(aService != null)
			{
				mServiceSend=new Messenger(aService);
				mBound=true;
				//发送注册App消息
				XNProtocolMessage.XNAppInfo tmpAppInfo=new XNProtocolMessage.XNAppInfo();
				tmpAppInfo.Logo=R.drawable.icon;
				tmpAppInfo.Packname=XNGlobal.getActivity().getPackageName();
				sendService(XNGlobal.CONST_APP_REGSOCKET,tmpAppInfo);
			}
		}
		
		public void onServiceDisconnected(ComponentName aName) 
		{		
			mServiceSend=null;
			mBound=false;
		} 		
	};		
	
	public void UserLogin(String user,String pass)
	{
		 // Builds the login payload, e.g. user "a" and password "b" give "lxa.Electric,b".
		 String tmpData="lx"+user+".Electric,"+pass;
		 sendService(CONST_APP_REGUSER,tmpData);	
	}
	
	public void UserSignOut()
	{
		// No payload; the message code alone asks the service to unregister the user.
		sendService(XNGlobal.CONST_APP_UNREGUSER,null);
	}
	
	public void sendService(int type,Object data)
	{
		if(!mBound)
			return;
		if(mServiceSend==null)
			return;
		
		try 
		{
			// The data becomes msg.obj; any failure in building or sending is printed and the
			// message is lost.
			Message tmpMsg=Message.obtain(null,type,data);
			tmpMsg.replyTo=mMessenger;
			mServiceSend.send(tmpMsg);			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	//注册消息广播
	public void registerHandler(Handler aMsgHandler)
	{
		mMsgHandlers.add(aMsgHandler);
	}
	//注销消息广播
	public void unRegisterHandler(Handler aMsgHandler)
	{
		mMsgHandlers.remove(aMsgHandler);
	}
	
	private XNGlobal(Context context)
	{
		// getSharePreferences hands out this instance.
		mSharePreferences=context.getSharedPreferences("zg118", Context.MODE_PRIVATE);
		setShareObject(const_app, context);
	}
	
	//获取设备唯一id号
	public static String getAndroidID()
	{
		// Depends on initGlobal having stored the activity for its content resolver.
		return Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static XNGlobal getXNGlobal()
	{
		return mSingleton;
	}
	
    private static final int CONST_APP_REGSOCKET=10000;
    private static final int CONST_APP_UNREGSOCKET=10001;
    public static final int CONST_APP_SENDMESSAGE=10002;
    private static final int CONST_APP_RECVMESSAGE=10003;
    public static final int CONST_APP_REGUSER=10004;  
    private static final int CONST_APP_UNREGUSER=10005; 
    public static final int CONST_WEB_REG=10010; 
	//返回全局处理器
	private static Handler mHandler = new Handler()
	{  
		@Override  
	    public void handleMessage(Message msg) 
		{ 				
			if(msg.what==CONST_WEB_REG)
			{
				//web注册完成后向服务注册用户
				mSingleton.sendService(CONST_APP_REGUSER,msg.obj);																		
			}
			else if(msg.what==MSG_SHOW_MESSAGE)
				Toast.makeText(getAppContext(),(String)msg.obj,Toast.LENGTH_SHORT).show();
			//转发给注册的消息处理器
			for(Handler tmpHandler:mSingleton.mMsgHandlers)
				tmpHandler.sendMessage(Message.obtain(msg));
		}			
	};	
	
	//获取全局处理器
	public static Handler getHandler()   
    {              
    	return mHandler;
    }
	//返回全局UI线程句柄
	public static Activity getActivity()
	{
		return (Activity)XNGlobal.getShareObject(XNGlobal.const_main);
	}
	//返回全局context上下文
	public static Context getAppContext()
	{
		return (Context)XNGlobal.getShareObject(XNGlobal.const_app);
	}
	//向全局处理器发送显示消息
	public static void show(String aMsg)
	{
		// Posting instead of calling Toast directly lets background threads, such as the update
		// thread through getWebData, show text on the handler's thread.
		Message tmpMsg=Message.obtain(null,XNGlobal.MSG_SHOW_MESSAGE,0,0,aMsg);
        XNGlobal.getHandler().sendMessage(tmpMsg);			
	}
	//向全局处理器发送本地化字符串的显示消息
	public static void show(int resId)
	{
		// The string is resolved now, on the caller's thread, from the application context.
		Message tmpMsg=Message.obtain(null,XNGlobal.MSG_SHOW_MESSAGE,0,0,XNGlobal.getString(resId));
		XNGlobal.getHandler().sendMessage(tmpMsg);
	}
	
	public static String getString(int resId)
	{
		return XNGlobal.getAppContext().getString(resId);
	}
	
	public static Object getShareObject(String key)
	{
		return mShareObject.get(key);
	}
	
	public static void setShareObject(String key,Object value)
	{
		if(value==null)
			mShareObject.remove(key);
		else
			mShareObject.put(key, value);
	}
	
	public static String MD5(String aStr)
	{
		MessageDigest tmpMd5;
		try
		{
			tmpMd5 = MessageDigest.getInstance("MD5");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}		
		int i;
		byte[] tmpByteArray=aStr.getBytes(Charset.forName("UTF-8"));
		byte[] tmpMd5Bytes=tmpMd5.digest(tmpByteArray);
		StringBuffer tmpHexValue=new StringBuffer();
		for(i=0;i<tmpMd5Bytes.length;i++)
		{
			// Masks to 0-255 and pads values below 16, so each byte yields two hex digits, e.g.
			// 0x0A gives "0a", and the result has 32 characters.
			int val=tmpMd5Bytes[i]&0xFF;
			if(val<16)
				tmpHexValue.append("0");
			tmpHexValue.append(Integer.toHexString(val));
		}
		return tmpHexValue.toString();
	}
 	
	public static Handler getShareHandler()
	{
		return (Handler) getShareObject("sharehandler");
	}

	public static void setShareHandler(Handler value)
	{
		setShareObject("sharehandler",value);
	}
	
	public static SharedPreferences getSharePreferences()
	{
		// Null after CloseSystem has cleared it.
		return mSingleton.mSharePreferences;
	}
	//互联网地址
	public static String getAddrUrl()
	{
		// Null until setAddrUrl stores a value.
		return (String)getShareObject("addrUrl");
	}

	public static void setAddrUrl(String value)
	{
		setShareObject("addrUrl",value);
	}
	
	public static void setUserType(List<String> value)
	{
		setShareObject("UserType",value);
	}
	
	public static String getIllegaUrl()
	{
		return (String)getShareObject("illegaUrl");
	}

	public static void setIllegaUrl(String value)
	{
		setShareObject("illegaUrl",value);
	}
	//获取默认的应用程序名称
	public static String getDefAppName()
	{
		return getString(R.string.app_name);
	}
	
}
