/*
 * Uploads a local file to a named UPnP media server. upload() asks the control point to create an
 * object, parses the returned XML for the import URI and item id, opens the file, then starts
 * PostThread. The thread connects a socket to the import host and port and sends the import
 * request through IMPRequest. Only if the server answers status 100 does it stream the file body
 * over the same socket in SEND_BYTE chunks. mHost, mPort, mImportUrl, mContentType, mBufStream,
 * fileContentLen and postSocket carry state between these steps, so parsing and opening the file
 * must finish before the thread starts.
 */
package org.eltavan.upnp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.cybergarage.http.HTTP;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.imp.IMPRequest;
import org.cybergarage.upnp.Device;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class DMUAction {
	public static final String TAG = "DMUAction";
	static public final String TYPE_VIDEO ="video/";	
	static public final String TYPE_AUDIO = "audio/";
	static public final String TYPE_IMAGE = "image/";	
	static public final String TYPE_APP = "application/";
	static public String CONTAINER_ID = "DLNA.ORG_AnyContainer";
	
    private  String mHost;
    private  String mImportID;
    private  String mImportUrl;
    private  int mPort;
    private String mDmsName;
    private Device mDms;    
    private String mContentType;
    
    public AmlogicCP mCtlPoint;
    
    /**
     * Created lazily by PostThread and shared by postImportContent and postContent, which both
     * write to it.
     */
    private Socket postSocket = null;
    BufferedInputStream mBufStream ;
    GZIPOutputStream mGzipStream;
    /**
     * The file's length, taken right after the file is opened; postContent stops once this many
     * bytes have been written.
     */
    private long fileContentLen;
    public static final int SEND_BYTE=1448;
    /**
     * XML declaration stripped from the create-object result before that result is parsed again.
     */
    public static String XMLSTR = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    
    public DMUAction(String dmsName,AmlogicCP cp){
    	mDmsName= dmsName;
    	mCtlPoint =cp;
    	mDms = mCtlPoint.getMediaServerByName(mDmsName);
    }
    
	public void upload(String file){
		// The type is derived once, so the same value goes into both the create-object call and
		// the import request.
		mContentType= getContentType(file);
		// Nothing is read or sent unless the server accepts the create-object request.
		if(mCtlPoint.sendCreateObj(mDms,file, mContentType)){
			Node result=mCtlPoint.sendCreateObjectContent();		
			if(!parseResult(result.getValue().replace(XMLSTR, "")))
				return;
			//should send content now
            try{
	        	mBufStream=new BufferedInputStream(new FileInputStream(file));
			    // Read before the thread starts because postImportContent sends this value as the
			    // request's content length.
			    fileContentLen = new File(file).length();
            }catch(FileNotFoundException e){
            	Debug.d(TAG,"====FileNotFoundException  ,"+e.getMessage());
            	return;
            }catch(IOException e){
            	Debug.d(TAG,"====IOException  ,"+e.getMessage());
            	return;
            }
            // Network work runs on its own thread, so upload() returns at once and reports no
            // outcome.
            Thread thr= new PostThread();
            thr.start();
		}		
	}

    private boolean parseResult(String resNode){
    	ByteArrayInputStream inBuff = new ByteArrayInputStream(resNode.getBytes(StandardCharsets.UTF_8));
    	XmlPullParser parser = new XmlPullParser();
    	Node resNodeCnt = null;
    	try {
			resNodeCnt = parser.parse(inBuff);
		} catch (ParserException e) {
			Debug.d(TAG,"===exception="+e.getMessage());			
			return false;
		}
    	// Expects an item element holding a res child with an importUri attribute; the item's id
    	// attribute becomes mImportID.
    	mImportUrl = resNodeCnt.getNode("item").getNode("res").getAttribute("importUri").getValue();
    	mImportID = resNodeCnt.getNode("item").getAttribute("id").getValue();
    	Debug.d(TAG,"===id="+mImportID);			
		Debug.d(TAG,"===importUrl="+mImportUrl);			
		// Host and port serve both the socket connection and the import request.
		mHost =HTTP.getHost(mImportUrl);
		mPort =HTTP.getPort(mImportUrl);
		return true;
    }
    
    private boolean postImportContent(long lenth){
    	boolean ret=true;
    	URL url;
    	try {
    		url = new URL(mImportUrl);
    		Debug.d(TAG,"===url.path="+url.getFile());
    		// Only the path part of the import URI goes into the request; host and port are passed
    		// separately.
    		IMPRequest impReq = new IMPRequest(mHost,mPort,url.getFile());
    		Debug.d(TAG,"++++lenth="+lenth);
            impReq.setContentLenth(lenth);            
            impReq.setContentType(mContentType); 
            HTTPResponse httpres;

            httpres =impReq.postImportContent(mHost, mPort, true,postSocket);
            Debug.d(TAG,"+++++++++++++++++");
            httpres.print();	
            Debug.d(TAG,"+++++++++++++++++");
			// the server must answer 100 Continue before the body is sent
			if(httpres.getStatusCode() != 100)
				ret =false;
		} catch (Exception e) {
			Debug.d(TAG,"++++msg = " + e.getMessage());
			ret= false;
		}
		return ret;
    }
    
    class PostThread extends Thread {
		@Override
		public void run() {
    		Debug.d(TAG,"==>PostThread, run");
        	try{            
 	            // Connects with a five-second timeout. A connect failure lands in the IOException
 	            // handler, and nothing is posted.
 	            if (null == postSocket) {
	  			  postSocket = new Socket();
	  			  postSocket.connect(new InetSocketAddress(mHost,mPort),5*1000);
	  		    }
	  		    // False means a non-100 status or an exception; the body is then skipped, but the
	  		    // finally block still closes the file and the socket.
	  		    if(postImportContent(fileContentLen)){            
	             	postContent();                            	
                    Debug.d(TAG,"===upload done=");
	            }
	  		        	
          	}catch (IOException e){
          		Debug.d(TAG,"===IOException="+e.getMessage());
          	}catch (IndexOutOfBoundsException e){
				Debug.d(TAG,"===IndexOutOfBoundsException="+e.getMessage());
			}finally{
				Debug.d(TAG,"<<======run");
                try {
              	  if (mBufStream!=null) 				  
              		  mBufStream.close();
              	  if (postSocket !=null)
              		  postSocket.close();
                }catch(Exception ee){}
                // a later upload connects again
                postSocket = null;
			}	 
    	}
    }
    
    private  void postContent(){
        OutputStream postOS = null;
        PrintStream  ps =null;

       	byte buffer[]=new byte[SEND_BYTE];
       	int len=0;
       	long offset=0;       	
    	try{        	    	          
    	   if(postSocket ==null)
    		   Debug.d(TAG,"postSocket is null######");
		   // Each read returns at most SEND_BYTE bytes, so a 3000-byte file goes out as 1448, 1448
		   // and 104.
		   while(offset < fileContentLen){
		     len=mBufStream.read(buffer,0, SEND_BYTE);
		     postOS = postSocket.getOutputStream();     		    
			 ps=new PrintStream(postOS);
		     // straight to the socket's stream, whose errors end the loop; PrintStream hides them
		     postOS.write(buffer, 0, len);	
		     ps.flush();
		     offset += len;
		     Debug.d(TAG,"===offset="+ offset);
		   }
	    }catch (IllegalArgumentException e){             	   
        	Debug.d(TAG,"==IllegalArgumentException, err="+e.getMessage());
        }catch (IOException   e){             	   
        	Debug.d(TAG,"==IOException, err="+e.getMessage());
        }finally{   
		   // Closing ps also closes the socket's output stream and, with it, the socket.
		   if (ps!=null)
        	   ps.close();	
          try {
        	 if (postOS!=null)
        	   postOS.close();
        	 if (mGzipStream!=null)
        		mGzipStream.close(); 
          }catch(Exception ee){}
        }	
	  }
    
    
    /**
     * Checks the lowercased name against the video, music and photo extension lists in that order,
     * so the first list with a matching suffix wins. A .jpg match is reported as image/jpeg rather
     * than image/jpg.
     */
    public static String  getContentType(String file){
    	String type="";
		String fn = file.toLowerCase();
		for(String ext: DesUtils.video_extensions){
		    if (fn.endsWith(ext)){
			   type=TYPE_VIDEO+ext.replace(".", "");
		       return type;
		     }
		}
		for(String ext: DesUtils.music_extensions){
			if (fn.endsWith(ext)){
			    type=TYPE_AUDIO+ext.replace(".", "");
			    return type;
		    }
		}
		for(String ext: DesUtils.photo_extensions){
			if (fn.endsWith(ext)){
			    if(ext.equals(".jpg")) ext=".jpeg";
				type=TYPE_IMAGE+ext.replace(".", "");
				return type;
		    }
		}
		int lastDot=file.lastIndexOf(".");
		if(lastDot==-1){
			type=TYPE_APP+"*";
		}else{
		int  lenth=file.length();
		type =TYPE_APP+file.substring(lastDot+1,lenth);
		}
		return type;
    }
}
