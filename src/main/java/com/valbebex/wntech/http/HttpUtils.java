/*
 * Sends multipart/form-data POST requests through HttpURLConnection and hands back the server's
 * reply text. Each of the four Handler-based methods builds the same body: text parts from
 * key/value pairs, then one part per file streamed from disk, then the closing boundary. For a 200
 * reply they read the body as UTF-8 and send it as the string "data" in a Bundle on a Message to
 * the given Handler. The variants differ in Message.what, an optional session cookie, User-Agent,
 * caching, redirects and failure text. uploadFileOriginal writes a fixed text field plus the files
 * and returns the reply instead; every method blocks on network I/O, which Android refuses on the
 * main thread.
 */
package com.valbebex.wntech.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.params.HttpParams;

/**
 * Holds no per-instance state: all working members are static, and the multipart framing fields
 * are shared by every method so headers and part separators always agree.
 */
public class HttpUtils {
	/**
	 * Written before the boundary on every separator line, and after it as well on the closing
	 * line.
	 */
	private static String twoHyphens = "--";
	/**
	 * Every method builds its Content-Type header and its part separators from this one field, so
	 * changing it keeps request header and body consistent.
	 */
	private static String boundary   = "AAAMVIIZZZ";
	/**
	 * A blank line made of two of these separates a part's headers from its data, as the multipart
	 * format requires.
	 */
	private static String end = "\r\n";// 换行数据

	/**
	 * Nothing to set up; callers use the static methods without an instance.
	 */
	public HttpUtils() {

	};

	private static HttpParams httpParams;

