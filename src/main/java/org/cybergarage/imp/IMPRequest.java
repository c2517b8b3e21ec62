/*
 * Builds an HTTP POST for importing content, sends it over a socket the caller has already
 * connected, and reports only the status code of whatever reply arrives. The constructor sets the
 * method, URI and fixed headers. postImportContent then resets the Host and Connection headers and
 * writes the header block and the body, in chunked form when the request is chunked. After waiting
 * two seconds it parses the first reply line if any bytes are waiting, and readLine reads that
 * line.
 */
package org.cybergarage.imp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.util.Debug;

public class IMPRequest extends HTTPRequest {

	 /**
	  * Host and port given to the constructor; postImportContent rewrites the Host header from its
	  * own arguments but leaves these fields as they were.
	  */
	 public String mHost;
	 public int mPort;
	 private static final String EXPECT = "Expect";
	 private static final String TAG = "IMPRequest";
	 /**
	     * IMP构造函数
	     * @param host ip地址
	     * @param port 端口号
	     * @param uri 请求url
	     */
	public IMPRequest(String host , int port,String uri){
		 	setMethod("POST");
	        setURI(uri);
	        setHost(host, port);
	        setHeader(EXPECT, "100-Continue");
	        setAccept("*/*");
	        setContentType("");
	        setContentLength(0);
	        setHeader("POST",uri + " HTTP/1.0");
	        setHeader("Accept-Language","zh-cn");
	        setHeader("Accept-Encoding","gzip, deflate");
	        setConnection("keep-alive");
	        setHeader("User-Agent","CyberGarage-HTTP/1.0");
	        mHost=host;
	        mPort=port;
	        Debug.d(TAG, "+++++host="+mHost+", port="+mPort);
	 }
	 
	 public  void setContentLenth(long lenth){
		 setContentLength(lenth);
	 }
	 
	 @Override
	 public void setContentType(String type){
		 super.setContentType(type);
	 }
	 
	 /**
	     * POST发送数据
	     * @param host ip地址
	     * @param port 端口号
	     * @param isKeepAlive 是否保持连接
	     * @param pSock 已连接的socket
	     * @return 响应状态
	     */
	 public HTTPResponse postImportContent(String host,int port,boolean isKeepAlive,Socket pSock){
		 
		 // Returned unchanged when pSock is null, with no status code set by this method.
		 HTTPResponse httpRes = new HTTPResponse();
			
		 setHost(host, port);
		 setConnection(isKeepAlive ? "Keep-Alive": "close");
		 isHeadRequest();
		 OutputStream out;
		 try{
				 if(null == pSock){
					 Debug.d(TAG, "postImportContent pSock is null");
				 }else{
					 out = pSock.getOutputStream();
					 PrintStream pout = new PrintStream(out);
					 // The extra CRLF after the header block ends the headers before any body
					 // bytes.
					 pout.print(getHeader());
					 pout.print("\r\n");
				     Debug.d(TAG, "=====Header==" + getHeader());
					 boolean isChunkedRequest = isChunked();
					 String content = getContentString();
					 int contentLength = 0;
					 if (content != null){
						 // The length is the byte count of the content as pout encodes it, and a
						 // chunked body writes it in hex, so 300 bytes gives the size line "12c".
						 contentLength = content.getBytes().length;
					 }
					 if (0 < contentLength){
						 if(isChunkedRequest == true){
							 String chunSizeBuf = Long.toHexString(contentLength);	 
							 pout.print(chunSizeBuf);
							 pout.print("\r\n");
						 }
						 pout.print(content);
						 if(isChunkedRequest == true)
						 pout.print("\r\n");
					 }
					 // A zero-size chunk and an empty line end a chunked body; they are written even
					 // when there was no content.
					 if(isChunkedRequest == true){
						 pout.print("0");
						 pout.print("\r\n");
						 pout.print("\r\n");
					 }
					 pout.flush();
					
					 
					    BufferedInputStream reader = new BufferedInputStream(pSock.getInputStream());
					    HTTPStatus httpSta = null;
					    // give the server time to answer before checking for a status line
					    try{  
					        Thread.sleep(2000);  
					    }catch(InterruptedException e){ 
					        Debug.d(TAG, "InterruptedException =err="+e.getMessage());  
					    }
						// Bytes are checked once, after the fixed wait, without blocking on read.
						// If none are buffered by then, the response is marked 100 and any later
						// reply is not seen.
						if(reader.available() > 0 ){
						    String firstLine = readLine(reader);
					 	
						    httpSta = new HTTPStatus(firstLine);
						    httpRes.setStatusCode(httpSta.getStatusCode());
						}else{
							httpRes.setStatusCode(100);
						}
				 }
		 }catch (SocketException e) {
			 // Socket failures and other I/O failures while writing or checking the reply both map
			 // to status 500.
			 httpRes.setStatusCode(500);
			 Debug.d(TAG, "setStatusCode(INTERNAL_SERVER_ERROR)");
			 Debug.d(TAG, e.getMessage());
			 Debug.warning(e);
		 }catch (IOException e) {
			 httpRes.setStatusCode(500);
			 Debug.d(TAG, "setStatusCode(INTERNAL_SERVER_ERROR)");
			 Debug.d(TAG, e.getMessage());
			 Debug.warning(e);
		 }
		
		 return httpRes;
	 }
	 
	 	/**
	 	 * Reads one byte at a time until a newline or the end of the stream and drops every
	 	 * carriage return, so "HTTP/1.1 200 OK\r\n" yields "HTTP/1.1 200 OK". On an I/O error it
	 	 * returns the bytes collected so far, possibly an empty string.
	 	 */
	 	private String readLine(BufferedInputStream in) {
		  	ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
		  	byte[] readBuf = new byte[1];
		  	try {
		  		int readLen = in.read(readBuf);
		  		while (readLen > 0){
		  			if (readBuf[0] == '\n')	break;
		  			if (readBuf[0] != '\r')	lineBuf.write(readBuf[0]);
		  			readLen = in.read(readBuf);
		  		}
				}
				catch (InterruptedIOException e) {
					Debug.d(TAG, "InterruptedIOException e="+e.getMessage());
				}
				catch (IOException e) {
					Debug.d(TAG,e.getMessage());
				}
		  	return lineBuf.toString();
		}
	 
}
