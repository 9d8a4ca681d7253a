/*
 * Picks, captures, copies and straightens images, then adds them to the shared MorphDoc singleton.
 * loadPicture, camera and loadProject start other activities with the request codes below, and the
 * caller's results must be passed to Utils.onActivityResult, which routes them by code. A picked
 * content URI is copied into the app's external pictures folder by uriToFile and rotated upright
 * by its EXIF orientation before loadUri adds it. camera stores its target path in the static
 * shotFileName, and onActivityResult reads it back when the SHOT_PICTURE result arrives. decodeUri
 * and decodeBounds read images with the same orientation-to-angle mapping.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.calroren.facecamera.FaceCameraActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils 
{
	/**
	 * Request codes for startActivityForResult; onActivityResult in this class acts only on
	 * SELECT_PICTURE and SHOT_PICTURE.
	 */
	static final int SELECT_PICTURE  = 1309;
	static final int SHOT_PICTURE    = 1310;
	static final int EDIT_FACE       = 1311;
	static final int EDIT_CROP       = 1312;
	static final int LOAD_PROJECT    = 1313;
	static final int CHECK_URI       = 1314;

	/**
	 * Path of the photo being taken, set by camera before the capture activity starts and read by
	 * onActivityResult for SHOT_PICTURE; it stays null if no path could be built.
	 */
	static String shotFileName;

	/**
	 * On KitKat and later ACTION_OPEN_DOCUMENT is used so onActivityResult can take persistable
	 * permissions on the returned URIs; older versions fall back to a GET_CONTENT chooser. Both
	 * allow multiple selection, whose results arrive as ClipData.
	 */
	public static void loadPicture(Activity activity)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
		    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
		    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		    intent.setType("image/*");
		    activity.startActivityForResult(intent, SELECT_PICTURE);
         }
		 else
		 {
			 Intent intent = new Intent();
			 intent.setType("image/*");
			 intent.setAction(Intent.ACTION_GET_CONTENT);
			 intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			 activity.startActivityForResult(Intent.createChooser(intent,
					 activity.getString(R.string.sel_picture)), SELECT_PICTURE);
		 }
	}

	/**
	 * Handles a multi-selection item by item: takes persistable permission with the granted flags,
	 * copies the image to a local file and adds it to the document. It always returns true; an
	 * exception from takePersistableUriPermission reaches the caller.
	 */
	private static boolean process(Intent data, Activity act2, ClipData cd)
	{
		int msize=cd.getItemCount(); 
		
		for(int s=0;s<msize;s++)
		{
			Uri uri=cd.getItemAt(s).getUri();

			// The mask keeps only the read and write grant bits out of the result intent's flags,
			// the bits that takePersistableUriPermission accepts.
			final int takeFlags = data.getFlags()
								& (Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                act2.getContentResolver().takePersistableUriPermission(uri, takeFlags);
			
			loadUri(uriToFile(act2,uri),act2);
		}
				
	return true;
	}

	/**
	 * Queries the media store DATA column for the URI and returns the first row's value, or null
	 * when the provider gives no cursor or no rows; the finally block closes the cursor even if
	 * the column lookup throws.
	 */
	public static String getPath(Activity act2, Uri uri) 
	{
	    // try to retrieve the image from the media store first
	    // this will only work for images selected from gallery
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = act2.getContentResolver().query(uri, projection, null, null, null);
	    if( cursor != null )
	    {
	    	String ret_path=null;
	    	
	    	try
	    	{
	    		if(cursor.moveToFirst()) 
	    		{
	    			ret_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
	    		}
	    	}
	    	finally
	    	{
	    		cursor.close();
	    	}
	        return ret_path;
	    }
	    // this is our fallback here
	   
	    return null; 
	}

    /**
     * Subfolder under the app-specific pictures directory that getShotFileName builds its paths
     * in.
     */
    public final static String MAIN_FOLDER_NAME="Morph";

	/**
	 * Builds a timestamped JPEG path in a public Pictures folder named from app_name plus "
	 * Pictures", creating the folder first, and returns an empty string if it can't be created.
	 * Example: start_name "image" at 1000 ms gives ".../image1000.jpg"; two calls in the same
	 * millisecond give the same name.
	 */
	public static String getImageFileName(Activity act2,String start_name)
    {
        String main_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +
                "/"+act2.getString(R.string.app_name)+" Pictures";

        if(!new File(main_dir).exists()&&!new File(main_dir).mkdirs()) {
            return "";
        }

        return main_dir + "/" + start_name + Long.toString(System.currentTimeMillis()) + ".jpg";
    }

    /**
     * Copies the stream in 16 KB chunks into a new file from getImageFileName and returns its
     * path, or null on any exception; the input stream is left for the caller to close.
     */
    private static String writeTmpFile(Activity act2, InputStream in_stream)
	{
		try
		{
            String tmp_fname = getImageFileName(act2, "image");

			File tmp_file    = new File(tmp_fname);

			FileOutputStream out = new FileOutputStream(tmp_file);

            int readed=0;
            byte[] buffer = new byte[16*1024];

            while ((readed = in_stream.read(buffer, 0, buffer.length)) != -1)
            {
              out.write(buffer, 0, readed);
            }

            out.close();

            return tmp_fname;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Copies the content at uri into a fresh numbered shot file, rotates it upright and returns a
	 * file URI. If opening, naming or copying fails, the original uri is returned, so loadUri
	 * still has something to add. The try-with-resources closes the input stream.
	 */
	private static Uri uriToFile(Activity act2,Uri uri)
	{
		try (InputStream in_stream = act2.getContentResolver().openInputStream(uri))
		{

			String tmp_fname = getShotFileName(act2);

			File tmp_file    = new File(tmp_fname);

			FileOutputStream out = new FileOutputStream(tmp_file);

            int readed=0;
            byte[] buffer = new byte[16*1024];

            while ((readed = in_stream.read(buffer, 0, buffer.length)) != -1)
            {
              out.write(buffer, 0, readed);
            }

            out.close();
            
            // The raw copy keeps the source's EXIF orientation, so the pixels are turned here
            // before the document uses the file.
            removeExif(tmp_fname);

            return Uri.fromFile(new File(tmp_fname));
		}
		catch (Exception e)
		{
			return uri;
		}
	}

	/**
	 * Runs after loadUri has called addImage, so it sees the count that includes that add; only a
	 * count of zero leads to setFaceManual.
	 */
	public static void postLoad(Uri uri, Activity act2)
	{		
		if(MorphDoc.getInstance().numImages()==0)
		{			
			setFaceManual(uri,act2);			
		}
		else
			if(MorphDoc.getInstance().numImages()>0)
		{
		}
	}
	
	private static void setFaceManual(Uri uri, Activity act2)
	{

	}

	/**
	 * addImage must come before postLoad because postLoad reads the image count that addImage may
	 * change.
	 */
	public static void loadUri(Uri uri, Activity act2)
	{
		MorphDoc.getInstance().addImage(uri, act2);
		postLoad(uri,act2);
	}

	/**
	 * Returns false for any result that is not OK and true otherwise, including request codes it
	 * does not handle. For SELECT_PICTURE, ClipData (available from API 18) takes the multi-item
	 * path; otherwise the single data URI is handled like one item. For SHOT_PICTURE the file at
	 * shotFileName is rotated in place and added.
	 */
	public static boolean onActivityResult(Activity act2, int requestCode, int resultCode, Intent data)
	{
		if(resultCode!=Activity.RESULT_OK)
		{
			return false;
		}

		if(requestCode==SELECT_PICTURE)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                ClipData cd = data.getClipData();

                // Returning here keeps the single-URI path below from adding an image a second
                // time.
                if(cd!=null)
                {
                    return process(data,act2,cd);
                }
            }

			Uri uri = data.getData();

			final int takeFlags = data.getFlags()
								& (Intent.FLAG_GRANT_READ_URI_PERMISSION
								|  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                act2.getContentResolver().takePersistableUriPermission(uri, takeFlags);
			
			loadUri(uriToFile(act2,uri),act2);
		}

		if(requestCode==SHOT_PICTURE)
		{				   
	    	// The capture activity wrote its JPEG to shotFileName, so that file is rotated in
	    	// place before being added.
	    	removeExif(shotFileName);
	    	
			loadUri(Uri.fromFile(new File(shotFileName)),act2);		
		}
		
		return true;
	}

	/**
	 * Either a back or a front camera feature is enough; NoSuchMethodError is caught alongside
	 * exceptions so a missing method counts as no camera. A preference picks between the system
	 * capture intent, which writes to EXTRA_OUTPUT, and FaceCameraActivity, which gets the path as
	 * the "output" extra after its facing is set; both answer with SHOT_PICTURE. A failure to
	 * build the path or launch shows the storage error toast.
	 */
	public static void camera(Activity act2) 
	{
		boolean found_cam = false;
		
		try
		{
			found_cam = act2.getPackageManager().hasSystemFeature("android.hardware.camera");
		}
		catch(Exception e)
		{
		}
		catch(java.lang.NoSuchMethodError e)
		{
		}
		
		boolean found_cam2 = false;
		
		try
		{
			found_cam2 = act2.getPackageManager().hasSystemFeature("android.hardware.camera.front");
		}
		catch(Exception e)
		{
		}
		catch(java.lang.NoSuchMethodError e)
		{
		}
		
		if(!found_cam&&!found_cam2)
		{
	        Toast.makeText(act2, act2.getString(R.string.cantcamera), Toast.LENGTH_LONG).show();
			
			return;
		}

		try
		{
			shotFileName = getShotFileName(act2);
			
			File photo = new File(shotFileName);
		    photo.delete();
		    
		    if(Prefs.getUseSystemCamera(act2))
		    {
		    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	 
				Uri uri = Uri.fromFile(photo);
				   
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				   
				act2.startActivityForResult(intent, SHOT_PICTURE);
		    }
		    else
		    {
		    	FaceCameraActivity.setFacing(Prefs.getFacing(act2));		    	
	        	Intent intent = new Intent(act2,  FaceCameraActivity.class);
				intent.putExtra("output", shotFileName);
				act2.startActivityForResult(intent, SHOT_PICTURE);
		    }
		}
		catch (Exception e)
		{    	            
            Toast.makeText(act2, act2.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With storage mounted, returns the first free name among shot.jpg, shot_1.jpg, shot_2.jpg...
	 * in Morph/MorphShots, creating the folders. Example: if shot.jpg and shot_1.jpg exist, the
	 * result ends in shot_2.jpg. The name is only checked, not reserved, so a file must be written
	 * there before the next call yields a new one. Otherwise it shows a toast and returns null.
	 */
	private static String getShotFileName(Activity act2)
	{		
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	    {
			String s2 = act2.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()+"/"+MAIN_FOLDER_NAME; 
			
		    s2+="/MorphShots/";
    
		    new File(s2).mkdirs();
		    
		    String fname = "shot";
		    
		    if(new File(s2+fname+".jpg").exists())
		    {
		    	int num = 1;
		    	
		    	while(true)
		    	{
		    		fname = "shot_"+Integer.toString(num);
		    		
		    		if(!new File(s2+fname+".jpg").exists())
		    			break;
		    		
		    		num++;
		    	}
		    }
		    
		    return s2+fname+".jpg";
	    }
		else
		{
	        Toast.makeText(act2, act2.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
			
			return null;
		}
	}

	/**
	 * Reads the EXIF orientation, then opens the URI again because the metadata reader consumed
	 * the first stream, decodes it, and rotates by 180, 90 or 270 degrees for orientations 3, 6
	 * and 8; other values leave the bitmap as decoded. If rotation fails, even for lack of memory,
	 * the unrotated bitmap is returned. It returns null when the URI can't be opened or another
	 * throwable escapes.
	 */
	static Bitmap decodeUri(Uri selectedImage, Context ctx_ext) 
	{
		ContentResolver resolver = ctx_ext.getContentResolver();

		try
        {
			float degr=0.0f;
			
			InputStream in = resolver.openInputStream(selectedImage);

			try
			{				
			    // Metadata errors, including an image with no IFD0 directory, are swallowed and
			    // leave the angle at 0 so the image still decodes.
			    Metadata metadata = ImageMetadataReader.readMetadata(in); 
			    ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			    
			    if(directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) 
			    {
			        int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			        
			        if(orientation==3)
			        	degr=180.0f;			        
			        if(orientation==6)
			        	degr=90.0f;			        
			        if(orientation==8)
			        	degr=270.0f;	        
			    }
			}
			catch(Exception e)
			{
			}
			    
			try
			{
			    in.close();
			}
			catch(Exception e)
			{
			}

			InputStream in2 = resolver.openInputStream(selectedImage);

			Bitmap b = BitmapFactory.decodeStream(in2);

			if(degr!=0.0f)
			{
				try
				{
					Matrix matrix = new Matrix(); 
					// Rotating about the origin works because createBitmap with a matrix offsets
					// the result to the transformed bounds.
					matrix.postRotate(degr, 0.0f, 0.0f); 
					Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
					
					b.recycle();
					b = b2;
				}
				catch (Exception e)
				{					
				}
				catch(OutOfMemoryError e)
				{
				}
			}
			    
		    try
		    {
		    	in2.close();
		    }
		    catch(Exception e)
		    {
		    }

		    return b;
        } 
        catch (FileNotFoundException e)
        {
            return null;
        }
        catch(Throwable e)
        {
            return null;
        }
	}

	/**
	 * Fills options with the image size only, reading the orientation from a second stream. For 90
	 * and 270 degrees width and height are swapped so the caller sees the upright size: a
	 * 4000x3000 photo with orientation 6 reports 3000 wide and 4000 tall. Returns false if the URI
	 * can't be opened or read, true otherwise, even when no orientation was found.
	 */
	static boolean decodeBounds(Uri image_uri, Activity act2, BitmapFactory.Options options)
	{
		ContentResolver resolver = act2.getContentResolver();

		int w=0,h=0;
		float degr=0.0f;

		try
        {
			InputStream is  = resolver.openInputStream(image_uri);

			// This flag stays true after return, so a caller reusing these options to decode
			// pixels must reset it.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(is, null, options);

			w=options.outWidth;
			h=options.outHeight;

			is.close();

			is = resolver.openInputStream(image_uri);
			
			try
			{
			    Metadata metadata = ImageMetadataReader.readMetadata(is); 
			    ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			    
			    if(directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) 
			    {
			        int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			        
			        if(orientation==3)
			        	degr=180.0f;			        
			        if(orientation==6)
			        	degr=90.0f;			        
			        if(orientation==8)
			        	degr=270.0f;	        
			    }
			}
			catch(Exception e)
			{
			}
			    
			try
			{
			    is.close();
			}
			catch(Exception e)
			{
			}
        } 
        catch (Exception e)
        {
            return false;
        }
		catch(Throwable e)
		{
			return false;
		}

		if(degr==90.0f)
		{
			options.outWidth=h;
			options.outHeight=w;
		}
		else
			if(degr==270.0f)
		{
			options.outWidth=h;
			options.outHeight=w;
		}

		return true;
	}

	/**
	 * Leaves the source untouched: it returns the input URI when no rotation is needed or anything
	 * fails, and otherwise writes a rotated JPEG at quality 75 to a new shot file and returns that
	 * file's URI. Bitmap.compress writes no EXIF block, so the new file reads as upright.
	 */
	public static Uri removeExif(Uri selectedImage, Activity act2) 
	{
		ContentResolver resolver = act2.getContentResolver();

		try
        {		
			InputStream in2 = null; 
						
			float degr=0.0f;
			
			try
			{				
				in2 = resolver.openInputStream(selectedImage);
				
			    Metadata metadata = ImageMetadataReader.readMetadata(in2); 
			    ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			    
			    if(directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) 
			    {
			        int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			        
			        if(orientation==3)
			        	degr=180.0f;			        
			        if(orientation==6)
			        	degr=90.0f;			        
			        if(orientation==8)
			        	degr=270.0f;	        
			    }
			}
			catch(Exception e)
			{
			}
			    
			try
			{
			    // in2 is still null if openInputStream threw; the resulting exception is ignored
			    // here.
			    in2.close();
			}
			catch(Exception e)
			{
			}
			
			
			// Only orientations 3, 6 and 8 give a nonzero angle; normal and mirrored values return
			// early.
			if(degr==0.0f)
			{				
				return selectedImage;				
			}
			
			in2 = resolver.openInputStream(selectedImage);
			
			String tmp_fname = getShotFileName(act2);

			Bitmap b = BitmapFactory.decodeStream(in2);            
		    
		    try
		    {
		    	in2.close();
		    }
		    catch(Exception e)
		    {
		    }
			Matrix matrix = new Matrix(); 
			matrix.postRotate(degr, 0.0f, 0.0f); 
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			b.recycle();
			b=b2;
		    
			OutputStream outStream = new FileOutputStream(new File(tmp_fname));

		    b.compress(Bitmap.CompressFormat.JPEG, 75, outStream);

	        outStream.close();
			    
		    selectedImage = Uri.fromFile(new File(tmp_fname)); 
        } 
        catch (FileNotFoundException e)
        {
        	return selectedImage;
        }
        catch(Exception e) 
        {
        	return selectedImage;        	
        } 
        catch(OutOfMemoryError e)
        {
        	return selectedImage;    
        } 
	    
		return selectedImage;
	}

	/**
	 * Rotates a local JPEG in place by its EXIF orientation, re-encoding at quality 75 over the
	 * same path. A missing orientation reads as 1 and leaves the file alone; a file that won't
	 * decode, or an error or out-of-memory while rotating or writing, ends the method without a
	 * report.
	 */
	private static void removeExif(String fname)
	{		
		float degr=0.0f;
		
		try
		{				
			ExifInterface i = new ExifInterface(fname);
            int orientation = i.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            if(orientation==3)
	        	degr=180.0f;			        
	        if(orientation==6)
	        	degr=90.0f;			        
	        if(orientation==8)
	        	degr=270.0f;	        
		}
		catch(Exception e)
		{
		}
		
		
		if(degr==0.0f)
		{									
			return;				
		}
		
		Bitmap b = BitmapFactory.decodeFile(fname);
		
		if(b==null)
			return;
	    
		try
		{
			Matrix matrix = new Matrix(); 
			matrix.postRotate(degr, 0.0f, 0.0f); 
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

			b.recycle();
			b=b2;
		    
			OutputStream outStream = new FileOutputStream(new File(fname));

			// The re-encoded file carries no orientation tag, so a later call on the same path
			// reads 1 and leaves it alone.
			b.compress(Bitmap.CompressFormat.JPEG, 75, outStream);

	        outStream.close();			    
		}
		catch(Exception e) 
        {
        	return; 	
        } 
        catch(OutOfMemoryError e)
        {
        	return; 
        } 
	}

	/**
	 * Opens DocsListActivity with LOAD_PROJECT; onActivityResult in this class does nothing with
	 * that result.
	 */
	public static void loadProject(Activity act2)
	{
    	Intent intent = new Intent(act2, DocsListActivity.class);
    	act2.startActivityForResult(intent, LOAD_PROJECT);
	}

	/**
	 * Posts the toast to the UI thread so it can be called from a background thread; messageId is
	 * a string resource ID.
	 */
	public static void showError(final Activity act2, final int messageId)
    {
        act2.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(act2!=null) {
                    Toast.makeText(act2, messageId, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