	/**
	 * Posts PostKeyValue ({name, value} arrays) and nameMapPath ({fileName, path} arrays) to
	 * serverUrl and posts the outcome to mHandler with what left at 0. "data" holds the trimmed
	 * body on 200, a fixed failure text on any other status, or "" after an IOException.
	 * FilePostName, if non-null, replaces "uploadedfile[]" as the field name of every file part.
	 */
	public static  void  HttpPost2Server(String serverUrl,Handler mHandler,ArrayList<String[]> PostKeyValue, final ArrayList<String[]>nameMapPath,String FilePostName,String post_who) {
		        System.out.println("===========> "+serverUrl+" <===========");
		        String rString = null;
		    	String fileKey = "uploadedfile[]";// 名称
		    	if(FilePostName!=null){
		    		fileKey=FilePostName;
		    	}
		    	try {

		    		// A malformed URL throws MalformedURLException, an IOException, so it ends in
		    		// the catch and the Handler receives "".
		    		URL serverURL = new URL(serverUrl);
		    		// openConnection does not connect yet; every property below must be set before
		    		// getOutputStream, which opens the connection and fixes the request headers.
		    		HttpURLConnection httpUrlconnection = (HttpURLConnection) serverURL.openConnection();
		    		httpUrlconnection.setDoInput(true);
		    		// Without setDoOutput(true) getOutputStream would refuse to give a body stream
		    		// for the POST.
		    		httpUrlconnection.setDoOutput(true);
		    		httpUrlconnection.setUseCaches(false);
		    		
		    		// Only connecting is limited to 5000 ms; no read timeout is set, so waiting
		    		// for the reply uses the connection's default.
		    		httpUrlconnection.setConnectTimeout(5000);//连接服务器时限
		    		httpUrlconnection.setRequestMethod("POST");// POST或者GET方式获取数据
		    		httpUrlconnection.setRequestProperty("Connection", "Keep-Alive");//连接状态：长连接
		    		httpUrlconnection.setRequestProperty("Charset", "UTF-8");// 设置编码
		    		httpUrlconnection.setRequestProperty("Accept-Charset","UTF-8");
		    		// The boundary named here must be the one written between the parts below,
		    		// which is why both come from the same static field.
		    		httpUrlconnection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);//multipart 分界线

		    		// 创建数据输出流 
		    		DataOutputStream outStream = new DataOutputStream(httpUrlconnection.getOutputStream());
		        //发送键值对数据
		    		if(PostKeyValue!=null&&PostKeyValue.size()>0){
		    			// All text parts go into one builder and one write. Example: the pair
		    			// {"id","7"} becomes "--AAAMVIIZZZ\r\nContent-Disposition: form-data;
		    			// name=id\r\n\r\n7\r\n".
		    			StringBuilder keyValue = new StringBuilder();
		    			System.out.println("PostKeyValue.size=["+PostKeyValue.size()+"] <==========");
		    			for (int i = 0; i < PostKeyValue.size(); i++) {
		    				// Each array needs at least two elements; a shorter one throws
		    				// ArrayIndexOutOfBoundsException, which the IOException catch does not
		    				// take, so the Handler gets no Message.
		    				String[] Values = PostKeyValue.get(i);
		    				String key = Values[0];
		    				String kv = Values[1];
		    				System.out.println("=====>"+key+"=["+kv+"] <======");
		    				keyValue.append(twoHyphens);// 数据格式
		    				keyValue.append(boundary).append(end);// 边际数据
		    				keyValue.append("Content-Disposition: form-data; name=");// 发送的名称
		    				keyValue.append(key).append(end).append(end);
		    				keyValue.append(kv).append(end);// 具体数据
		    			}
		    			// Encoding the whole text as UTF-8 keeps non-ASCII names and values
		    			// intact.
		    			outStream.write(keyValue.toString().getBytes("UTF-8"));//发送键值对数据
		    			// Empties the caller's list after its pairs are written, so the same list
		    			// passed again arrives empty and takes the else branch.
		    			PostKeyValue.clear();
		    		}else{
		    			// With no pairs the request is still sent, carrying only file parts or
		    			// just the closing boundary.
		    			System.out.println("========== Illegle parameters! ============");
		    		}

		    		// Files follow the text parts, one part each, in list order.
		    		if(nameMapPath!=null&&nameMapPath.size()>0){
		    			for (int i = 0; i < nameMapPath.size(); i++) {
					// 读取文件数据，通过DataOutputStream对象发送
		    				String fileName = nameMapPath.get(i)[0];
		    				// Index 0 is the name reported to the server; index 1 is the local
		    				// path actually read.
		    				String path = nameMapPath.get(i)[1];
		    				System.out.println("-------- path="+path+"-----name="+fileName+"---------");
		    				// Part header: separator, Content-Disposition with the quoted field
		    				// name and filename, then a Content-Type of image/jpeg used for every
		    				// file whatever its content, then the blank line.
		    				StringBuilder sb2 = new StringBuilder();
		    				sb2.append(twoHyphens + boundary + end);// 分界线
		    				sb2.append("Content-Disposition: form-data;")
		    				.append("name=\"" + fileKey + "\";filename=\"" + fileName// 发送文件名
		    				+ "\"" + end).append("Content-Type: image/jpeg").append(end).append(end);
			        		String headString=sb2.toString();
		    				outStream.write(headString.getBytes("UTF-8"));
					// 读取文件数据，通过DataOutputStream对象发送
		    				FileInputStream fStream = new FileInputStream(path);
		    				// Copies the file in 8 KB chunks, so a large file is never held whole
		    				// in memory; a missing path throws FileNotFoundException, an
		    				// IOException, and the reply becomes "".
		    				byte[] buffer = new byte[8192];
		    				int length;
		    				while ((length = fStream.read(buffer)) != -1) {
		    					outStream.write(buffer, 0, length);
		    				}
		    				// This CRLF ends the file bytes; the next boundary or the closing
		    				// one follows it.
		    				outStream.writeBytes(end);
		    				// Closed only after its bytes and the trailing CRLF are written.
		    				fStream.close();
		    			}
		    		}				
		    		
		    		// The closing delimiter is the boundary wrapped in "--" on both sides, e.g.
		    		// "--AAAMVIIZZZ--\r\n\r\n"; it must come after the last part or the server
		    		// cannot tell the body has ended.
		    		String  endmsg  = twoHyphens + boundary + twoHyphens + end + end;
		    		outStream.write(endmsg.getBytes("UTF-8"));
		    		outStream.flush();
		    		// Finishes sending the request and waits for the status line; a connection
		    		// failure here throws into the catch.
		    		int  HttpCode = httpUrlconnection.getResponseCode();
		    		// Only exactly 200 reads the body; other success codes such as 201 take the
		    		// failure branch.
		    		if (HttpURLConnection.HTTP_OK == HttpCode) {
		    			InputStream inputStream = httpUrlconnection.getInputStream();
		    			int resLen = 0;
		    			byte[] readBuffer = new byte[8192];
		    			// Raw bytes are collected first and decoded once, so a multibyte UTF-8
		    			// character split across two reads still decodes correctly.
		    			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		    			final StringBuffer result = new StringBuffer();
		    			while ((resLen = inputStream.read(readBuffer, 0, 8192)) != -1) {
		    				buffer.write(readBuffer, 0, resLen);
		    			}
		    			result.append(new String (buffer.toByteArray(), "UTF-8"));
		    			inputStream.close();
		    			// trim drops leading and trailing whitespace, such as a trailing newline
		    			// from the server.
		    			rString = result.toString().trim();
		    		} else {
		    			// Any status other than 200 yields this fixed text, not the server's body.
		    			rString = "Can not connect to server,Please check...";
		    		}
		    		outStream.close();

		    	} catch (IOException e) {
		    		// The exception is only printed; rString stays as it was, null if it fails
		    		// before a reply was read.
		    		e.printStackTrace();
		    	}
		    	// Turning null into "" means the Handler always finds a non-null "data" string.
		    	if (rString != null) {
		    		System.out.println(rString);
		    	}else{
		    		rString="";
		    	}
		    	Bundle bundle = new Bundle();
		    	bundle.putString("data", rString);
		    	// Message.obtain reuses a pooled Message with fields reset, so what is 0 unless
		    	// set.
		    	Message m =Message.obtain();
		    	m.setData(bundle);
		    	// Queues the Message to the Handler's own thread, where it reads
		    	// getData().getString("data").
		    	mHandler.sendMessage(m);   	
		    	return;
		    }
	/**
	 * Same body, reply reading and fallbacks as the first HttpPost2Server, but values are masked
	 * in the log and the Message carries HandleWhat so one Handler can tell several requests'
	 * replies apart.
	 */
	public static  void  HttpPost2LoginServer(String serverUrl,Handler mHandler,ArrayList<String[]> PostKeyValue, final ArrayList<String[]>nameMapPath,String FilePostName,String post_who,int HandleWhat) {
		        System.out.println("===========> "+serverUrl+" <===========");
		        String rString = null;
		    	String fileKey = "uploadedfile[]";// 名称
		    	if(FilePostName!=null){
		    		fileKey=FilePostName;
		    	}
		    	try {

		    		URL serverURL = new URL(serverUrl);
		    		HttpURLConnection httpUrlconnection = (HttpURLConnection) serverURL.openConnection();
		    		httpUrlconnection.setDoInput(true);
		    		httpUrlconnection.setDoOutput(true);
		    		httpUrlconnection.setUseCaches(false);
		    		
		    		httpUrlconnection.setConnectTimeout(5000);//连接服务器时限
		    		httpUrlconnection.setRequestMethod("POST");// POST或者GET方式获取数据
		    		httpUrlconnection.setRequestProperty("Connection", "Keep-Alive");//连接状态：长连接
		    		httpUrlconnection.setRequestProperty("Charset", "UTF-8");// 设置编码
		    		httpUrlconnection.setRequestProperty("Accept-Charset","UTF-8");
		    		httpUrlconnection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);//multipart 分界线

		    		// 创建数据输出流 
		    		DataOutputStream outStream = new DataOutputStream(httpUrlconnection.getOutputStream());
		        //发送键值对数据
		    		if(PostKeyValue!=null&&PostKeyValue.size()>0){
		    			StringBuilder keyValue = new StringBuilder();
		    			System.out.println("PostKeyValue.size=["+PostKeyValue.size()+"] <==========");
		    			for (int i = 0; i < PostKeyValue.size(); i++) {
		    				String[] Values = PostKeyValue.get(i);
		    				String key = Values[0];
		    				String kv = Values[1];
		    				// 登录数据可能含密码，不打印取值
		    				System.out.println("=====>"+key+"=[***] <======");
		    				keyValue.append(twoHyphens);// 数据格式
		    				keyValue.append(boundary).append(end);// 边际数据
		    				keyValue.append("Content-Disposition: form-data; name=");// 发送的名称
		    				keyValue.append(key).append(end).append(end);
		    				keyValue.append(kv).append(end);// 具体数据
		    			}
		    			outStream.write(keyValue.toString().getBytes("UTF-8"));//发送键值对数据
		    			// As above, the caller's list is emptied after sending.
		    			PostKeyValue.clear();
		    		}else{
		    			System.out.println("========== Illegle parameters! ============");
		    		}

		    		if(nameMapPath!=null&&nameMapPath.size()>0){
		    			for (int i = 0; i < nameMapPath.size(); i++) {
					// 读取文件数据，通过DataOutputStream对象发送
		    				String fileName = nameMapPath.get(i)[0];
		    				String path = nameMapPath.get(i)[1];
		    				System.out.println("-------- path="+path+"-----name="+fileName+"---------");
		    				StringBuilder sb2 = new StringBuilder();
		    				sb2.append(twoHyphens + boundary + end);// 分界线
		    				sb2.append("Content-Disposition: form-data;")
		    				.append("name=\"" + fileKey + "\";filename=\"" + fileName// 发送文件名
		    				+ "\"" + end).append("Content-Type: image/jpeg").append(end).append(end);
			        		String headString=sb2.toString();
		    				outStream.write(headString.getBytes("UTF-8"));
					// 读取文件数据，通过DataOutputStream对象发送
		    				FileInputStream fStream = new FileInputStream(path);
		    				byte[] buffer = new byte[8192];
		    				int length;
		    				while ((length = fStream.read(buffer)) != -1) {
		    					outStream.write(buffer, 0, length);
		    				}
		    				// CRLF ending the file bytes, before the next separator or the closing
		    				// boundary.
		    				outStream.writeBytes(end);
		    				fStream.close();
		    			}
		    		}				
		    		
		    		String  endmsg  = twoHyphens + boundary + twoHyphens + end + end;
		    		outStream.write(endmsg.getBytes("UTF-8"));
		    		outStream.flush();
		    		int  HttpCode = httpUrlconnection.getResponseCode();
		    		if (HttpURLConnection.HTTP_OK == HttpCode) {
		    			InputStream inputStream = httpUrlconnection.getInputStream();
		    			int resLen = 0;
		    			byte[] readBuffer = new byte[8192];
		    			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		    			final StringBuffer result = new StringBuffer();
		    			while ((resLen = inputStream.read(readBuffer, 0, 8192)) != -1) {
		    				buffer.write(readBuffer, 0, resLen);
		    			}
		    			result.append(new String (buffer.toByteArray(), "UTF-8"));
		    			inputStream.close();
		    			rString = result.toString().trim();
		    		} else {
		    			rString = "Can not connect to server,Please check...";
		    		}
		    		outStream.close();

		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
		    	if (rString != null) {
		    		System.out.println(rString);
		    	}else{
		    		rString="";
		    	}
		    	Bundle bundle = new Bundle();
		    	bundle.putString("data", rString);
		    	Message m =Message.obtain();
		    	// Set before sending so the receiver can switch on it.
		    	m.what=HandleWhat;
		    	m.setData(bundle);
		    	mHandler.sendMessage(m);   	
		    	return;
	}
	
	
    /**
     * Like the login variant but can send a session cookie, sends its own User-Agent, allows
     * caching and does not follow redirects. Its failure text names the URL and status code, and
     * the log line is tagged with HandleWhat.
     */
    public  static  void  HttpsPost2ServerWithCrt(String serverUrl,InputStream InStream,Handler mHandler,ArrayList<String[]> PostKeyValue, final ArrayList<String[]>nameMapPath,String FilePostName,String post_who,int HandleWhat,String sessionId) {
        System.out.println("===========> "+serverUrl+" <===========");
        String rString = null;
    	String fileKey = "uploadedfile[]";// 名称
    	if(FilePostName!=null){
    		fileKey=FilePostName;
    	}
    	try {

    		URL serverURL = new URL(serverUrl);
    		HttpURLConnection httpUrlconnection = (HttpURLConnection) serverURL.openConnection();
            // Sent as the User-Agent header below and printed to the log.
            String useragent="Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 valbebex-tech 1.0";
            System.out.println(useragent);
    		
            httpUrlconnection.setDoInput(true);
    		httpUrlconnection.setDoOutput(true);
    		// Unlike the first two methods, caching is allowed here.
    		httpUrlconnection.setUseCaches(true);
    		
    		httpUrlconnection.setConnectTimeout(5000);//连接服务器时限
    		httpUrlconnection.setRequestMethod("POST");// POST或者GET方式获取数据
    		if(sessionId!=null){
    		    // Added only when sessionId is non-null; the id is appended as given after the
    		    // cookie name.
    		    httpUrlconnection.setRequestProperty("Cookie", "CEMUNGSESSION="+sessionId);
    		}
    		httpUrlconnection.setRequestProperty("Connection", "Keep-Alive");//连接状态：长连接
    		httpUrlconnection.setRequestProperty("Charset", "UTF-8");// 设置编码
    		httpUrlconnection.setRequestProperty("Accept-Charset","UTF-8");
    		httpUrlconnection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);//multipart 分界线
            httpUrlconnection.setRequestProperty("User-Agent", useragent);
            // With redirects off a 3xx status comes back as is, e.g. 302 gives "Can not connect to
            // url:<serverUrl>,Code=(302)".
            httpUrlconnection.setInstanceFollowRedirects(false);
    		
    		// 创建数据输出流 
    		DataOutputStream outStream = new DataOutputStream(httpUrlconnection.getOutputStream());
        //发送键值对数据
    		if(PostKeyValue!=null&&PostKeyValue.size()>0){
    			StringBuilder keyValue = new StringBuilder();
    			System.out.println("PostKeyValue1.size=["+PostKeyValue.size()+"] <==========");
    			for (int i = 0; i < PostKeyValue.size(); i++) {
    				String[] Values = PostKeyValue.get(i);
    				String key = Values[0];
    				String kv = Values[1];
    				System.out.println("=====>"+key+"=["+kv+"] <======");
    				keyValue.append(twoHyphens);// 数据格式
    				keyValue.append(boundary).append(end);// 边际数据
    				keyValue.append("Content-Disposition: form-data; name=");// 发送的名称
    				keyValue.append(key).append(end).append(end);
    				keyValue.append(kv).append(end);// 具体数据
    			}
    			outStream.write(keyValue.toString().getBytes("UTF-8"));//发送键值对数据
    			// Empties the caller's list after the pairs are written.
    			PostKeyValue.clear();
    		}else{
    			System.out.println("========== Illegle parameters! ============");
    		}

    		if(nameMapPath!=null&&nameMapPath.size()>0){
    			for (int i = 0; i < nameMapPath.size(); i++) {
			// 读取文件数据，通过DataOutputStream对象发送
    				String fileName = nameMapPath.get(i)[0];
    				String path = nameMapPath.get(i)[1];
    				System.out.println("-------- path="+path+"-----name="+fileName+"---------");
    				StringBuilder sb2 = new StringBuilder();
    				sb2.append(twoHyphens + boundary + end);// 分界线
    				sb2.append("Content-Disposition: form-data;")
    				.append("name=\"" + fileKey + "\";filename=\"" + fileName// 发送文件名
    				+ "\"" + end).append("Content-Type: image/jpeg").append(end).append(end);
	        		String headString=sb2.toString();
    				outStream.write(headString.getBytes("UTF-8"));
			// 读取文件数据，通过DataOutputStream对象发送
    				FileInputStream fStream = new FileInputStream(path);
    				byte[] buffer = new byte[8192];
    				int length;
    				while ((length = fStream.read(buffer)) != -1) {
    					outStream.write(buffer, 0, length);
    				}
    				outStream.writeBytes(end);
    				fStream.close();
    			}
    		}				
    		
    		String  endmsg  = twoHyphens + boundary + twoHyphens + end + end;
    		outStream.write(endmsg.getBytes("UTF-8"));
    		outStream.flush();
    		int  HttpCode = httpUrlconnection.getResponseCode();
    		if (HttpURLConnection.HTTP_OK == HttpCode) {
    			InputStream inputStream = httpUrlconnection.getInputStream();
    			int resLen = 0;
    			byte[] readBuffer = new byte[8192];
    			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    			final StringBuffer result = new StringBuffer();
    			while ((resLen = inputStream.read(readBuffer, 0, 8192)) != -1) {
    				buffer.write(readBuffer, 0, resLen);
    			}
    			result.append(new String (buffer.toByteArray(), "UTF-8"));
    			inputStream.close();
    			rString = result.toString().trim();
    		} else {
    			// Unlike the first two methods, the text reports the URL and actual status, e.g.
    			// 500 gives ",Code=(500)".
    			rString = "Can not connect to url:"+serverUrl+",Code=("+HttpCode+")";
    		}
    		outStream.close();

    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	if (rString != null) {
    		// The HandleWhat tag lets log lines from several concurrent requests be matched to
    		// their callers.
    		System.out.println("【HandleWhat="+HandleWhat+"】"+rString);
    	}else{
    		rString="";
    	}
    	Bundle bundle = new Bundle();
    	bundle.putString("data", rString);
    	Message m =Message.obtain();
    	m.what=HandleWhat;
    	m.setData(bundle);
    	mHandler.sendMessage(m);   	
    	return;
    }
    /**
     * Overload taking HandleWhat and sessionId: same cookie, caching and redirect settings and
     * failure text as HttpsPost2ServerWithCrt, but without the custom User-Agent.
     */
    public static  void  HttpPost2Server(String serverUrl,Handler mHandler,ArrayList<String[]> PostKeyValue, final ArrayList<String[]>nameMapPath,String FilePostName,String post_who,int HandleWhat,String sessionId) {
        System.out.println("===========> "+serverUrl+" <===========");
        String rString = null;
    	String fileKey = "uploadedfile[]";// 名称
    	if(FilePostName!=null){
    		fileKey=FilePostName;
    	}
    	try {

    		URL serverURL = new URL(serverUrl);
    		HttpURLConnection httpUrlconnection = (HttpURLConnection) serverURL.openConnection();
    		httpUrlconnection.setDoInput(true);
    		httpUrlconnection.setDoOutput(true);
    		httpUrlconnection.setUseCaches(true);
    		
    		httpUrlconnection.setConnectTimeout(5000);//连接服务器时限
    		httpUrlconnection.setRequestMethod("POST");// POST或者GET方式获取数据
    		if(sessionId!=null){
    		    httpUrlconnection.setRequestProperty("Cookie", "CEMUNGSESSION="+sessionId);
    		}
    		httpUrlconnection.setRequestProperty("Connection", "Keep-Alive");//连接状态：长连接
    		httpUrlconnection.setRequestProperty("Charset", "UTF-8");// 设置编码
    		httpUrlconnection.setRequestProperty("Accept-Charset","UTF-8");
    		httpUrlconnection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);//multipart 分界线
    		
            // A 3xx reply is reported with its code rather than followed.
            httpUrlconnection.setInstanceFollowRedirects(false);
    		
    		// 创建数据输出流 
    		DataOutputStream outStream = new DataOutputStream(httpUrlconnection.getOutputStream());
        //发送键值对数据
    		if(PostKeyValue!=null&&PostKeyValue.size()>0){
    			StringBuilder keyValue = new StringBuilder();
    			System.out.println("PostKeyValue.size=["+PostKeyValue.size()+"] <==========");
    			for (int i = 0; i < PostKeyValue.size(); i++) {
    				String[] Values = PostKeyValue.get(i);
    				String key = Values[0];
    				String kv = Values[1];
    				System.out.println("=====>"+key+"=["+kv+"] <======");
    				keyValue.append(twoHyphens);// 数据格式
    				keyValue.append(boundary).append(end);// 边际数据
    				keyValue.append("Content-Disposition: form-data; name=");// 发送的名称
    				keyValue.append(key).append(end).append(end);
    				keyValue.append(kv).append(end);// 具体数据			
    			}
    			outStream.write(keyValue.toString().getBytes("UTF-8"));//发送键值对数据
    			// The caller's list is emptied once sent.
    			PostKeyValue.clear();
    		}else{
    			System.out.println("========== Illegle parameters! ============");
    		}

    		if(nameMapPath!=null&&nameMapPath.size()>0){
    			for (int i = 0; i < nameMapPath.size(); i++) {
			// 读取文件数据，通过DataOutputStream对象发送
    				String fileName = nameMapPath.get(i)[0];
    				String path = nameMapPath.get(i)[1];
    				System.out.println("-------- path="+path+"-----name="+fileName+"---------");
    				StringBuilder sb2 = new StringBuilder();
    				sb2.append(twoHyphens + boundary + end);// 分界线
    				sb2.append("Content-Disposition: form-data;")
    				.append("name=\"" + fileKey + "\";filename=\"" + fileName// 发送文件名
    				+ "\"" + end).append("Content-Type: image/jpeg").append(end).append(end);
	        		String headString=sb2.toString();
    				outStream.write(headString.getBytes("UTF-8"));
			// 读取文件数据，通过DataOutputStream对象发送
    				FileInputStream fStream = new FileInputStream(path);
    				byte[] buffer = new byte[8192];
    				int length;
    				while ((length = fStream.read(buffer)) != -1) {
    					outStream.write(buffer, 0, length);
    				}
    				outStream.writeBytes(end);
    				fStream.close();
    			}
    		}				
    		
    		String  endmsg  = twoHyphens + boundary + twoHyphens + end + end;
    		outStream.write(endmsg.getBytes("UTF-8"));
    		outStream.flush();
    		int  HttpCode = httpUrlconnection.getResponseCode();
    		if (HttpURLConnection.HTTP_OK == HttpCode) {
    			InputStream inputStream = httpUrlconnection.getInputStream();
    			int resLen = 0;
    			byte[] readBuffer = new byte[8192];
		
    			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    			final StringBuffer result = new StringBuffer();
    			while ((resLen = inputStream.read(readBuffer, 0, 8192)) != -1) {
    				buffer.write(readBuffer, 0, resLen);
    			}
    			result.append(new String (buffer.toByteArray(), "UTF-8"));
    			inputStream.close();
    			rString = result.toString().trim();
    		} else {
    			// Includes the real status code, so the receiver can tell which status came back.
    			rString = "Can not connect to url:"+serverUrl+",Code=("+HttpCode+")";
    		}
    		outStream.close();

    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	if (rString != null) {
    		System.out.println("【HandleWhat="+HandleWhat+"】"+rString);
    	}else{
    		rString="";
    	}
    	Bundle bundle = new Bundle();
    	bundle.putString("data", rString);
    	Message m =Message.obtain();
    	m.what=HandleWhat;
    	m.setData(bundle);
    	mHandler.sendMessage(m);   	
    	return;
    }
	
	private static Context mycontext;
	/**
	 * Returns the reply to the caller instead of posting to a Handler, so the calling thread
	 * blocks until done. Writes a fixed "testValue" text part first, then each maps entry
	 * ({fileName, path}) as an "uploadedfile[]" part. maps must be non-null: a null list throws
	 * NullPointerException, which the IOException catch does not take.
	 */
	public static String uploadFileOriginal(Context context,String uploadUrl, ArrayList<String[]> maps,Map<String, String> params) {
		String urlPath = uploadUrl;
		// This call's own reply: "" if it throws before the reply is read.
		String reply = "";

		try {
			URL url = new URL(urlPath);
			HttpURLConnection httpUrl = (HttpURLConnection) url.openConnection();
			httpUrl.setDoInput(true);
			httpUrl.setDoOutput(true);
			httpUrl.setUseCaches(false);
			httpUrl.setRequestMethod("POST");
			httpUrl.setUseCaches(false); // 设置缓存
			httpUrl.setRequestProperty("Connection", "Keep-Alive");// 设置保持长连接
			httpUrl.setRequestProperty("Charset", "UTF-8");
			httpUrl.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			DataOutputStream dosDataOutputStream = new DataOutputStream(httpUrl.getOutputStream());
			// 固定的测试字段
			dosDataOutputStream.write((twoHyphens + boundary + end
					+ "Content-Disposition: form-data; name=\"testValue\"" + end + end
					+ "Program tseting by \u72af\u6211\u4e2d\u534e \u867d\u8fdc\u5fc5\u8bdb jane roe" + end).getBytes("UTF-8"));
			// 循环所有文件
			for (int i = 0; i < maps.size(); i++) {

				// Index 0 is the name sent to the server; index 1 is the local path read.
				String uploadFile = maps.get(i)[0];
				String UploadFileAdress = maps.get(i)[1];
				System.out.println("-------- path=" + UploadFileAdress + "-----name=" + uploadFile + "---------");
				// 开始写文件的相关信息
				dosDataOutputStream.writeBytes(twoHyphens + boundary + end);
				// The filename goes through UTF-8 getBytes rather than writeBytes so non-ASCII
				// names are not cut to their low bytes.
				dosDataOutputStream.write((
						"Content-Disposition: form-data;name=\"uploadedfile[]\";filename=\"" + uploadFile + "\"" + end).getBytes("UTF-8"));
				// The content type is always image/jpeg, and a blank line follows it to end the
				// part's headers.
				dosDataOutputStream.writeBytes("Content-Type: image/jpeg" + end);
				dosDataOutputStream.writeBytes(end);

				// A missing file throws FileNotFoundException into the catch, leaving reply as "".
				FileInputStream fis = new FileInputStream(UploadFileAdress);
				byte[] buffer = new byte[8192]; // 8k
				int count = 0;
				// 读取文件
				while ((count = fis.read(buffer)) != -1) {
					dosDataOutputStream.write(buffer, 0, count);
				}
				// Ends this file's data before the next separator.
				dosDataOutputStream.writeBytes(end);

				fis.close();
			}
			//全部文件传完后写结束边界
			dosDataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + end + end); 
			// Pushes out buffered bytes before the reply is read.
			dosDataOutputStream.flush(); // 强制将缓冲区的内容发送出去 

			// getInputStream throws IOException for an error status such as 404. That case ends in
			// the catch block and returns "".
			InputStream is = httpUrl.getInputStream(); 
			// InputStreamReader decodes UTF-8 across read boundaries, so reading one char at a
			// time still yields whole characters.
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			StringBuffer sb = new StringBuffer(); 
			int ch; 
			while ((ch = reader.read()) != -1) { 
				sb.append((char) ch); 
			}
			dosDataOutputStream.close();
			is.close();
			
			// Set only after the whole body is read, so a failure partway through still returns
			// "".
			reply = sb.toString().trim();
			dosDataOutputStream.close();
		} catch (IOException e) {
			// Swallowed; the method still returns normally with whatever reply holds.
			e.printStackTrace();
		}
		// Logs the reply, empty on failure, before returning it.
		System.out.println(reply);
		return reply;
	}
}
