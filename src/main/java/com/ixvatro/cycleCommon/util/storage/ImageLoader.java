package com.ixvatro.cycleCommon.util.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.cycleCommon.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import org.apache.http.util.ByteArrayBuffer;

//The ImageLoader class is responsible for downloading images in a background thread
//and displaying them in ImageViews.
//It uses two caches: an in-memory cache (Bitmaps) and a file cache (byte arrays).
public class ImageLoader {
  private static final String LOG_TAG = "ImageLoader";

  MemoryCache memoryCache = new MemoryCache();
  ICache fileCache;

  // Track the images that were previously attempted to download but failed
  private Map<String, Long> lastDownloadAttempt;

  private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
  private static final int defaultStubID = R.anim.progressbar_rotation;

  PhotosQueue picturesQueue = new PhotosQueue();

  PictureLoader photoLoaderThread = new PictureLoader();

  public ImageLoader(Context context, ICache fileCache) {
    lastDownloadAttempt  = Collections.synchronizedMap(new WeakHashMap<String, Long>());
    // Below normal priority so decoding and downloading yield to the UI thread.
    photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    this.fileCache = fileCache;
  }

  // use this method in main loop
  // shows a loading animation in pleaseWait while the real image is loading
  public boolean displayImage(final String url, final ImageView image, int stubID, ImageView pleaseWait) {
    boolean retVal = false;
    if (image == null) return retVal;  // no sense to display anything in this ImageView...
    // Registered before the cache lookup so a load still pending for an older URL on this view is
    // not shown when it finishes.
    imageViews.put(image, url); // ...so add to map where ever we end up displaying anything in the next step.
    Bitmap bitmap = memoryCache.get(url);
    if (bitmap != null) {
      image.setImageBitmap(bitmap);
      image.setVisibility(View.VISIBLE);
      if (pleaseWait != null) {
        pleaseWait.setVisibility(View.GONE);
      }
    } else {
      // True only when the bitmap was not in memory and a load was queued.
      retVal = true;
      queuePhoto(url, image, pleaseWait);
      synchronized (image) {
        // -1 selects the spinner; any other value is shown as a static placeholder.
        if (stubID == -1) { // no valid stubID
          if (pleaseWait != null) {
            pleaseWait.setImageResource(defaultStubID);
            // Keeping actual scaleType in tag in order to set it after rotation in BitmapDisplayer.
            // Here the scaleType is a temporary "CenterCrop" to get rotation in the center of pleaseWait ImageView.
            pleaseWait.setTag(image.getScaleType());
            pleaseWait.setScaleType(ScaleType.CENTER_CROP);
            pleaseWait.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            if (pleaseWait.getBackground() instanceof AnimationDrawable) {
              AnimationDrawable frameAnimation = (AnimationDrawable) pleaseWait.getBackground();
              frameAnimation.start();
            } else if (image.getDrawable() instanceof AnimationDrawable) {
              // The pivot is half the view size; before layout the size is 0, so the spin turns
              // about the corner.
              RotateAnimation rotation = new RotateAnimation(0f, 350f, pleaseWait.getWidth() / 2, pleaseWait.getHeight() / 2);
              rotation.setInterpolator(new LinearInterpolator());
              rotation.setRepeatCount(RotateAnimation.INFINITE);
              rotation.setDuration(700);
              pleaseWait.startAnimation(rotation);
            }
          }
        } else if (image != null) {  // stubID?
          image.setImageResource(stubID);
        }
      }
    }
    return retVal;
  }

  // use this method in main loop
  // without pleaseWait
  public boolean displayImage(final String url, final ImageView image, int stubID) {
    boolean retVal = false;
    if (image == null) return retVal;  // no sense to display anything in this ImageView...
    imageViews.put(image, url); // ...so add to map where ever we end up displaying anything in the next step.
    Bitmap bitmap = memoryCache.get(url);
    if (bitmap != null) {
      // A memory hit still goes through BitmapDisplayer so any running spinner is stopped and the
      // tagged scale type applied.
      image.setScaleType(ScaleType.CENTER_CROP);
      BitmapDisplayer bd = new BitmapDisplayer(bitmap, image, url);
      image.post(bd);
    } else {
      retVal = true;
      queuePhoto(url, image, null);
      synchronized (image) {
        if (stubID == -1) { // no valid stubID
          // Keeping actual scaleType in tag in order to set it after rotation in BitmapDisplayer.
          // Here the scaleType is a temporary "CenterCrop" to get rotation in the center of the ImageView.
          image.setImageResource(defaultStubID); // Animation is initialized here.
          image.setTag(image.getScaleType());    // Original scale type has to be restored.
          image.setScaleType(ScaleType.CENTER_CROP);
          if (image.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
            frameAnimation.start();
          } else {
            RotateAnimation rotation = new RotateAnimation(0f, 350f, image.getWidth()/2, image.getHeight()/2);
            rotation.setInterpolator(new LinearInterpolator());
            rotation.setRepeatCount(RotateAnimation.INFINITE);
            rotation.setDuration(700);
            image.startAnimation(rotation);
          }
        } else if (image != null) {  // stubID?
          image.setImageResource(stubID);
        }
      }
    }
    return retVal;
  }

