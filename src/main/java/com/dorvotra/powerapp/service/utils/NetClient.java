/*
 * Sends HTTP GET and form POST requests, downloads a response body to a file and uploads a file as
 * multipart, reporting transfer progress through a FileProcess callback. The constructor fills
 * schReg with a plain-socket scheme for port 80 and a TLS scheme for port 443. The TLS sockets
 * come from an SSLContext that hands every certificate check to the platform's default trust
 * manager. doGet, doPost and downloadFile build a fresh ThreadSafeClientConnManager and
 * DefaultHttpClient over that shared registry for each request (each attempt, for downloadFile),
 * while uploadFile uses a default DefaultHttpClient and wraps its multipart entity in
 * ProgressOutHttpEntity. doGet and doPost return the status code and append the UTF-8 body to the
 * caller's StringBuffer, throwing RuntimeException otherwise; downloadFile and uploadFile report
 * failure as false.
 */
package com.dorvotra.powerapp.service.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NetClient {
	/**
	 * Holds the http and https schemes registered by the constructor; doGet, doPost and
	 * downloadFile connect through it, uploadFile does not.
	 */
	SchemeRegistry schReg=new SchemeRegistry();
	/**
	 * Download and upload progress callback. onProcess receives a whole percentage, and needStop
	 * is polled by downloadFile after each chunk and by the upload after each write.
	 */
	public static abstract class FileProcess{
	    public abstract void onProcess(int percent);
	    public abstract boolean needStop();
	}

	public NetClient(){
		try {
	        SSLContext ctx = SSLContext.getInstance("TLS");
	        //系统默认的证书校验器
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        // A null KeyStore makes the factory use the JVM's default trust store, so defaultTm
	        // judges certificate chains as the default TLS setup would.
	        tmf.init((KeyStore) null);
	        // Only the first trust manager is used; if the cast fails, the ClassCastException
	        // lands in the catch below.
	        final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
			// Each check prints which one runs, then leaves the verdict to defaultTm, so a chain
			// it rejects fails the handshake with its CertificateException.
			TrustManager mtm = new X509TrustManager() {
				
				//检测客户端证书
				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					System.out.println("checkClient");
					defaultTm.checkClientTrusted(chain, authType);
				}

				//检测服务端证书
				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					System.out.println("checkServerTrusted");
					defaultTm.checkServerTrusted(chain, authType);
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return defaultTm.getAcceptedIssuers();
				}
			};
	        // No key managers are given, so this context presents no client certificate and trusts
	        // only through mtm.
	        ctx.init(null, new TrustManager[] { mtm }, null);
	 
	        //SSLSocketFactoryEx为扩展的SSLSocketFactory
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // A KeyStore must be loaded before use, and loading null creates it empty; it only
	        // feeds the SSLSocketFactory constructor, since SSLSocketFactoryEx makes its sockets
	        // from ctx.
	        trustStore.load(null, null);
	        SSLSocketFactoryEx sf = new SSLSocketFactoryEx(trustStore,ctx);
	        // The schemes are registered last, so an exception anywhere above leaves schReg empty,
	        // and the object is still constructed with the error only printed.
	        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", sf, 443));
	        //httpClient创建时使用该自定义的SSLSocketFactory
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 发起get请求 
	 */
	public int doGet(String url,Map<String,String> mapHeader,int nTimeOut,StringBuffer sbRet) {
		 HttpGet get=new HttpGet(url);
		 
		 try{
				//创建httpPamams参数
				HttpParams params = new BasicHttpParams();
				//设置http协议版本
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				
				HttpProtocolParams.setUseExpectContinue(params, true);

				//创建conManger
		        ClientConnectionManager conManager = new ThreadSafeClientConnManager(params,schReg);

		        //通过conManager和params创建httpclient
			    HttpClient client = new DefaultHttpClient(conManager,params);

			    // mapHeader is iterated without a null check, so callers must pass a map, empty
			    // when there are no headers.
			    Iterator<String> itHead=mapHeader.keySet().iterator();
			    while(itHead.hasNext()){
			    	String name=itHead.next();
			    	get.addHeader(name,mapHeader.get(name));
			    }
			    
			    // nTimeOut is the socket read timeout in milliseconds, the longest wait for data
			    // once connected; zero means wait indefinitely.
			    HttpConnectionParams.setSoTimeout(client.getParams(), nTimeOut);
				HttpResponse res=client.execute(get);
				int nRet=res.getStatusLine().getStatusCode();
				// Only 200 counts as success, so a returned nRet is always 200; any other status,
				// such as 201 or 404, raises RuntimeException, which the catch below wraps again
				// with the url.
				if(res.getStatusLine().getStatusCode()==200){
					HttpEntity entity=res.getEntity();
					ByteArrayOutputStream stream=new ByteArrayOutputStream();
				    byte[] buff = new byte[2048];
				    InputStream ips = entity.getContent();
				    // Copies the body in 2048-byte reads until read returns -1, then decodes all
				    // bytes at once, so a multibyte UTF-8 character split across two reads still
				    // decodes correctly.
				    int nRead=ips.read(buff,0,2048);
				    while(nRead>0){
				    	stream.write(buff,0,nRead);
				    	nRead=ips.read(buff,0,2048);
				    }
				    // The text is appended to whatever sbRet already holds; sbRet is not cleared
				    // first.
				    sbRet.append(new String(stream.toByteArray(),"utf-8"));
				}
				else{
					throw(new RuntimeException("向服务器发起doGet请求失败，url:"+url+", 返回："+res.getStatusLine().getStatusCode()));
				}
				return nRet;
			    
			}catch(Exception e){
				// Every failure, whether a network error, a timeout or the status exception above,
				// leaves as RuntimeException with the original as its cause.
				throw(new RuntimeException("调用Http请求时发生异常, url:"+url+", msg: "+e.getMessage(), e));
			}
	}
	/**
	 * 发起Post请求
	 */
	public int doPost(String url,Map<String,String> mapHeader,Map<String,String> dataMap,int nTimeOut,StringBuffer sbRet){		 
		 HttpPost post=new HttpPost(url);	
		 try{
				//创建httpPamams参数
				HttpParams params = new BasicHttpParams();
				//设置http协议版本
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				
				// For this POST, a server can answer the Expect: 100-continue header before the
				// form body is sent.
				HttpProtocolParams.setUseExpectContinue(params, true);
				

				//创建conManger
		        ClientConnectionManager conManager = new ThreadSafeClientConnManager(params,schReg);

		        //通过conManager和params创建httpclient
			    HttpClient client = new DefaultHttpClient(conManager,params);  
			    HttpConnectionParams.setSoTimeout(client.getParams(),nTimeOut);
			    
			    Iterator<String> itHead=mapHeader.keySet().iterator();
			    while(itHead.hasNext()){
			    	String name=itHead.next();
			    	post.addHeader(name,mapHeader.get(name));
			    }
			    
			    // dataMap must be non-null and becomes a UTF-8 form-urlencoded body in the map's
			    // iteration order, e.g. {a=1, b=x y} gives a=1&b=x+y.
			    List <NameValuePair> parameters = new ArrayList <NameValuePair>();
			    Iterator<String> it=dataMap.keySet().iterator();
			    while(it.hasNext()){
			    	String key=it.next();
			    	parameters.add(new BasicNameValuePair(key,dataMap.get(key)));
			    }
			    UrlEncodedFormEntity formEntiry=new UrlEncodedFormEntity(parameters,"UTF-8");
			    post.setEntity(formEntiry);
			    
			    HttpResponse res=client.execute(post);
				int nRet=res.getStatusLine().getStatusCode();
				// The same rule and body reading as doGet: only status 200 returns, with its UTF-8
				// text appended to sbRet.
				if(res.getStatusLine().getStatusCode()==200){
					HttpEntity entity=res.getEntity();
					ByteArrayOutputStream stream=new ByteArrayOutputStream();
				    byte[] buff = new byte[2048];
				    InputStream ips = entity.getContent();
				    int nRead=ips.read(buff,0,2048);
				    while(nRead>0){
				    	stream.write(buff,0,nRead);
				    	nRead=ips.read(buff,0,2048);
				    }
				    sbRet.append(new String(stream.toByteArray(),"utf-8"));
				}
				else{
					throw(new RuntimeException("向服务器发起doPost请求失败，url:"+url+", 返回："+res.getStatusLine().getStatusCode()));
				}
				return nRet;
				
			}catch(Exception e){
	    		throw(new RuntimeException("调用Http请求时发生异常, url:"+url+", msg: "+e.getMessage(), e));
	    	}
	}
	/**
	 * 下载文件，服务器返回403时等待3秒后重试
	 */
	public boolean downloadFile(String url,String savePath,FileProcess process){
		 // Each pass of the loop is one attempt with a fresh client; only a 403 answer starts
		 // another pass, and the number of passes has no limit.
		 while(true){
		    	//创建httpPamams参数
			    HttpParams params = new BasicHttpParams();
			    //设置http协议版本
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				
				HttpProtocolParams.setUseExpectContinue(params, true);
				
                //创建conManger
		        ClientConnectionManager conManager = new ThreadSafeClientConnManager(params,schReg);

		        //通过conManager和params创建httpclient
			    HttpClient client = new DefaultHttpClient(conManager,params);			        
		        
			    HttpGet get=new HttpGet(url);
			    try{    
				    //设置超时时间
				    HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
				    
					// Runs with the fixed 30000 ms read timeout set above; any exception from here
					// on, including from the callback or the file, ends in the catch as false.
					HttpResponse res=client.execute(get);
					InputStream ips = res.getEntity().getContent();
					if(res.getStatusLine().getStatusCode()==200){
						File file=new File(savePath);
						FileOutputStream fos=new FileOutputStream(file);
					    byte[] buff = new byte[2048];
					    // getContentLength gives -1 when the server declares no length, as with
					    // chunked encoding; progress is then reported as 0 until the final 100.
					    long fileSize=res.getEntity().getContentLength();
					    long finishSize=0;
					    // Each read takes at most 2047 bytes. With fileSize 4096, the first 2047
					    // bytes give 2047*100/4096 = 49 percent, and the long arithmetic keeps
					    // large files from overflowing before the divide.
					    int nRead=ips.read(buff,0,buff.length-1);
					    while(nRead>0){
					    	fos.write(buff, 0, nRead);
					    	finishSize+=nRead;
					    	if(fileSize>0){
					    		process.onProcess((int)(finishSize*100/fileSize));
					    	}
					    	else{
							    process.onProcess(0);
					    	}
					    	// Stopping closes the stream and returns false, leaving the partly
					    	// written file at savePath.
					    	if(process.needStop()){
					    		fos.close();
					    		return false;
					    	}
					    	nRead=ips.read(buff,0,buff.length-1);
					    }
					    fos.flush();
					    fos.close();			 				    
				        // The download counts as complete only when the saved file size equals the
				        // declared Content-Length. Without one (chunked), the whole stream counts.
				        if(fileSize>=0 && file.length()!=fileSize)
				        	return false;
				        process.onProcess(100);
						return true;
					}

				    // A 403 sleeps 3 s and then retries. An interrupt during the sleep throws
				    // InterruptedException, which is caught as false. Any other non-200 status
				    // returns false at once.
				    if(res.getStatusLine().getStatusCode()==403){
				    	Thread.sleep(3000);
				    	continue;
				    }
		            else
					   return false;

				    
			    }
			    catch(Exception e){
				    return false;
			    }

		    }
	}
	/**
	 * 上传文件
	 */
	public boolean uploadFile(String url,String filePath,Map<String,String> mapHeader,Map<String,String> dataMap,
			int nTimeOut,StringBuffer sbRet,FileProcess process) {
		// Built with library defaults rather than over schReg; the finally block shuts its
		// connection manager down on every path.
		HttpClient httpClient=new DefaultHttpClient();
		HttpPost httpPost=new HttpPost(url);
		// Unlike doGet and doPost, this method accepts null header and data maps and simply skips
		// them.
		if(mapHeader!=null){
		    Iterator<String> itHead=mapHeader.keySet().iterator();
		    while(itHead.hasNext()){
		    	String name=itHead.next();
		    	httpPost.addHeader(name,mapHeader.get(name));
		    }
		} 
		MultipartEntityBuilder entitys=MultipartEntityBuilder.create();
		entitys.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);//设置兼容模式
		entitys.setCharset(Charset.forName("UTF-8"));//设置编码
		
		File file=new File(filePath);
		
		// The file goes into a part named uploadFile, and FileBody reads it only when the entity
		// is written, so a missing file fails inside execute and returns false.
		entitys.addPart("uploadFile", new FileBody(file));
		
		if(dataMap!=null){
		    Iterator<String> it=dataMap.keySet().iterator();
		    while(it.hasNext()){
		    	String key=it.next();
		    	entitys.addTextBody(key, dataMap.get(key), ContentType.create("text/plain", Charset.forName("UTF-8")));
		    }
		}
		
		HttpEntity httpEntity=entitys.build();	
		// The wrapper routes every sent byte through process, so process must not be null; a true
		// from needStop surfaces as InterruptedIOException from execute and returns false.
		ProgressOutHttpEntity progressOutHttpEntity=new ProgressOutHttpEntity(httpEntity);
		progressOutHttpEntity.setmProcess(process);
		// The total is the built multipart length, covering boundaries, text parts and the file,
		// so progress reaches 100 once all of it is sent.
		progressOutHttpEntity.setnTotalSize(httpEntity.getContentLength());
		httpPost.setEntity(progressOutHttpEntity);
		
		try{
			HttpResponse res=httpClient.execute(httpPost);
			// Unlike doGet, a non-200 status here returns false and leaves sbRet untouched.
			if(res.getStatusLine().getStatusCode()==200){
				HttpEntity entity=res.getEntity();
				ByteArrayOutputStream stream=new ByteArrayOutputStream();
			    byte[] buff = new byte[2048];
			    InputStream ips = entity.getContent();
			    int nRead=ips.read(buff,0,buff.length-1);
			    while(nRead>0){
			    	stream.write(buff,0,nRead);
			    	nRead=ips.read(buff,0,buff.length-1);
			    }
			    sbRet.append(new String(stream.toByteArray(),"utf-8"));
			    return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			if(httpClient!=null&&httpClient.getConnectionManager()!=null){
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Lets the library's SSLSocketFactory drive connections while the sockets themselves come from
	 * sslContext, so handshakes use the delegating trust manager built in the constructor.
	 */
	class SSLSocketFactoryEx extends SSLSocketFactory{
		 SSLContext sslContext = null;
		/**
		 * 扩展的SSLSocketFactory，通过传入的SSLContext创建套接字，
		 * 使用其中自定义的TrustManager
		 * @param truststore
		 * @param c
		 * @throws Exception
		 */
	     public SSLSocketFactoryEx(KeyStore truststore,SSLContext c) throws Exception {
	            super(truststore);
	             this.sslContext=c;

	       }

	       @Override
	       public Socket createSocket() throws IOException{
	            // Returns an unconnected socket, which the connection layer connects later.
	            return this.sslContext.getSocketFactory().createSocket();
	        }

	        @Override
	        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	            // Layers TLS from sslContext over a socket that is already open, such as one
	            // tunnelled through a proxy.
	            return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	       }
		 
	}
}
