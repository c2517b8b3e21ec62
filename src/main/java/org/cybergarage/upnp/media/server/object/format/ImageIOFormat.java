/*
 * Shared base for image formats. Subclasses decide whether a file matches and give the MIME type.
 * When an instance is bound to a file, this class decodes a reduced bitmap, reports the image's
 * resolution and the file size as attributes, and builds a title from the file name. The bitmap is
 * recycled once the attributes are built.
 */
package org.cybergarage.upnp.media.server.object.format;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.cybergarage.upnp.media.server.object.Format;
import org.cybergarage.upnp.media.server.object.FormatObject;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.AttributeList;

public  abstract class ImageIOFormat extends Header implements Format, FormatObject {

    private final String TAG = "ImageIOFormat";
	private File imgFile = null;
	private Bitmap imgBitmap = null;
	/** The image's own size, read before the reduced decode. */
	private int imgWidth, imgHeight;
	
	public ImageIOFormat() {
	}

	public ImageIOFormat(File file) {
		imgFile = file;
		// Decoding happens here, when the object is created, so binding to a file always costs two
		// decoding passes over it even if attributes are never asked for.
		imgBitmap = decodeFile (file);
		
	}
	
	@Override
	public abstract boolean equals(File file);

	/**
	* decode file to get smaller bitmap.
	*/
	private Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		final int REQUIRED_SIZE = 70;

		try {

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			imgWidth = width_tmp;
			imgHeight = height_tmp;
			int scale = 1;
			while (true) {
				// The scale doubles while both dimensions, halved once more, stay at or above 70.
				// A 1000x600 image stops at scale 8 because 600/8/2 is 37, which is below 70, so
				// it decodes to about 125x75.
				if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
					break;
				}
				scale *= 2;
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (IOException e) {
		}
		// Null when the file cannot be opened; getAttributeList then returns an empty list.
		return bitmap;
	}
	
	@Override
	public String getMediaClass() {
		return "object.item.imageItem.photo";
	}

	public void print() {
		
	}
	
	@Override
	public AttributeList getAttributeList()
	{
		AttributeList attrList = new AttributeList();

		if (imgBitmap != null) {
			try {
				// the original image's dimensions, not those of the subsampled bitmap
				String resStr = Integer.toString(imgWidth) + "x" +
										Integer.toString(imgHeight);
				Attribute resAttr = new Attribute("resolution", resStr);
				attrList.add(resAttr);

				long fsize = imgFile.length();

				Attribute sizeStr = new Attribute("size", Long.toString(fsize));
				attrList.add(sizeStr);
			} catch (Exception e) {
				Debug.warning(e);
			}
			
			// the bitmap is only needed once, release it
			if (!imgBitmap.isRecycled()) {
				imgBitmap.recycle();
				// The gc call is only a request that the memory of the recycled bitmap be
				// reclaimed.
				System.gc();
				Debug.d(TAG, "imgBitmap.recycle");
			}
		}
		return attrList;
	}
	
	@Override
	public String getTitle()
	{
		String fname = imgFile.getName();
		int idx = fname.lastIndexOf(".");
		if (idx >= 0) {
			return fname.substring(0, idx);
		}
		return fname;
	}
	
	@Override
	public String getCreator()
	{
		return "";
	}
	
}
