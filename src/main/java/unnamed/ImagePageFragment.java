/*
 * Shows one image file in a fragment page, reading its path from the "keyImagePath" argument.
 * decodeSampledBitmap decodes the file twice, first for its dimensions only and then at a
 * power-of-two reduction. A failed decode shows a platform picture-frame drawable in its place.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norbetix.idid.R;

import java.io.File;
import java.io.FileInputStream;

/**
 * Displays a single image in a fragment page.
 */
public class ImagePageFragment extends Fragment {

	/**
	 * A convenient reference for logging.
	 */
	private static final String TAG = ImagePageFragment.class.getSimpleName();

	/**
	 * Generates a view for a single image.
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.image_page, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageBig);
		Bitmap bitmap = decodeSampledBitmap(getArguments().getString("keyImagePath"));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(android.R.drawable.picture_frame);
		}
        return rootView;
    }

	/**
	 * Decodes an image file to a bitmap for use with an image view.
	 */
	private Bitmap decodeSampledBitmap(String imagePath) {
		Bitmap bitmap = null;
		try {
			final File file = new File(imagePath);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass fills only outHeight and outWidth without allocating pixels; the
			// stream is consumed, so a second one is opened for the real decode.
			options.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
	
			// Calculate inSampleSize
			options.inSampleSize = 1;
			if (options.outHeight > 1000 || options.outWidth > 1000) {
			    final double minSideLength = 1000;
			    final double halfHeight = minSideLength / Math.max(options.outHeight, options.outWidth);
			    // The sample size is the power of two nearest, on a log scale, to the longest side
			    // divided by 1000. For 4000x3000, 1000/4000 = 0.25 and log(0.25)/log(0.5) = 2,
			    // giving 4 and an image of 1000x750. For a 1200-pixel side the exponent rounds to
			    // 0, so the image is not reduced.
			    options.inSampleSize = (int) Math.pow(2d, (int) Math.round((Math.log(halfHeight) / Math.log(0.5d))));
			}
	
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
		} catch (Exception x) {
			// Any failure, including a missing path argument, yields null, and the caller then
			// shows the placeholder.
			bitmap = null;
		}
	    return bitmap;
	}
	
}
