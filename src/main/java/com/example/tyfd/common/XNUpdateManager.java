/*
 * Checks for a newer app version, downloads it and hands it to the system installer. checkUpdate
 * gets a download address from XNMainActivity.chkServerVer and, if there is one, shows a confirm
 * dialog. Its positive button calls showDownloadDialog, which shows a progress dialog and starts a
 * worker thread running download. download streams the file to app storage, then returns to the UI
 * thread to dismiss the dialog and, unless cancelled or failed, start the install intent. mCancel
 * is shared by the Cancel button, the worker loop and the final UI step.
 */
package com.example.tyfd.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import com.example.tyfd.R;
import com.example.tyfd.XNGlobal;
import com.example.tyfd.XNMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class XNUpdateManager
{
	/**
	 * Supplies the UI thread, the dialogs, the layout inflater and the storage directory for every
	 * step.
	 */
	private Activity mActivity;
	private ProgressBar mProgress;
	/**
	 * mProgress and mDownloadDialog are set in showDownloadDialog before the worker starts, so
	 * download always finds them set.
	 */
	private Dialog mDownloadDialog;
	/**
	 * Volatile because the UI thread and the worker thread both write and read it; true at the end
	 * means nothing is installed.
	 */
	private volatile boolean mCancel=false;
	
	public XNUpdateManager(Activity aActivity)
	{
		mActivity=aActivity;
	}
	
	//检查服务器是否有新版本
	public void checkUpdate()
	{
		final String tmpAddr=XNMainActivity.chkServerVer();
		// An empty address means there is no newer version, so only a toast is shown.
		if(tmpAddr.isEmpty())
		{
			XNGlobal.show(R.string.soft_update_no);
			return;
		}
		// runOnUiThread lets checkUpdate be called from any thread while the dialog is still built
		// on the UI thread.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(mActivity)
					.setTitle(R.string.soft_update_title)
					.setMessage(R.string.soft_update_info)
					.setPositiveButton(R.string.soft_update_updatebtn,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							showDownloadDialog(tmpAddr);
						}
					})
					.setNegativeButton(R.string.soft_update_later,null)
					.show();
			}
		});
	}
	
	//下载进度对话框
	private void showDownloadDialog(final String aAddr)
	{
		View tmpView=mActivity.getLayoutInflater().inflate(R.layout.softupdate_progress,null);
		mProgress=tmpView.findViewById(R.id.update_progress);
		// Reset so a cancel or failure in an earlier run does not stop this download at its first
		// loop check.
		mCancel=false;
		mDownloadDialog=new AlertDialog.Builder(mActivity)
			.setTitle(R.string.soft_updating)
			.setView(tmpView)
			.setNegativeButton(R.string.soft_update_cancel,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					mCancel=true;
				}
			})
			.show();
		// Network reads block, and Android does not allow network on the main thread, so the
		// download runs on its own thread.
		new Thread()
		{
			@Override
			public void run()
			{
				download(aAddr);
			}
		}.start();
	}
	
	//下载安装包,完成后交给安装程序
	private void download(String aAddr)
	{
		// A fixed name, so each download overwrites the previous file.
		final File tmpFile=new File(mActivity.getExternalFilesDir(null),"tyfd.apk");
		try
		{
			URLConnection tmpConn=new URL(aAddr).openConnection();
			mProgress.setMax(tmpConn.getContentLength());
			InputStream tmpIs=tmpConn.getInputStream();
			OutputStream tmpOs=new FileOutputStream(tmpFile);
			byte[] tmpBuffer=new byte[2048];
			int i,tmpCount=0;
			// The cancel flag is checked before every read, so Cancel stops the loop within one
			// 2048-byte chunk.
			while(!mCancel&&(i=tmpIs.read(tmpBuffer))!=-1)
			{
				tmpOs.write(tmpBuffer,0,i);
				tmpCount+=i;
				// Progress is cumulative: a 5000-byte file gives 2048, 4096, then 5000.
				mProgress.setProgress(tmpCount);
			}
			tmpOs.close();
			tmpIs.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A failure is treated as a cancel, so a partial file is never installed.
			mCancel=true;
		}
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The dialog is dismissed in every case; mCancel alone decides whether to install.
				mDownloadDialog.dismiss();
				if(mCancel)
					return;
				Intent tmpIntent=new Intent(Intent.ACTION_VIEW);
				tmpIntent.setDataAndType(Uri.fromFile(tmpFile),"application/vnd.android.package-archive");
				mActivity.startActivity(tmpIntent);
			}
		});
	}
}
