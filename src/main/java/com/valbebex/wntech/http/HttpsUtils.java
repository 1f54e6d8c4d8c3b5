/*
 * Sends HTTPS requests and multipart/form-data uploads. In the certificate-based methods, the
 * server is trusted through an X.509 certificate read from a stream, placed as the single entry of
 * an empty KeyStore and turned into an SSLContext that is set on that one connection only. initSSL
 * performs a request and logs the body. The two upload methods write text fields, then file parts,
 * then a closing boundary. They read the response only on status 200 and pass the text to a
 * Handler as a Message carrying the caller's what value and a Bundle key "data". Both upload
 * methods share the boundary and line-ending fields, so the Content-Type header and every body
 * delimiter agree.
 */
package com.valbebex.wntech.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {

	private static String reulstCode = "";
	private static Context mycontext;

	/**
	 * Opens the URL over TLS, trusting the certificate in cerInputStream, and logs the response
	 * body at debug level. All exceptions propagate to the caller, and the certificate stream is
	 * not closed here.
	 */
	static public void initSSL(String strURL, InputStream cerInputStream)
			throws CertificateException, IOException, KeyStoreException,
			NoSuchAlgorithmException, KeyManagementException {

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate ca = cf.generateCertificate(cerInputStream);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory store, so the one certificate added next is
		// the only trust anchor the factory sees.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		URL url = new URL(strURL);
		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection();
		// The socket factory is set on this connection alone, so other HttpsURLConnections keep
		// the platform default trust.
		connection.setSSLSocketFactory(context.getSocketFactory());
		InputStream inputStream = connection.getInputStream();
		
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream, "UTF-8"));
		StringBuffer result = new StringBuffer();
		String line = null;
		// readLine drops line terminators and nothing is appended between lines, so a body of
		// "a\nb" is logged as "ab".
		while ((line = bufferedReader.readLine()) != null) {
			result.append(line);
		}
		bufferedReader.close();
		Log.d("TTTT", result.toString());
	}

	public static class TrustAllManager implements X509TrustManager {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}
	}

	static public void initSSLALL(String StrURL) throws KeyManagementException,
			NoSuchAlgorithmException, IOException {
		URL url = new URL(StrURL);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new TrustAllManager() }, null);
		HttpsURLConnection connection = (HttpsURLConnection) url
				.openConnection();

		// 只对本连接信任所有证书，不改全局默认
		connection.setSSLSocketFactory(context
				.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
		connection.setDoInput(true);
		connection.setDoOutput(false);

		connection.setRequestMethod("GET");
		connection.connect();
		InputStream inputStream = connection.getInputStream();
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuffer result = new StringBuffer();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			result.append(line);
		}
		bufferedReader.close();
		Log.i("TTTT", result.toString());

	}
	
	
	/**
	 * Used both in the Content-Type header and in every part delimiter; the two must match or the
	 * server cannot split the body.
	 */
	private static String boundary = "AAAMVIIZZZ";	// 数据分隔线
	/**
	 * Multipart framing requires CRLF line endings, so this must stay "\r\n" rather than "\n".
	 */
	private static String end = "\r\n";	
	private static String twoHyphens = "--";

	/*
	 * 通过拼接的方式构造请求内容，实现参数传输以及文件传输，并返回结果到handle中 入参说明 serverUrl 服务器地址
	 * certInputStream 证书内容 textEntityList post请求的参数列表
	 * fileEntityList 文件列表【可为null】 fileName 文件字段名【可为null】
	 * sessionCookie 会话Cookie值【可为null】 retHandle 处理结果Handle what 消息标识
	 */
	public static void HttpsPost2ServerWithCrt(final String serverUrl,
			final InputStream certInputStream, final Handler retHandle,
			final ArrayList<String[]> textEntityList,
			final ArrayList<String[]> fileEntityList,final String fileName,final String SessionId, final int what,final String sessionCookie) {
		
		// Stays null if any caught exception occurs before a response is read; it is turned into
		// "" before the Handler is notified.
		String retmsg = null ;
		int code = 0;
		// This whole request blocks on network I/O, so the method belongs on a background thread;
		// the result reaches the Handler's own thread through sendMessage.
		try {

			// 根据证书文件构造证书请求内容
			CertificateFactory cf = CertificateFactory
					.getInstance("X.509");
			Certificate ca = cf.generateCertificate(certInputStream);
			KeyStore keyStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory
							.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(serverUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection
					.setSSLSocketFactory(context.getSocketFactory());

			// 设置模式为Post
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			// The 5000 ms limit covers only connecting; no read timeout is set, so a stalled
			// response wait is not bounded here.
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("POST");
			// The session cookie is sent under a fixed cookie name, and only when the caller
			// supplies a non-null value.
			if(sessionCookie != null)
				connection.setRequestProperty("Cookie","CEMUNGSESSION="+sessionCookie);

			// 设置请求内容
			connection.setRequestProperty("Connection",
					"Keep-Alive");
			connection.setRequestProperty("Charset",
					"UTF-8");
			connection.setRequestProperty(
					"Accept-Charset", "UTF-8");

			connection
					.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);

			connection
					.setRequestProperty(

							"User-Agent",

							"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 valbebex_android_app 1.0");
			

			// With redirects off, a 3xx reply is returned as its own status code and lands in the
			// non-200 branch below.
			connection.setInstanceFollowRedirects(false);

			// No fixed-length or chunked mode is set, so the platform connection buffers the whole
			// body and sends it when the response code is requested.
			DataOutputStream os = new DataOutputStream(
					connection.getOutputStream());
			if (textEntityList != null && textEntityList.size() > 0) // 添加文本字段数据
			{
				StringBuilder formData = new StringBuilder();
				for (int i = 0; i < textEntityList.size(); i++) {
					String[] entity = textEntityList.get(i);
					// Each entry must hold at least two strings, name then value; a shorter array
					// throws ArrayIndexOutOfBoundsException, which is not caught, so no message
					// reaches the Handler.
					String name = entity[0];
					String value = entity[1];

					formData.append(twoHyphens);
					formData.append(boundary);
					formData.append(end);
					formData.append("Content-Disposition: form-data; name=");
					formData.append(name);
					formData.append(end);
					formData.append(end);
					formData.append(value);
					formData.append(end);
				}
				os.write(formData.toString().getBytes("UTF-8"));
				// Empties the caller's list after writing, so a caller reusing the same list finds
				// it empty after this call.
				textEntityList.clear();
			} else {
				System.out
						.println("==>[HttpsPost2ServerWithCrt] Illegle parameters! <====");
			}

			String fileKey ="uploadedfile[]";
			// A null fileName keeps the default field key "uploadedfile[]" for every file part.
			if(fileName != null){
				fileKey = fileName;
			}
			
			if (fileEntityList != null && fileEntityList.size() > 0) // 添加文件字段数据
			{
				for (int i = 0; i < fileEntityList.size(); i++) {
					String[] entity = fileEntityList.get(i);
					String name = entity[0];
					String path = fileEntityList.get(i)[1];

					// Each file part declares image/jpeg whatever the file's real type. Entry [0]
					// is the filename shown to the server and [1] is the local path that is read.
					os.write((twoHyphens +boundary+end
							+ "Content-Disposition: form-data;"+"name=\"" + fileKey +"\""
							+";filename=\"" +name+ "\""+end+"Content-Type: image/jpeg" + end+end)
							.getBytes("UTF-8"));

					// A missing path throws FileNotFoundException, an IOException, which is caught
					// below, leaving the Handler with "".
					FileInputStream fStream = new FileInputStream(path);
					/* 设置每次写入8K bytes */
					int bufferSize = 1024*8;
					byte[] buffer = new byte[bufferSize];
					int length = -1;
					/* 从文件读取数据至缓冲区 */
					while ((length = fStream.read(buffer)) != -1) {
						/* 将资料写入DataOutputStream中 */
						os.write(buffer, 0, length);
					}
					// The CRLF after the file bytes ends the part, so the next "--" + boundary
					// starts on its own line.
					os.writeBytes(end);

					/* close streams */
					fStream.close();
				}
			}

			/* 写结尾标束数据 */
			os.write((twoHyphens + boundary + twoHyphens + end + end)
					.getBytes("UTF-8"));

			// The response-code call below is what sends the buffered body and waits for the
			// server's status.
			os.flush();

			code = connection
					.getResponseCode();

			// Only 200 counts as success; for example, 201 or 302 produces the diagnostic string
			// instead of the server's body.
			if (HttpsURLConnection.HTTP_OK == code) {
				InputStream inStrm = connection
						.getInputStream();
				byte[] buffer = new byte[8192];
				int len = 0;

				// Bytes are collected first and decoded once, so a multi-byte UTF-8 character
				// split across two 8192-byte reads still decodes correctly.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				StringBuffer result = new StringBuffer();
				while (true) {

					len = inStrm.read(buffer, 0, 8192);

					if (len == -1) {

						break;

					}

					bos.write(buffer, 0, len);

				}

				byte[] source = bos.toByteArray();// 得到数据

				result.append(new String(source, "UTF-8"));

				inStrm.close();
				retmsg = result.toString().trim();

			} else {
				// Reports the failure to the Handler as text. For example, what=3 with a 404 gives
				// a string ending in "Code=(404)".
				retmsg = "[HttpsPost2ServerWithCrt] ,HandleWhat=[" + what + "]  "
						+ serverUrl + " ," + "Code=(" + code
						+ ")";
			}

			os.close();

		} catch (IOException e) {
			// All checked failures are only printed; control continues so the Handler is always
			// notified unless a runtime exception escapes.
			e.printStackTrace();					
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		if (retmsg != null) {
			System.out.println("[HttpsPost2ServerWithCrt]  HandleWhat=[" + what + "] ," + "Code=("
					+ code + ")" + "\n"+ "serverUrl" +serverUrl+"\n\n"+retmsg);
		} else
			retmsg = "";

		// 返回结果到handle中
		Bundle props = new Bundle();
		props.putString("data", retmsg);
		Message message = Message.obtain();
		message.what = what;
		message.setData(props);
		// Blocks nothing; the Handler processes the message later on its Looper thread.
		retHandle.sendMessage(message);
	}
	
	
	/*
	 * 通过拼接的方式构造请求内容，实现参数传输以及文件传输(多个文件，分块上传)，并返回结果到handle中 入参说明 serverUrl 服务器地址
	 * certInputStream 证书内容 textEntityList post请求的参数列表
	 * fileEntityList 文件列表【可为null】 fileName 为"mengffmpeg"时按视频/封面区分字段
	 * sessionCookie 会话Cookie值【可为null】 retHandle 处理结果Handle what 消息标识
	 */
	public static void HttpsPost2ServerForBigdata(final String serverUrl,
			final InputStream certInputStream, final Handler retHandle,
			final ArrayList<String[]> textEntityList,
			final ArrayList<String[]> fileEntityList,final String fileName,final String SessionId, final int what,final String sessionCookie) {

		// Starts as "", so every caught failure before the response is read sends an empty string
		// in "data".
		String retmsg = "";
		int code = 0;
		try {

			// 根据证书文件构造证书请求内容
			CertificateFactory cf = CertificateFactory
					.getInstance("X.509");
			Certificate ca = cf.generateCertificate(certInputStream);
			KeyStore keyStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory
							.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(serverUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection
					.setSSLSocketFactory(context.getSocketFactory());

			// 设置模式为Post
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// 30*60*1000 = 1,800,000 ms, or 30 minutes, for both connecting and each read wait,
			// allowing long uploads.
			connection.setConnectTimeout(30*60*1000);
			connection.setReadTimeout(30*60*1000);
			// Chunked streaming with 1024*120 = 122,880-byte chunks sends the body as it is
			// written, so large files are not held in memory. Some servers reject chunked
			// requests.
			connection.setChunkedStreamingMode(1024*120);// 分块上传，每块120K
			
			connection.setRequestMethod("POST");
			if(sessionCookie != null)
				connection.setRequestProperty("Cookie","CEMUNGSESSION="+sessionCookie);

			// 设置请求内容
			connection.setRequestProperty("Connection",
					"Keep-Alive");
			connection.setRequestProperty("Charset",
					"UTF-8");
			connection.setRequestProperty(
					"Accept-Charset", "UTF-8");

			connection
					.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);

			connection
					.setRequestProperty(

					"User-Agent",

					"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 cemung_android_app 1.0");
			

			connection.setInstanceFollowRedirects(false);

			DataOutputStream os = new DataOutputStream(
					connection.getOutputStream());
			
			if (textEntityList != null && textEntityList.size() > 0) // 添加文本字段数据
			{
				StringBuilder formData = new StringBuilder();
				for (int i = 0; i < textEntityList.size(); i++) {
					String[] entity = textEntityList.get(i);
					String name = entity[0];
					String value = entity[1];

					formData.append(twoHyphens);
					formData.append(boundary);
					formData.append(end);
					formData.append("Content-Disposition: form-data; name=");
					formData.append(name);
					formData.append(end);
					formData.append(end);
					formData.append(value);
					formData.append(end);
				}
				os.write(formData.toString().getBytes("UTF-8"));//	body部分
				// Clears the caller's list after writing, as in the other upload method.
				textEntityList.clear();
			} else {
				System.out.println("传递的参数为空");
			}

			
			
			 // 新的文件数据
				 if (fileEntityList != null) {
				 if (fileEntityList.size() > 0) {
					 for(int i =0;i<fileEntityList.size();i++){
						 String name =fileEntityList.get(i)[0];
						 String path = fileEntityList.get(i)[1];
						 // Takes the text after the last dot. For "clip.mp4" this gives "mp4";
						 // with no dot, lastIndexOf is -1, so the whole name is used. The
						 // comparison is case-sensitive, so "MP4" is not matched.
						 String type = name.substring(name.lastIndexOf(".")+1);
						 System.out.println(type);
						 String contentType = "image/jpeg";
						 String fileKey;
						 // fileName must be non-null whenever files are given; otherwise this
						 // throws an uncaught NullPointerException. For "mengffmpeg", mp4 and 3gp
						 // files go under field "uploadedfile" with their own content type, and
						 // any other file goes under "cover" as image/jpeg.
						 if(fileName.equals("mengffmpeg")){
							 if(type.equals("mp4") || type.equals("3gp") ){
								 fileKey = "uploadedfile";
								 contentType = "mengffmpeg/mp4";
							 }else{
								 fileKey = "cover";
							 }
						 }else{
							 fileKey = "uploadedfile[]";
						 }
						 
						 System.out.println(contentType);
						 System.out.println("-------- path="+path+"-----name="+name+"---------");
					
				 os.write((twoHyphens +boundary+end
						+ "Content-Disposition: form-data;"+"name=\"" + fileKey +"\""
						+";filename=\"" +name+ "\""+end+"Content-Type: "+contentType + end+end)
						.getBytes("UTF-8"));
				 
				 File file = new File(path);
				 
				 FileInputStream in = new FileInputStream(file);
				 byte[] buffer = new byte[1024*10];
				 int len = 0;
				 // Counts 10,240-byte reads for logging only. A 25,000-byte file usually takes 3
				 // reads: 10240, 10240 and 4520.
				 int Packagecnt = 0;
				 while ((len = in.read(buffer)) != -1) {
					 Packagecnt++;
					 System.out.println("#####name="+name+"   Packagecnt="+Packagecnt);
						 os.write(buffer, 0, len);
					 } 
					os.writeBytes(end);
					/* 关闭输入流 */
					in.close();
					 }
				 }
			}
			 
				
				/* 写结尾标束数据 */
			os.write((twoHyphens + boundary + twoHyphens
							+ end + end) .getBytes("UTF-8"));

			os.flush();

		   // With chunked mode the body has already streamed out, so this mainly waits for the
		   // server's status.
		   code = connection.getResponseCode();

			if (HttpsURLConnection.HTTP_OK == code) {
				InputStream inStrm = connection
						.getInputStream();
				byte[] buffer = new byte[8192];
				int len = 0;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				StringBuffer result = new StringBuffer();
				while (true) {

					len = inStrm.read(buffer, 0, 8192);

					if (len == -1) {

						break;

					}

					bos.write(buffer, 0, len);

				}

				byte[] source = bos.toByteArray();// 得到数据

				result.append(new String(source, "UTF-8"));

				inStrm.close();
				retmsg = result.toString().trim();

			} else {
				// The diagnostic text uses the same tag as the other upload method, so logs and
				// Handler data do not show which method produced it.
				retmsg = "[HttpsPost2ServerWithCrt] ,HandleWhat=[" + what + "]  "
						+ serverUrl + " ," + "Code=(" + code
						+ ")";
			}

			os.close();

			if (retmsg != null) {
				System.out.println("[HttpsPost2ServerWithCrt]  HandleWhat=[" + what + "] ," + "Code=("
						+ code + ")" + "\n"+ "serverUrl" +serverUrl+"\n\n"+retmsg);
			} 

		} catch (IOException e) {
			// An uncaught read or write failure partway through the upload ends up here, and the
			// Handler still receives whatever retmsg held, normally "".
			e.printStackTrace();
			System.out.println("网络异常");
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		// 返回结果到handle中
		Bundle props = new Bundle();
		// Never null here, since retmsg starts as "" and is only reassigned to non-null strings.
		props.putString("data", retmsg);
		Message message = Message.obtain();
		message.what = what;
		message.setData(props);
		retHandle.sendMessage(message);
	}

	
	
}