  private void queuePhoto(String url, ImageView imageView, ImageView pleaseWait) {
    // This ImageView might have been used for other images, so we clear
    // the queue of old tasks before starting.
    try {
      // Drops older requests for this view before pushing the new one.
      picturesQueue.clean(imageView);
      PhotoToLoad p = null;
      if (pleaseWait == null) {
        p = new PhotoToLoad(url, imageView);
      } else {
        p = new PhotoToLoad(url, imageView, pleaseWait);
      }
      synchronized (picturesQueue.picturesToLoad) {
        // Stack order is last-in, first-out, so the most recent request loads first and older ones
        // wait.
        picturesQueue.picturesToLoad.push(p);
        picturesQueue.picturesToLoad.notifyAll();
      }

      // start thread if it's not started yet
      if (photoLoaderThread.getState() == Thread.State.NEW) {
        photoLoaderThread.start();
      }
    } catch (Exception e) {
      MDVLogger.e(LOG_TAG, e.getLocalizedMessage() , e);
    }
  }

  class BitmapDisplayer implements Runnable {
    String url = "";
    Bitmap bitmap;
    ImageView imageView;
    ImageView pleaseWait;

    public BitmapDisplayer(Bitmap b, ImageView i, String url) {
      bitmap = b;
      imageView = i;
      this.url = url;
    }
    public BitmapDisplayer(Bitmap b, ImageView i, String url, ImageView pleaseWait) {
      bitmap = b;
      imageView = i;
      this.url = url;
      this.pleaseWait = pleaseWait;
    }

