/*
 * Wraps an Android DownloadManager request for one URL. The constructor builds the request, titles
 * it with the URL's last path segment and points it at the public download directory. queue() then
 * hands the request to the system download service and records the returned id. setTargetDir_sd
 * can replace the destination first, because enqueue uses whatever destination the request holds
 * at that moment.
 */
package org.eltavan.upnp;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.cybergarage.util.Debug;

public class DMDAction {
    public Context mContext;
    public DownloadManager.Request mDLoader;
    /**
     * Id returned by enqueue; it stays 0 until queue() has run.
     */
    public long mDLoadId;
    private String mDownloadUrl;

    public static final String STORAGE_LOCAL= "/download/" ;
    public static final String STORAGE_SDCARD= "/storage/sdcard0/external_sdcard/" ;
    public String mDstPath;
    
    public DMDAction(Context context,String url){		
    	Debug.d("DMDAction","******download url="+url);
        mContext = context;
        mDownloadUrl= url;
        mDstPath=STORAGE_LOCAL;
        mDLoader = new DownloadManager.Request(Uri.parse(url));
        // Title and destination file name both come from the trimmed last path segment, so a path
        // ending in /media/song.mp3 gives song.mp3 for each.
        mDLoader.setTitle(Uri.parse(url).getLastPathSegment().trim());		
        Debug.d("DMDAction","******download lastpath="+Uri.parse(url).getLastPathSegment().trim());	
        setTargetDir_local(Uri.parse(url).getLastPathSegment().trim());
    }
    
    public void queue(){
    	if(mDownloadUrl== null){
			Debug.d("DMDAction","error:******download  file is null");
			return;
		}
        DownloadManager dlm =
                (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mDLoadId= dlm.enqueue(mDLoader);
		Debug.d("DMDAction","******download id="+mDLoadId);		
    }
    
    /**
     * The argument is a file name resolved under STORAGE_SDCARD and set as a file Uri destination.
     * mDstPath is updated even if the swallowed NullPointerException leaves the earlier
     * destination in place.
     */
    public void setTargetDir_sd(String fileName){
    	File file;
        mDstPath =fileName;
        try{
            file = new File(STORAGE_SDCARD,fileName);
            Debug.d("DMDAction",Uri.fromFile(file).toString());
            mDLoader.setDestinationUri(Uri.fromFile(file));
        } catch(NullPointerException e){
        }	
    }
    /**
     * Places the file under the public external directory named by STORAGE_LOCAL.
     */
    public void setTargetDir_local(String fileName){
        mDLoader.setDestinationInExternalPublicDir(STORAGE_LOCAL, fileName);
    }
    
    
}
