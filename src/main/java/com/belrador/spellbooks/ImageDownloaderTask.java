/*
 * Reads a bitmap from a local file path on a background thread and puts it into an ImageView when
 * done. The view is held weakly, so a pending task does not keep it alive. A missing file, a
 * failed decode or a cancelled task puts the cleric drawable in the view instead.
 */
package com.belrador.spellbooks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.spellsdd5.R;

import java.io.File;
import java.lang.ref.WeakReference;

class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;

    public ImageDownloaderTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    // Loads the bitmap in the task thread
    protected Bitmap doInBackground(String... params) {
        // params comes from the execute() call: params[0] is the file path.
        return GetBitmatImage(params[0]);
    }

    @Override
    // Once the image is loaded, associates it to the imageView
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            // The view may have been collected while the task ran; in that case the result is
            // dropped.
            if (imageView != null) {
            	if (bitmap != null)
            		imageView.setImageBitmap(bitmap);
                else
                	imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.cleric));

            }
        }
    }


    private Bitmap GetBitmatImage(String uriImage)
    {
		Bitmap image = null;
		File fo = new File(uriImage);
	    // A path that does not exist leaves the result null, which onPostExecute turns into the
	    // fallback drawable.
	    if(fo.exists()) 
	    	image = BitmapFactory.decodeFile(fo.getAbsolutePath());
		
		return image;
    }


}
