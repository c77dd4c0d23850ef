/*
 * Builds a list of image albums from the MediaStore external and then internal image tables, with
 * one entry per bucket id and a running image count, and shows each album as a row with a square
 * thumbnail loaded off the main thread. The constructor fills the caller's list. getView binds the
 * name and count, then starts a LoadTask per row and records it in tasks, so a recycled row's
 * earlier load can be cancelled before a new one starts. LoadTask fetches the micro thumbnail and
 * passes it through decodeBitmap to crop, rotate and scale it.
 */
package com.is.oibapps.invisiblecable;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

class AlbumListAdapter extends BaseAdapter {

	private Context                   context      = null;
	/**
	 * Pairs each ImageView with the load started for it. An entry is removed only when its view
	 * comes back for reuse in getView.
	 */
	private List<LoadManagerType>     tasks        = new ArrayList<LoadManagerType>();
	private List<ListType>            list         = null;
	
	public AlbumListAdapter(Context _context,List<ListType> _data) {
		context = _context;
		list = _data;
    	ContentResolver cr = context.getContentResolver();
	    Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    String[] projection = {MediaStore.Images.Media.BUCKET_ID,MediaStore.Images.Media.BUCKET_DISPLAY_NAME,MediaStore.Images.Media._ID,MediaStore.Images.Media.DATE_TAKEN,MediaStore.Images.Media.ORIENTATION};
	    // Rows come newest first, so the first row seen for a bucket creates the entry and
	    // supplies the newest image id and orientation as the album cover.
	    Cursor cursor = cr.query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
	    if (cursor != null) {
	    	cursor.moveToFirst();
	    	while (!cursor.isAfterLast()) {
		    	String bucketId = cursor.getString(0);
		        if (!isIdExist(bucketId)) {
		        	// Column indexes follow the projection order: 0 is the bucket id, 1 the name,
		        	// 2 the image id and 4 the orientation. DATE_TAKEN (3) only sorts. The last
		        	// argument is true here and false for internal rows.
		        	list.add(new ListType(bucketId,cursor.getString(1),cursor.getLong(2),cursor.getInt(4),true));
		        } else if (bucketId != null) {
		        	findItemById(bucketId).increaseCounter();
		        }
		    	cursor.moveToNext();
	    	}
	    	cursor.close();
	    }
	    
	    // Internal buckets merge into the same list. An id already seen in the external table only
	    // raises that entry's counter.
	    uri = android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI;
	    cursor = cr.query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
	    if (cursor != null) {
	    	cursor.moveToFirst();
	    	while (!cursor.isAfterLast()) {
		    	String bucketId = cursor.getString(0);
		        if (!isIdExist(bucketId)) {
		        	list.add(new ListType(bucketId,cursor.getString(1),cursor.getLong(2),cursor.getInt(4),false));
		        } else if (bucketId != null) {
		        	findItemById(bucketId).increaseCounter();
		        }
		    	cursor.moveToNext();
	    	}
	    	cursor.close();
	    }
	}
	
	/**
	 * Linear scan that returns null for a null id or an id not in the list.
	 */
	private ListType findItemById(String bucketId) {
		ListType ret = null;
		if (bucketId != null) {
			for (int i = 0;i < list.size();i++) {
				if (list.get(i).getId().equals(bucketId)) {
					ret = list.get(i);
					break;
				}
			}
		}
		return ret;
	}
	
	private boolean isIdExist(String bucketId) {
		boolean exist = false;
		if (bucketId != null) {
			for (int i = 0;i < list.size();i++) {
				if (list.get(i).getId().equals(bucketId)) {
					exist = true;
					break;
				}
			}
		} else {
			// Reporting null as present keeps the constructor from adding an entry with a null id.
			exist = true;
		}
		return exist;
	}
	
	/**
	 * Takes a centered square whose side is the shorter edge, rotated only for 90, 180 or 270,
	 * then scales it to the requested size. For example, 120x90 gives a side of 90 taken from
	 * x=15, y=0. Any exception, including a null source, yields null.
	 */
	private Bitmap decodeBitmap(Bitmap oldBmp, int reqWidth, int reqHeight,int orientation) {
		Bitmap bmp = null;
		try {
	        int dim = 0;
	        if (oldBmp.getWidth() > oldBmp.getHeight()) {
	        	dim = oldBmp.getHeight();
	        } else {
	        	dim = oldBmp.getWidth();
	        }
	        Matrix mat = new Matrix();
	        Bitmap b = null;
	        if (orientation != 0) {
	           	if (orientation == 180) {
	           		mat.postRotate(180);
	           	} else if (orientation == 90) {
	           		mat.postRotate(90);
	           	} else if (orientation == 270) {
	           		mat.postRotate(270);
	           	}
	        }
	        b = Bitmap.createBitmap(oldBmp, oldBmp.getWidth() / 2 - dim / 2, oldBmp.getHeight() / 2 - dim /2, dim, dim,mat, true);
	        bmp = Bitmap.createScaledBitmap(b, reqWidth, reqHeight, true);
		} catch(Exception e) {
			e.printStackTrace();
			bmp = null;
		}
        return bmp;
	}
	