    public void run() {
      synchronized (imageView) {
        if (pleaseWait != null) { // use pleaseWait 'progressbar'
          pleaseWait.setVisibility(View.GONE);
          imageView.setVisibility(View.VISIBLE);
        }
        if (imageView.getTag() != null) {
          imageView.setScaleType((ScaleType) imageView.getTag());
        } else {
          imageView.setScaleType(ScaleType.CENTER_CROP);
        }
        // The spinner is stopped and its image cleared before the result is set, whichever way it
        // was started.
        if (imageView.getBackground() instanceof AnimationDrawable) { // Animation was started with getBackGroundDrawable()
          AnimationDrawable frameAnimation = (android.graphics.drawable.AnimationDrawable) imageView.getBackground();
          frameAnimation.stop(); // stop spinning
          imageView.setImageBitmap(null);
        } else if (imageView.getAnimation() != null) { // Animation was started with setAnimation()(at previous or current image)
          imageView.setAnimation(null); // stop spinning
          imageView.setImageBitmap(null); 
        }
        if (bitmap != null) {
          imageView.setImageBitmap(bitmap);
          // A loaded bitmap is always shown CENTER_CROP; the scale type restored from the tag
          // remains only when the bitmap is null.
          imageView.setScaleType(ScaleType.CENTER_CROP);
          if (pleaseWait != null) {
            pleaseWait.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  class PictureLoader extends Thread {
    @Override
    public void run() {
      try {
        while (true) {
          // thread waits until there are some pictures in the queue to load
          synchronized (picturesQueue.picturesToLoad) {
            if (picturesQueue.picturesToLoad.size() == 0) {
              picturesQueue.picturesToLoad.wait();
            }
          }

          PhotoToLoad photoToLoad = null;
          synchronized (picturesQueue.picturesToLoad) {
            if (picturesQueue.picturesToLoad.size() != 0) {
              photoToLoad = picturesQueue.picturesToLoad.pop();
            }
          }
          if (photoToLoad != null) {
            Bitmap bmp = getBitmap(photoToLoad.url); 
            // A failed load stores null, which get() reports as a miss, so the next request tries
            // again.
            memoryCache.put(photoToLoad.url, bmp);
            String tag = imageViews.get(photoToLoad.imageView);
            // only display if the ImageView still expects this URL
            if (tag != null && tag.equals(photoToLoad.url)) {
              BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, tag, photoToLoad.pleaseWait);

              // the displayer runs on the UI thread of the ImageView
              photoToLoad.imageView.post(bd);
            }
          }
          // An interrupt during wait() throws instead and also ends the loop; otherwise it is seen
          // only after an item is handled.
          if (Thread.interrupted())
            break;
        }
      } catch (InterruptedException e) {
      }
    }
  }

  class PhotosQueue {
    private Stack<PhotoToLoad> picturesToLoad = new Stack<PhotoToLoad>();

    // removes all queued entries for this ImageView
    public synchronized void clean(ImageView image) {
      // The index only advances when nothing is removed, because remove shifts later entries down
      // one slot.
      for (int j = 0; j < picturesToLoad.size();) {
        try {
          if (picturesToLoad.get(j).imageView == image) {
            picturesToLoad.remove(j);
          } else {
            ++j;
          }
        } catch (ArrayIndexOutOfBoundsException ae) {
          MDVLogger.e(LOG_TAG, "Shouldn't happen. " + ae.getMessage(), ae);
          if (j > picturesToLoad.size()) {
            break;
          }
        }
      }
    }
  }

  private class PhotoToLoad {
    public String url;
    public ImageView imageView;
    public ImageView pleaseWait;

    public PhotoToLoad(String u, ImageView i) {
      url = u;
      imageView = i;
    }

    public PhotoToLoad(String u, ImageView i, ImageView pw) {
      url = u;
      imageView = i;
      pleaseWait = pw;
    }
  }

  private Bitmap getBitmap(String url) {
	MDVLogger.d(LOG_TAG, "getBitmap: "+url);
    String finalURL = url;
    String[] parts = url.split("/");
    if (parts.length > 0) {
      finalURL = parts[parts.length - 1];
    }
    Bitmap bitmap = null;
	try {
	  if (fileCache != null) {
	    byte[] inArray = fileCache.loadFile(finalURL);
	    if (inArray != null) {
	      bitmap = BitmapFactory.decodeByteArray(inArray, 0, inArray.length);
	    }
	  }
	} catch (IOException e) {
	  e.printStackTrace();
	} catch (OutOfMemoryError e) {
	  e.printStackTrace();
      // Out of memory while decoding the cached copy returns null without trying the network.
      return null; // give up
	}
	if (bitmap == null) {
	  try {
        // A recorded failure blocks new downloads for 300000 ms, i.e. 5 minutes, after which the
        // record is dropped and the download retried.
        if (!lastDownloadAttempt.containsKey(finalURL) || System.currentTimeMillis() - lastDownloadAttempt.get(finalURL) >= 300000) {
          // Remove old failed downloads if necessary
          if (lastDownloadAttempt.containsKey(finalURL)) {
            lastDownloadAttempt.remove(finalURL);
          }
          URL picURL = new URL(url);
          MDVLogger.v(LOG_TAG, "Loading from www: "+picURL.toString());

          // download the image
          HttpURLConnection conn=(HttpURLConnection)picURL.openConnection();
          conn.setDoInput(true);
          conn.connect();

          InputStream in = conn.getInputStream();
          BufferedInputStream bis = new BufferedInputStream(in, 8190);
          ByteArrayBuffer baf = new ByteArrayBuffer(50);
          int current = 0;
          while ((current = bis.read()) != -1) {
            baf.append((byte) current);
          }
          byte[] array = baf.toByteArray();
          try {
            bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
          } catch (OutOfMemoryError e) {
            e.printStackTrace();
          }
          // write the image back to cache if it was valid
          if (bitmap != null && this.fileCache != null) {
            this.fileCache.writeFile(finalURL, array);
          }
          bis.close();
          in.close();

          // save the information if the URL was invalid (server responds 404)
          if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            lastDownloadAttempt.put(finalURL, System.currentTimeMillis());
          }
        }
      } catch (Exception ex) {
	    // keep the time of this error, so we won't try again for a while
	    lastDownloadAttempt.put(finalURL, System.currentTimeMillis());
        ex.printStackTrace();
      }
    }
    return bitmap;
  }

  //decodes image and scales it to reduce memory consumption
  private Bitmap decodeFile(File f) {
    Bitmap bitmap = null;
    try {
      //decode image size
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(new FileInputStream(f), null, o);

      //find the correct scale value. It should be the power of 2.
      final int REQUIRED_SIZE = 70;
      int width_tmp = o.outWidth, height_tmp = o.outHeight;
      int scale = 1;
      // Halves while both halves stay at least 70, e.g. 500x300 gives 250x150 then 125x75, scale
      // 4.
      while (true) {
        if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
          break;
        width_tmp /= 2;
        height_tmp /= 2;
        scale = scale * 2;
      }

      //decode with inSampleSize
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = scale;
      bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
    } catch (FileNotFoundException e) {
    }
    return bitmap;
  }

  public void stopThread() {
    // Ends the loader thread; this instance loads nothing afterwards.
    photoLoaderThread.interrupt();
  }

  public void clearCache() {
    memoryCache.clear();
  }
}
