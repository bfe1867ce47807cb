/*
 * Message codes the app puts in Message.what when it talks to XNService through its Messenger,
 * plus the payload sent when the app registers.
 */
package com.zg118.service;

//应用与推送服务之间的消息
public class XNProtocolMessage
{
	/**
	 * msg.obj carries an XNAppInfo.
	 */
	public static final int CONST_APP_REGSOCKET=10000;
	/**
	 * msg.obj carries the login text sent to the push server.
	 */
	public static final int CONST_APP_REGUSER=10004;
	public static final int CONST_APP_UNREGUSER=10005;
	
	//注册App的信息
	public static class XNAppInfo
	{
		/**
		 * Logo is used as the notification's small icon; Packname names the package whose launch
		 * intent a notification opens.
		 */
		public int Logo;
		public String Packname;
	}
}