	private Bitmap decodeFile(String fileName,int reqWidth, int reqHeight,int orientation) {
		Bitmap bmp = null;
	    try {
	        File f=new File(fileName);
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream fi = new FileInputStream(f);
	        BitmapFactory.decodeStream(fi, null, o);
	        fi.close();
	        int sampleSize = 1;
	        while ((o.outWidth / sampleSize)/2>=reqWidth && (o.outHeight / sampleSize)/2>=reqHeight) sampleSize*=2;
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inJustDecodeBounds = false;
	        o2.inSampleSize=sampleSize;
	        FileInputStream fi2 = new FileInputStream(f);
	        Bitmap bitM=BitmapFactory.decodeStream(fi2, null, o2);
	        fi2.close();
	        bmp = ThumbnailUtils.extractThumbnail(bitM, reqWidth,reqHeight);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	bmp = null;
	    }
	    return bmp;
	}
	
	private float dpToPixel(int dp,int densityDpi) {
	     // 160 dpi is the baseline, so 70 dp at 320 dpi gives 140 px.
	     return  (float)dp * (densityDpi / 160f);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}
	

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ImageView iv = null;
		if (view != null) {
			// A reused row first shows the placeholder and cancels its pending load, so an older
			// thumbnail cannot land on the new row.
			iv = (ImageView)view.findViewById(R.id.imageView1);
			iv.setImageResource(R.drawable.abc_ab_stacked_solid_light_holo);
			removeImageTask(iv);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.album_item, parent, false);
			iv = (ImageView)view.findViewById(R.id.imageView1);
		}
		try {
			LoadTask task = new LoadTask(iv,list.get(pos).getOrientation());
			tasks.add(new LoadManagerType(iv,task));
			task.execute(list.get(pos).getMainFileId());
			TextView txt = (TextView)view.findViewById(R.id.name);
			txt.setText(list.get(pos).getName());
			txt = (TextView)view.findViewById(R.id.count);
			txt.setText("("+list.get(pos).getImageCount()+")");
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return view;
	}
	private void removeImageTask(ImageView iv) {
		try {
			// Walks backward so that removing an entry does not shift indexes not yet visited.
			for (int i = (tasks.size()-1);i >= 0;i--) {
				if (tasks.get(i).iv == iv) {
					tasks.get(i).task.cancel(true);
					tasks.remove(i);
				}
			}
		} catch(Exception e) {
			
		}
	}
	private class LoadTask extends AsyncTask<Long, Void, Bitmap> {

		private ImageView iv = null;
		/**
		 * 70 dp in pixels, computed again for each task.
		 */
		private final int REQUIRED_SIZE = (int)dpToPixel(70,context.getResources().
				                                                     getDisplayMetrics().
				                                                     densityDpi);
		private int orientation = 0;
		
		public LoadTask(ImageView newIv,int _orientation) {
			iv = newIv;
			orientation = _orientation;
		}

		@Override
		protected Bitmap doInBackground(Long... ids) {
	        // ids[0] is the album's cover image id. If getThumbnail returns null, decodeBitmap
	        // catches the failure and returns null.
	        return decodeBitmap(MediaStore.Images.Thumbnails.
		                getThumbnail(context.getContentResolver(),
		                             ids[0],MediaStore.Images.Thumbnails.MICRO_KIND,null),
		                             REQUIRED_SIZE,REQUIRED_SIZE,orientation);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result clears the image, leaving the row blank.
			iv.setImageBitmap(result);
		}
		
		
	}
	
	/**
	 * Matched by reference identity of the ImageView in removeImageTask.
	 */
	private class LoadManagerType {
		private ImageView iv   = null;
		private LoadTask  task = null;
		
		public LoadManagerType(ImageView newIv,LoadTask newTask) {
			iv = newIv;
			task = newTask;
		}
	}
	
	
}
