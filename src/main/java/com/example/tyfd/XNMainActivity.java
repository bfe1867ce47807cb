/*
 * Hosts the Cordova web page as the main screen and ties it to the global state and the background
 * service. Creation registers the activity globally, stores an update manager, runs its check on a
 * separate thread, and loads the bundled page. Each start adds a JavaScript bridge and binds the
 * service through the shared connection, which is unbound on destroy. A notification intent passes
 * its text into the page, and the static helpers fetch a URL body and compare the server version
 * with the local one.
 */
package com.example.tyfd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.example.tyfd.common.XNUpdateManager;
import com.zg118.service.XNService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XNMainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);      
        // Must run before onStart binds the service, because the connection callback reads the
        // activity and reply Messenger set up here.
        XNGlobal.initGlobal(this);
		XNGlobal.setShareObject("UpdateManager",new XNUpdateManager(this));		
		new Thread()
		{
			@Override
			public void run()
			{
				XNUpdateManager tmpUpdateManager=(XNUpdateManager)XNGlobal.getShareObject("UpdateManager");
				tmpUpdateManager.checkUpdate();
			}
		}.start();   
        super.loadUrl("file:///android_asset/www/default.html");
    }
    
    @Override
	public void onStart()
	{

		super.onStart();
		// Added on every start; the page reaches it as PushAPI.
		appView.addJavascriptInterface(new PushJSInterface(), "PushAPI");
		//进行连接
		Intent tmpService=new Intent(XNMainActivity.this,XNService.class);
		bindService(tmpService,XNGlobal.getXNGlobal().getConnection(),Context.BIND_AUTO_CREATE);

	}
	
	@Override
	public void onDestroy()
	{
		unbindService(XNGlobal.getXNGlobal().getConnection());
		super.onDestroy();
	}
    
    //处理点击通知
	@Override 
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		String tmpNotification=this.getIntent().getStringExtra("Notification");
		if(tmpNotification!=null)
		{
			//通知网页端已经获取消息
			super.loadUrl("javascript:try{ReceiveData('"+ JSONObject.quote(tmpNotification).replace("'", "\\'")+"');"+"}catch(e){}");	
		}
	} 
    
	/*
	 * 检查服务器是否存在新版本
	 */
	public static String chkServerVer()
	{
		String retValue="";
		try
		{
			JSONTokener jsonParser=new JSONTokener(getWebData("http://api.vendor.example/GetDateServices.asmx/getVersion?type=electric").trim());
			JSONObject tmpObj=(JSONObject) jsonParser.nextValue();
			if(tmpObj.getString("success").equals("true"))
			{
				// An empty version means no update; a non-numeric one throws and also returns the
				// empty string.
				if(tmpObj.getString("Version_number").isEmpty())return retValue;
				if(XNGlobal.getVer()<Integer.parseInt(tmpObj.getString("Version_number")))
					retValue=tmpObj.getString("Download_Addr");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retValue;
	}
	
	public static String getWebData(String url)
	{
		String retValue="";
		try
		{
			URL myurl=new URL(url);
			HttpURLConnection conn=(HttpURLConnection)myurl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is=conn.getInputStream();
			retValue=XNGlobal.InputStreamToString(is);
			is.close();
		}
		catch(Exception e)		
		{
			// Only an unknown host shows the network-failure toast; other errors just return the
			// empty string.
			if(e instanceof UnknownHostException)
			{
				XNGlobal.show(R.string.webutil_networkfailure);
			}
			e.printStackTrace();
		}
		return retValue;
	}
	
    class PushJSInterface 
    {
    	@JavascriptInterface
    	public void PushLogin(String user,String pass)
    	{
    		XNGlobal.getXNGlobal().UserLogin(user, pass);
    	}
    	
    	@JavascriptInterface
    	public void ExitApp()
    	{
    		// With false, the task moves back only when this activity is the task root.
    		XNGlobal.getActivity().moveTaskToBack(false);
    	}
    }
}
