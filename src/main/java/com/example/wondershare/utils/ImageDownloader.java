/*
 * Shows an image for a URL in an ImageView. It first tries a url-keyed map of soft-referenced
 * bitmaps, then files under the external path plus a subdirectory, and otherwise starts a
 * MyAsyncTask that downloads the file. Each route runs only when the view's tag equals the url. A
 * running task stays in a url-keyed map until onPostExecute removes it after passing the result to
 * OnImageDownload.onDownloadSucc. Local hits are reported through onLocalSucc, and GIFs are shown
 * through GifImageView and GifDrawable instead of the bitmap cache.
 */
package com.example.wondershare.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageDownloader {

	/**
	 * Bitmaps decoded from local files, keyed by url. The system may reclaim a soft reference, so
	 * get() can return null, and a cache hit still needs a non-null bitmap.
	 */
	private Map<String, SoftReference<Bitmap>> imageCaches;
	/**
	 * Downloads in progress, keyed by url. An entry is added right after execute and removed in
	 * onPostExecute.
	 */
	private HashMap<String, MyAsyncTask> map;

	public ImageDownloader() {
		map = new HashMap<String, MyAsyncTask>();
		imageCaches = new HashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * Decodes fileName from the image directory. Returns null when the name is null, the file is
	 * absent or reading throws.
	 */
	private Bitmap getBitmapFromFile(Activity mActivity, String fileName,
			final String path) {
		File vFile = null;
		Bitmap vBitmap = null;
		try {
			if (null != fileName) {
				// The base is the external path when hasSDCard is true, else the package path. A
				// slash is inserted unless path already starts with one, so "img" gives base +
				// "/img" and a null path gives base + "/null".
				String dir = Util.getInstance().hasSDCard() ? Util.getInstance()
						.getExtPath()
						+ (path != null && path.startsWith("/") ? path : "/"
								+ path)
						: Util.getInstance().getPackagePath(
								mActivity)
								+ (path != null && path.startsWith("/") ? path
										: "/" + path);

				vFile = new File(dir, fileName);
				if (vFile.exists()) {
					try (FileInputStream in = new FileInputStream(vFile)) {
						vBitmap = BitmapFactory.decodeStream(in);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			vBitmap = null;
		}
		return vBitmap;
	}

	/**
	 * Returns at once for a null or empty url. Does nothing when image is null or its tag differs
	 * from url, so a recycled view now bound to another url is left alone.
	 */
	public void imageDownload(String url, final ImageView image,
			ImageView loadingImage, final String path, Activity mActivity,
			OnImageDownload ImageHandler) {
		String picType = "";
		if (url == null || url.equals("")) {
			return;
		}
		picType = url.substring(url.lastIndexOf("."));
		Bitmap vBitmap = null;
		SoftReference<Bitmap> vSOftBitmap = imageCaches.get(url);
		if (null != vSOftBitmap) {
			vBitmap = vSOftBitmap.get();
		}

		// A reclaimed soft reference falls through to the file lookups below.
		if (null != vSOftBitmap && null != image && null != vBitmap
				&& url.equals(image.getTag())) {// 如果软引用map里面有
			image.setImageBitmap(vBitmap);
		} else {
			if (null != image && url.equals(image.getTag())) {
				String tempName = Util.getInstance().getImageName(url);
				tempName = tempName.substring(1);
				// Unlike getBitmapFromFile, this always uses the external path and joins path
				// without adding a slash.
				String filePath = Util.getInstance().getExtPath() + path;
				String localFileName = ""; // 没有扩展名的路径
				// A name without a dot leaves localFileName empty, so the first lookup is made
				// with an empty path.
				if (tempName.contains(".")) {
					localFileName = filePath
							+ tempName.substring(0, tempName.lastIndexOf("."));
				}
				// Tries the name without its extension first, the form MyAsyncTask gives a
				// finished download, then the full name.
				if (Util.getInstance().getBitmapFromSdcard(localFileName)) {
					if (picType.equals(".gif")) {
						try {
							// The cast assumes a .gif url is bound to a GifImageView, and only
							// IOException is caught. The drawable is stopped and seeked to
							// position 1 so a still frame shows instead of playback.
							GifImageView gifImg = (GifImageView) image;
							gifImg.setImageDrawable(new GifDrawable(
									localFileName));// 由路径在本地获取文件load到图片显示
							((GifDrawable) gifImg.getDrawable()).stop();
							((GifDrawable) gifImg.getDrawable()).seekTo(1);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						try {
							// If decoding runs out of memory, the error is caught, the view keeps
							// its old content and the url is not cached.
							vBitmap = BitmapFactory.decodeFile(localFileName);
							image.setImageBitmap(vBitmap);
							imageCaches.put(url,
									new SoftReference<Bitmap>(vBitmap));
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
					// Called after either branch, even when decoding failed above.
					ImageHandler.onLocalSucc(localFileName);
				} else if (Util.getInstance().getBitmapFromSdcard(
						filePath + tempName)) {
					if (picType.equals(".gif")) {
						try {
							GifImageView gifImg = (GifImageView) image;
							gifImg.setImageDrawable(new GifDrawable(filePath
									+ tempName));// 由路径在本地获取文件load到图片显示
							((GifDrawable) gifImg.getDrawable()).stop();
							((GifDrawable) gifImg.getDrawable()).seekTo(1);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						try {
							vBitmap = BitmapFactory.decodeFile(filePath
									+ tempName);
							image.setImageBitmap(vBitmap);
							imageCaches.put(url,
									new SoftReference<Bitmap>(vBitmap));
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
					ImageHandler.onLocalSucc(filePath + tempName);
				} else {
					// Nothing was found locally. The task's constructor already calls
					// onDownloadSucc with a null bitmap and an empty key, before execute starts
					// the download.
					MyAsyncTask vAsyncTask = new MyAsyncTask(url, image,
							loadingImage, path, mActivity, ImageHandler,
							picType);
					if (null != image) {
						// A static counter raised once per started download; nothing in this class
						// lowers it.
						Util.downloadCount = Util.downloadCount + 1;
						vAsyncTask.execute();
						// Keyed by url, so a second request for the same url replaces the earlier
						// entry.
						map.put(url, vAsyncTask);
					}
				}
			}
		}
	}

	private boolean isTasksContains(String url) {
		if (map != null && map.get(url) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes fileName from the same directory that getBitmapFromFile reads; any failure is only
	 * printed.
	 */
	private void removeBitmapFromFile(String path, Activity mActivity,
			String fileName) {
		try {
			String dir = Util.getInstance().hasSDCard() ? Util.getInstance()
					.getExtPath()
					+ (path != null && path.startsWith("/") ? path : "/" + path)
					: Util.getInstance().getPackagePath(mActivity)
							+ (path != null && path.startsWith("/") ? path
									: "/" + path);
			File file = new File(dir, fileName);
			if (file != null) {
				file.delete();// 删除文件
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 判断是否创建新task
	private boolean needCreateNewTask(ImageView imageview) {
		// True for a null view or when no task is recorded under the view's tag. The tag is cast
		// to String, so any other tag type throws ClassCastException.
		return (imageview == null || !isTasksContains((String) imageview
				.getTag()));
	}

	private void removeTaskFormMap(String url) {
		if (url != null && map != null && map.get(url) != null) {
			map.remove(url);
		}
	}

	/**
	 * Writes bmp to dir/fileName, creating the directories when the file is missing. Returns true
	 * only if every step, including close, finished without an exception.
	 */
	private boolean setBitmapToFile(String path, Activity mActivity,
			String fileName, Bitmap bmp) {
		boolean result = false;
		try {
			File dirsFile = null;
			String dir = Util.getInstance().hasSDCard() ? Util.getInstance()
					.getExtPath()
					+ (path != null && path.startsWith("/") ? path : "/" + path)
					: Util.getInstance().getPackagePath(mActivity)
							+ (path != null && path.startsWith("/") ? path
									: "/" + path);
			File file = new File(dir, fileName);

			if (!file.exists()) {
				String dirs = dir + "/";
				dirsFile = new File(dirs);
				dirsFile.mkdirs();
			}
			file.createNewFile();

			FileOutputStream fileOutputStream = null;
			if (Util.getInstance().hasSDCard()) {
				fileOutputStream = new FileOutputStream(file);
			} else {
				// Without an SD card, openFileOutput writes fileName into the app's private files
				// directory rather than into the file created above.
				fileOutputStream = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
			}

			// A name containing ".png" or ".PNG" is saved as PNG, any other as JPEG. PNG ignores
			// the quality of 90.
			if (null != fileName
					&& (fileName.contains(".png") || fileName.contains(".PNG"))) {
				bmp.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
			} else {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
			}

			fileOutputStream.flush();
			if (fileOutputStream != null)
				fileOutputStream.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Downloads one url off the main thread and saves it under the external path when there is
	 * one. Non-GIF images are decoded to a Bitmap; GIFs are passed on as a path or raw bytes.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, Bitmap> {

		private ImageView mImageView;
		private String url;
		private String path;
		private Activity mActivity;
		private OnImageDownload download;
		/**
		 * Key reported to the callback: "" until set, "no_sdcard" when there is no external path,
		 * else the local file path. It is reset to "" when the output file can't be opened.
		 */
		private String filePath;
		private String pictype;
		/**
		 * Filled only for a GIF when there is no external path; onPostExecute passes it on when
		 * non-null.
		 */
		private byte[] rawGifBytes;
		private int flag;
		private ImageView loadingCircleView;

		public MyAsyncTask(String url, ImageView iv,
				ImageView loadingImageView, String path, Activity mactivity,
				OnImageDownload download, String pictype) {
			this.mImageView = iv;
			this.loadingCircleView = loadingImageView;
			this.url = url;
			this.path = path;
			this.mActivity = mactivity;
			this.download = download;
			this.filePath = "";
			this.pictype = pictype;
			rawGifBytes = null;
			// Runs on the constructing thread before execute and reports the pending download with
			// a null bitmap and an empty key. A null download therefore throws here.
			download.onDownloadSucc(null,this.filePath,this.url,loadingImageView,null);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap vBitmap = null;
			// A plain concatenation: external path "/sd" and path "/img/" give "/sd/img/".
			String dir = Util.getInstance().getExtPath() + path;// 本地路径 扩展路径
			InputStream input = null;
			FileOutputStream output = null;
			if (null != url) {
				try {
					String fileType = url.substring(url.lastIndexOf("/") + 1);
					String fileName = UUID.randomUUID().toString()
							+ fileType.substring(fileType.lastIndexOf("."));
					new File(dir).mkdirs();
					URL iurl = new URL(url);
					URLConnection conn = iurl.openConnection();
					conn.connect();
					input = conn.getInputStream();
					int max = conn.getContentLength();
					// A missing or zero length throws and is caught below. filePath stays "", the
					// final decode fails on the empty path, and the callback gets a null bitmap.
					if (max <= 0) {
						throw new RuntimeException("无法获知文件大小 ");
					}

					if (input == null) {
						throw new RuntimeException("无法获取文件");
					}
					// An empty external path means no SD card, and nothing is written to disk.
					if (Util.getInstance().getExtPath().equals("")) {// sdCard
						filePath = "no_sdcard";
						if (pictype.equals(".gif")) {
							// A fixed 5 MB buffer. offset is not kept, so the array passed on
							// always has this length, with zeros after the data; bytes past 5 MB
							// are not read.
							rawGifBytes = new byte[5 * 1024 * 1024];
							// 一次 read 可能只读到部分数据，循环读满或读到结尾
							int offset = 0;
							int read;
							while (offset < rawGifBytes.length
									&& (read = input.read(rawGifBytes, offset,
											rawGifBytes.length - offset)) != -1) {
								offset += read;
							}
						} else {
							vBitmap = BitmapFactory.decodeStream(input);
						}
						// 无 sdCard 时不从文件解码，直接返回
						return vBitmap;
					} else {
						// The download is first written to the UUID name without its extension,
						// e.g. dir + "<uuid>".
						filePath = dir
								+ fileName.substring(0,
										fileName.lastIndexOf("."));
						output = null;
						try {
							output = new FileOutputStream(filePath);
						} catch (FileNotFoundException e) {
							output = null;
							// No file to write: the caller is told the load failed (empty path).
							filePath = "";
							throw e;
						}
						byte data[] = new byte[1024 * 100];
						int count;
						int downloaded = 0;
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
							downloaded += count;
						}
						// Only a download that reached the reported length is renamed to the last
						// URL segment without its extension, e.g. dir + "a". A shorter one keeps
						// its UUID name and is still decoded from there.
						if (downloaded >= max) {
							File oldFile = new File(filePath);

							fileType = url.substring(url
									.lastIndexOf("/") + 1);
							filePath = dir
									+ fileType.substring(0,
											fileType.lastIndexOf("."));

							oldFile.renameTo(new File(filePath));// 文件换出名
						}
					}

				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Reached on every outcome, including the early return in the no-SD case.
					if (input != null) {
						try {
							input.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					if (output != null) {
						try {
							output.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}
			}
			// GIFs are never decoded here; the callback gets their file path or rawGifBytes
			// instead. An empty or missing path leaves the result null.
			if (!pictype.equals(".gif")) {
				try (FileInputStream in = new FileInputStream(new File(filePath))) {
					vBitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			return vBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (null != download) {
				// Non-null only in the no-SD GIF case.
				if (rawGifBytes != null) {
					download.onDownloadSucc(result, this.filePath, this.url,
							this.loadingCircleView, rawGifBytes);
				} else {
					download.onDownloadSucc(result, this.filePath, this.url,
							this.loadingCircleView, null);
				}
				// Removed after the callback, so the url still counts as in progress while the
				// callback runs. download cannot be null here, because the constructor already
				// called it.
				removeTaskFormMap(url);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (download != null) {
			}
			super.onProgressUpdate(progress);
		}
	}

}
