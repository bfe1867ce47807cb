// Stand-in for the vendor's server at api.vendor.example, which can't be had. Reached through the
// JVM's http proxy setting (http.proxyHost=localhost, http.proxyPort=its port). It answers getVersion
// with the version and file it is given, serves that file, prints each push login and streams the
// lines it is given to every logged-in client.
// By hand: java stubs/vendor/VendorServer.java <port> <version> <file>, then type the lines to push.
package vendor;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

public class VendorServer
{
	public String mVersion;
	public final List<String> mLogins=new Vector<String>();
	private final List<OutputStream> mClients=new Vector<OutputStream>();
	private final HttpServer mServer;

	public VendorServer(int aPort,String aVersion,File aFile) throws IOException
	{
		mVersion=aVersion;
		mServer=HttpServer.create(new InetSocketAddress("localhost",aPort),0);
		mServer.createContext("/GetDateServices.asmx/getVersion",e->
		{
			byte[] tmpData=("{\"success\":\"true\",\"Version_number\":\""+mVersion+"\",\"Download_Addr\":\"http://api.vendor.example/"+aFile.getName()+"\"}").getBytes("UTF-8");
			e.sendResponseHeaders(200,tmpData.length);
			e.getResponseBody().write(tmpData);
			e.close();
		});
		mServer.createContext("/"+aFile.getName(),e->
		{
			e.sendResponseHeaders(200,aFile.length());
			Files.copy(aFile.toPath(),e.getResponseBody());
			e.close();
		});
		//推送: 请求体是登录文本,响应一直开着,每行是一条推送
		mServer.createContext("/push",e->
		{
			String tmpLogin=new String(e.getRequestBody().readAllBytes(),"UTF-8");
			e.sendResponseHeaders(200,0);
			mClients.add(e.getResponseBody());
			System.out.println("login: "+tmpLogin);
			mLogins.add(tmpLogin);
		});
		mServer.start();
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public void push(String aLine)
	{
		for(OutputStream tmpOut:mClients.toArray(new OutputStream[0]))
		{
			try
			{
				tmpOut.write((aLine+"\n").getBytes("UTF-8"));
				tmpOut.flush();
			}
			catch(IOException e)
			{
				mClients.remove(tmpOut);
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		VendorServer tmpServer=new VendorServer(Integer.parseInt(args[0]),args[1],new File(args[2]));
		BufferedReader tmpIn=new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
		String tmpLine;
		while((tmpLine=tmpIn.readLine())!=null)
			tmpServer.push(tmpLine);
	}
}
