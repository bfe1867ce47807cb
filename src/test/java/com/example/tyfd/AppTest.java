/*
 * Robolectric tests that run the whole app against a local VendorServer, reached through the JVM
 * http proxy set by Launch.startServer. setUp leaves the server at the app's own version, so no
 * update is offered unless a test raises it. The tests cover startup, exit, the update download
 * and install, the no-update cases, the push flow from login to notification to page, handler
 * registration and MD5.
 */
package com.example.tyfd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.example.tyfd.common.XNUpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	private static File mFile;
	
	@Before
	public void setUp() throws Exception
	{
		// The apk file is created only while it is null, then reused by later tests.
		if(mFile==null)
		{
			mFile=File.createTempFile("tyfd",".apk");
			Files.write(mFile.toPath(),"apk bytes".getBytes());
		}
		Launch.startServer(""+XNGlobal.getVer(),mFile);
		// Cleared so that login indexes in the assertions count from this test.
		Launch.mServer.mLogins.clear();
	}
	
	private static XNMainActivity.PushJSInterface pushAPI()
	{
		return (XNMainActivity.PushJSInterface)Launch.webView().getJavascriptInterface("PushAPI");
	}
	
	private static void idle()
	{
		// Runs the tasks queued on the main looper, such as runOnUiThread posts and toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void appStartsWithPageAndService() throws Exception
	{
		XNMainActivity tmpActivity=Launch.startApp();
		assertEquals("file:///android_asset/www/default.html",Launch.webView().getLastLoadedUrl());
		assertNotNull(pushAPI());
		assertTrue(shadowOf(tmpActivity.getApplication()).getBoundServiceConnections().contains(XNGlobal.getXNGlobal().getConnection()));
	}
	
	@Test
	public void exitAppMovesTaskToBack() throws Exception
	{
		XNMainActivity tmpActivity=Launch.startApp();
		pushAPI().ExitApp();
		assertTrue(shadowOf(tmpActivity).isTaskMovedToBack());
	}
	
	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception
	{
		// One version above the app makes chkServerVer return an address, so the confirm dialog
		// appears.
		Launch.mServer.mVersion=""+(XNGlobal.getVer()+1);
		XNMainActivity tmpActivity=Launch.startApp();
		AlertDialog tmpDialog=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tmpActivity.getString(R.string.soft_update_info),shadowOf(tmpDialog).getMessage());
		tmpDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download runs on a worker thread, so the test waits until the install intent has
		// been started.
		Launch.waitFor(()->shadowOf(tmpActivity).peekNextStartedActivity()!=null);
		Intent tmpIntent=shadowOf(tmpActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW,tmpIntent.getAction());
		assertEquals("application/vnd.android.package-archive",tmpIntent.getType());
		// The saved file must match the bytes the server sent.
		assertArrayEquals(Files.readAllBytes(mFile.toPath()),Files.readAllBytes(new File(tmpIntent.getData().getPath()).toPath()));
	}
	
	//同一版本、空版本号、未知主机: 都没有更新对话框
	@Test
	public void noNewerVersionGivesNoDialog() throws Exception
	{
		XNMainActivity tmpActivity=Launch.startApp();
		assertEquals(tmpActivity.getString(R.string.soft_update_no),ShadowToast.getTextOfLatestToast());
		XNUpdateManager tmpManager=(XNUpdateManager)XNGlobal.getShareObject("UpdateManager");
		// An empty version also gives the no-update toast, making two toasts so far.
		Launch.mServer.mVersion="";
		tmpManager.checkUpdate();
		idle();
		assertEquals(2,ShadowToast.shownToastCount());
		// Without a proxy the request goes to the real host name and fails, which gives the
		// network failure toast.
		System.clearProperty("http.proxyHost");
		tmpManager.checkUpdate();
		idle();
		assertTrue(ShadowToast.showedToast(tmpActivity.getString(R.string.webutil_networkfailure)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	//登录推送服务器,推送变成通知,点击后交给网页;退出后不再通知
	@Test
	public void pushedLineReachesPageUntilSignOut() throws Exception
	{
		XNMainActivity tmpActivity=Launch.startApp();
		pushAPI().PushLogin("user","pass");
		Launch.waitFor(()->!Launch.mServer.mLogins.isEmpty());
		// PushLogin("user","pass") has to reach the server as this exact text.
		assertEquals("lxuser.Electric,pass",Launch.mServer.mLogins.get(0));
		Launch.mServer.push("It's 1");
		ShadowNotificationManager tmpManager=shadowOf(tmpActivity.getSystemService(NotificationManager.class));
		Launch.waitFor(()->tmpManager.size()>0);
		Notification tmpNotice=tmpManager.getAllNotifications().get(0);
		assertEquals(R.drawable.icon,tmpNotice.icon);
		Launch.mController.newIntent(shadowOf(tmpNotice.contentIntent).getSavedIntent());
		// The pushed text reaches the page quoted and with its apostrophe escaped.
		assertEquals("javascript:try{ReceiveData('\"It\\'s 1\"');}catch(e){}",Launch.webView().getLastLoadedUrl());
		// A login from the web page replaces the first connection with a second one.
		XNGlobal.getHandler().obtainMessage(XNGlobal.CONST_WEB_REG,"lxweb.Electric,pw").sendToTarget();
		Launch.waitFor(()->Launch.mServer.mLogins.size()>1);
		assertEquals("lxweb.Electric,pw",Launch.mServer.mLogins.get(1));
		XNGlobal.getXNGlobal().UserSignOut();
		idle();
		Launch.mServer.push("2");
		// Gives a pushed line time to arrive; the count stays at 1 because the reader has stopped.
		Thread.sleep(500);
		idle();
		assertEquals(1,tmpManager.size());
	}
	
	@Test
	public void registeredHandlerGetsMessagesAndShowToasts()
	{
		List<Integer> tmpGot=new ArrayList<Integer>();
		// Records the what code of each message the registered handler receives.
		Handler tmpHandler=new Handler(Looper.getMainLooper(),m->tmpGot.add(m.what));
		XNGlobal.getXNGlobal().registerHandler(tmpHandler);
		XNGlobal.show(R.string.webutil_networkfailure);
		idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.webutil_networkfailure),ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(XNGlobal.MSG_SHOW_MESSAGE),tmpGot);
		XNGlobal.getXNGlobal().unRegisterHandler(tmpHandler);
		XNGlobal.show("x");
		idle();
		// After unregistering, the second show adds nothing.
		assertEquals(1,tmpGot.size());
	}
	
	@Test
	public void md5GivesKnownDigest()
	{
		// Expects the 32-character lowercase hex digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72",XNGlobal.MD5("abc"));
	}
}
