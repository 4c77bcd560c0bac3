/*
 * Handles profile pictures: it decodes and downscales bitmaps, locates each user's JPEG under
 * external storage, and uploads or downloads pictures over HTTP in two steps. Each transfer first
 * posts a getNonce request. The real request then sends an MD5 of nonce, user name and password in
 * place of the password. Uploads send a 32-bit checksum of the image, so when the server reports
 * it already has that image the file body is left out. Both transfers run as AsyncTasks on the
 * shared context, and a finished download is announced through a local broadcast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class ProfilePicUploader {

	/**
	 * Taken once from the context and used by DownloadTask to send the image_updated broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Scaled JPEG written by uploadImage. Its path goes to UploadTask, which copies it into the
	 * own-picture file after a successful upload.
	 */
	private File tempFile;
	private String pendingNonce = null;
	/**
	 * Context for toasts, progress dialogs, shared preferences and string resources.
	 */
	private Context context;

	public ProfilePicUploader(Context context) {
		this.context = context;
		broadcastManager = LocalBroadcastManager.getInstance(this.context);
	}

	/**
	 * Returns the decode sample factor: the smaller of the rounded height and width ratios, raised
	 * by one until the sampled pixel count is at most twice the requested area. Example: a
	 * 4000x3000 source with a 200x200 request gives ratios 20 and 15, so 15. Then 12,000,000 / 225
	 * is about 53,333, under the 80,000 cap, so 15 is returned. A source within both bounds keeps
	 * 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into the memory of the device.
			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down
			// further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}// End of if block
		return inSampleSize;
	}// End of method

	/**
	 * Decodes the image behind a content URI at full size, then scales it so its longer side
	 * matches the larger requested dimension. A failed open or decode gives null, which
	 * scaleBitmap passes through.
	 */
	public static Bitmap loadScaledBitmapFromUri(Context context, Uri uri, int height, int width) {
		Bitmap bitmap = null;

		try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return scaleBitmap(bitmap, height, width);
	}

	/**
	 * Returns the stored JPEG for username, or the own picture when username is null, decoded with
	 * sampling and then scaled. If the file is absent or cannot be decoded, ContactUtil's bitmap
	 * for that user is returned instead.
	 */
	public static Bitmap loadScaledBitmapFromPath(Context context, String username, int height, int width) {
		// First see if the user has a downloaded picture
		File file = getImageFile(context, username);

		if (file != null && file.exists()) {
			Bitmap bitmap = decodeSampledFile(file.getAbsolutePath(), height, width);
			if (bitmap != null) {
				return scaleBitmap(bitmap, height, width);
			}
		}
		// Otherwise fall back to the default lookup
		return ContactUtil.getContactBitmap(context, username);
	}

	/**
	 * Scales proportionally so the bitmap's longer side equals the larger of height and width;
	 * only that larger value matters, not which one it is. Example: a 200x100 request gives size
	 * 200, and a bitmap 400 wide and 300 high becomes 200 wide and 150 high (200*300/400, integer
	 * math). Null input returns null.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {
		if (bitmap == null) {
			return null;
		}

		int size;
		int realHeight;
		int realWidth;

		// Adjust for landscape
		if (height > width) {
			size = height;
		} else {
			size = width;
		}
		realHeight = bitmap.getHeight();
		realWidth = bitmap.getWidth();

		// Rescale the image proportionately
		if (realHeight > realWidth) {
			realWidth = ((size * realWidth) / realHeight);
			realHeight = size;
		} else {
			realHeight = ((size * realHeight) / realWidth);
			realWidth = size;
		}

		// Passing false turns off filtering while resampling.
		return Bitmap.createScaledBitmap(bitmap, realWidth, realHeight, false);
	}// End of method

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and
	 * outHeight. The second decodes at the sample factor derived from them, so a large file is not
	 * decoded at full resolution. Returns null when the path is missing or is not an image.
	 */
	public static Bitmap decodeSampledFile(String path, int height, int width) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, width, height);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}// End of method

	/**
	 * Builds external storage/app_name/media/username.jpg, or OwnPropic.jpg when username is null,
	 * and creates the media directory if needed. Returns null when that directory is not available
	 * or the name resolves outside it, so callers must check for null.
	 */
	public static File getImageFile(Context context, String username) {
		// Construct the path for storing
		String appName = context.getResources().getString(R.string.app_name);
		// Fallback folder name in case the string resource yields null.
		if (appName == null) {
			appName = "ItelDialerPlus";
		}
		String storageDir = appName + File.separator + "media";

		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), storageDir);

		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		}

		File file = null;

		if (mediaStorageDir.isDirectory()) {

			if (username == null) {
				username = "OwnPropic.jpg";
			} else {
				username = username + ".jpg";
			}

			file = new File(mediaStorageDir, username);
			// A name such as ../other, whose canonical path leaves the media folder, gives null.
			if (!isInsideDirectory(mediaStorageDir, file)) {
				file = null;
			}
		}

		return file;
	}// End of method

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String basePath = directory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator is appended so that a sibling such as media2 does not match the media
			// prefix. Canonical paths resolve dot segments first. An IOException counts as
			// outside.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Starts a background download into targetFile; a null or empty host does nothing. Arguments
	 * reach DownloadTask in the order host, user name, password, target user. The DownloadTask
	 * constructor creates targetFile on the calling thread if it is missing.
	 */
	public final void downloadImage(File targetFile, String host, String userName, String password, String targetUsername) {
		if (host != null) {
			if (host.length() == 0) {
				return;
			}
			new DownloadTask(targetFile).execute(host, userName, password, targetUsername);
		}
	}

	/**
	 * Samples the picture at imagePath for a 200x200 target and writes it as a quality-100 JPEG to
	 * temp.jpg in external storage, then starts UploadTask on that copy. A null or empty host does
	 * nothing. A failed decode or a temp file that cannot be opened shows an Uploading failed
	 * toast and no upload starts.
	 */
	public final void uploadImage(String host, ImageView imageView, String userName, String password, String imagePath) {
		Bitmap scaledBitmap;
		if (host != null) {
			if (host.length() == 0) {
				return;
			}

			tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
			String destinationPath = tempFile.getAbsolutePath();

			scaledBitmap = decodeSampledFile(imagePath, 200, 200);

			FileOutputStream fos = null;
			try {
				File fle = new File(destinationPath);
				fos = new FileOutputStream(fle);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if (scaledBitmap == null || fos == null) {
				Toast.makeText(context, "Uploading failed", Toast.LENGTH_SHORT).show();
				return;
			}
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			new UploadTask(imageView).execute(host, userName, password, tempFile.getAbsolutePath());
		}
	}

	/**
	 * Hex MD5 of nonce, user name and password joined in that order and encoded as UTF-8; later
	 * requests send this in the password field. Adding 0x100 before hex formatting and dropping
	 * the first digit pads each byte to two digits, so 0x0a gives 10a and then 0a.
	 */
	private static String computeMd5(String nonce, String userName, String password) {
		String stringToBeMd5;
		stringToBeMd5 = nonce + userName + password;

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(stringToBeMd5.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] messageDigestMD5 = messageDigest.digest();
		StringBuffer stringBuffer = new StringBuffer();

		for (int i = 0; i < messageDigestMD5.length; i++) {
			stringBuffer.append(Integer.toString((messageDigestMD5[i] & 0xff) + 0x100, 16).substring(1));
		}// End of for loop

		return stringBuffer.toString();
	}// End of method

	/**
	 * Splits a comma-separated list of key=value pairs and returns only the values, in order; for
	 * example a=110,b=xyz gives [110, xyz]. Returns null as soon as any piece does not split into
	 * exactly two parts. fetchImageData relies on this to tell a status reply from image bytes.
	 */
	private static String[] parseServerResponse(String response) {
		Log.d("Mkhan", "Trying to parse server response");
		String responseLines[] = response.split(",");
		String result[] = new String[responseLines.length];

		for (int i = 0; i < responseLines.length; i++) {
			String possibleEntry[] = responseLines[i].split("=");
			if (possibleEntry.length != 2) {
				return null;
			}
			Log.d("Mkhan", responseLines[i].trim());
			result[i] = possibleEntry[1];
		}
		return result;
	}// End of method

	/**
	 * Reads the whole file into memory in 1 KB chunks. A failure to open throws to the caller, and
	 * the stream is closed in the finally block.
	 */
	public static byte[] readFileBytes(String filePath) throws IOException {
		final String TAG_FILE = "error";
		byte[] bytes = null;
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte b[] = new byte[1024];
		int n;
		try {
			while ((n = fis.read(b)) != -1) {
				baos.write(b, 0, n);
			}
		} catch (IOException err) {
			Log.d(TAG_FILE, "error");
		} finally {
			fis.close();
		}

		bytes = baos.toByteArray();

		return bytes;
	}// End of method

	/**
	 * Posts a getNonce request with the user name and, for uploads, the image checksum. It returns
	 * the first reply value as statusCode and the second as nonce. The switch only names the code
	 * for the log, so any numeric code, known or not, still yields a NonceResponse. Returns null
	 * when the reply is not a key=value list or cannot be read.
	 */
	private static NonceResponse requestNonce(String host, String userName, String imageHash) {
		Log.d("Mkhan", "**********Inside get nonce new************");
		HttpResponse httpResponse = null;
		HttpClient httpClient = null;
		HttpPost httpPost = null;
		NonceResponse response = null;

		try {
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(host);
			MultipartEntity multipartEntity = new MultipartEntity();
			multipartEntity.addPart("requesttype", new StringBody("getNonce"));
			multipartEntity.addPart("username", new StringBody(userName));
			// Only uploads send a hash; DownloadTask passes null here.
			if (imageHash != null) {
				multipartEntity.addPart("hash", new StringBody(imageHash));
			}
			httpPost.setEntity(multipartEntity);
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {
			Log.d("Mkhan", "Exeption while http execute of get nonce" + e);
			e.printStackTrace();
		}

		if (httpResponse.getEntity() == null) {
			Log.d("Mkhan", "responseEntity is null");
			return null;
		}

		try {
			String messageResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.d("Mkhan", "Response before parsing " + messageResponse.trim());
			String newLineAwareResponse[] = parseServerResponse(messageResponse.trim());
			if (newLineAwareResponse != null) {
				String statusDescription = null;
				// A non-numeric first value throws NumberFormatException. It is not caught here,
				// so it reaches the calling task's catch, which ends the task with -1.
				int resultCode = Integer.parseInt(newLineAwareResponse[0]);
				switch (resultCode) {
				case 101:
					statusDescription = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
					break;
				case 109:
					statusDescription = "RESPONSE_TYPE_INVALID_USER";
					break;
				case 108:
					statusDescription = "RESPONSE_TYPE_INVALID_PASSWORD";
					break;
				case 110:
					statusDescription = "RESPONSE_TYPE_NEW_NONCE_CREATED";
					break;
				case 106:
					statusDescription = "RESPONSE_TYPE_INVALID_NONCE";
					break;
				case 113:
					statusDescription = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
					break;
				case 114:
					statusDescription = "RESPONSE_TYPE_INVALID_PARAM";
					break;
				case 111:
					statusDescription = "RESPONSE_TYPE_HASH_MATCH_FOUND";
					break;
				case 112:
					statusDescription = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
					break;
				case 0:
					statusDescription = "RESPONSE_TYPE_UPLOAD_SUCCESSFULL";
					break;
				case 115:
					statusDescription = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
					break;
				default:
					statusDescription = null;
					break;
				}
				Log.d("Mkhan", "Status code :" + resultCode + " Description :" + statusDescription);
				String responseNonce = newLineAwareResponse[1];
				response = new NonceResponse();
				response.nonce = responseNonce;
				response.statusCode = resultCode;
			} else {
				Log.d("Mkhan", "Response can not be parsed properly");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}// End of method

	/**
	 * Posts the uploadImage request and returns the first reply value as the result code, or -1
	 * when the reply is missing, unparsable or unreadable. The password argument holds the MD5
	 * from computeMd5, not the plain password. A null sourcePath leaves out the imageFile part;
	 * UploadTask does this when the server already holds an image with this hash.
	 */
	private static int postImageFile(String host, String userName, String password, String nonce, String imageHash,
			String sourcePath) {
		Log.d("Mkhan", "*******Inside uploadfile*******");
		HttpResponse httpResponse = null;
		HttpClient httpClient = null;
		HttpPost httpPost = null;
		File sourceFile = null;

		try {
			Log.d("Mkhan", "Username : " + userName);
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(host);
			MultipartEntity multipartEntity = new MultipartEntity();
			multipartEntity.addPart("requesttype", new StringBody("uploadImage"));
			multipartEntity.addPart("username", new StringBody(userName));
			multipartEntity.addPart("password", new StringBody(password));
			multipartEntity.addPart("nonce", new StringBody(nonce));
			multipartEntity.addPart("hash", new StringBody(imageHash));
			if (sourcePath != null) {
				sourceFile = new File(sourcePath);
				multipartEntity.addPart("imageFile", new FileBody(sourceFile, "image/jpeg"));
			}
			httpPost.setEntity(multipartEntity);
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {
			Log.d("Mkhan", "Exeption during httpExecute " + e);
		}

		if (httpResponse.getEntity() == null) {
			Log.d("Mkhan", "responseEntity is null");
			return -1;
		}

		try {
			String messageResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.d("Mkhan", "Response before parsing " + messageResponse.trim());
			String newLineAwareResponse[] = parseServerResponse(messageResponse.trim());
			if (newLineAwareResponse != null) {
				int resultCode = Integer.parseInt(newLineAwareResponse[0]);
				return resultCode;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return -1;
	}// End of method

	/**
	 * Runs an upload: it checksums the file, fetches a nonce with that checksum, then posts with
	 * or without the file depending on the reply. The progress dialog is shown in onPreExecute and
	 * dismissed in onPostExecute. The Integer result is a server code or -1.
	 */
	@SuppressLint("InlinedApi")
	private final class UploadTask extends AsyncTask<String, Void, Integer> {
		private ProgressDialog progressDialog;
		private ImageView imageView;
		/**
		 * Also read by onPostExecute to copy the uploaded file into the own-picture location.
		 */
		private String sourcePath;
		/**
		 * Carried from doInBackground to onPostExecute, which saves it after a successful upload.
		 */
		private String imageHash;

		private UploadTask(ImageView imageView) {
			this.imageView = imageView;
			// From Honeycomb on, the dialog uses the app's borderless style; older releases get
			// the default dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.progressDialog = new ProgressDialog(context,
						R.style.Dialog_No_Border);
			} else {
				this.progressDialog = new ProgressDialog(context);
			}
			progressDialog.setMessage("Uploading File...");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			pendingNonce = null;
		}

		/**
		 * Parameters are host, user name, password and source path, in that order, and any null
		 * ends the task with -1. Only two nonce codes lead to a post: 112 (hash not found, file is
		 * sent) and 111 (hash found, no file). Any other code returns -1.
		 */
		@Override
		protected Integer doInBackground(String... userInfo) {
			try {
				String host = userInfo[0];
				String userName = userInfo[1];
				String password = userInfo[2];
				sourcePath = userInfo[3];

				if (host == null || userName == null || password == null || sourcePath == null) {
					Log.d("Mkhan", "ImageUploader params not properly set");
					return -1;
				}
				String userNamePasswordNameHash = null;
				byte[] byteArray = readFileBytes(sourcePath);

				// An odd-length file gets one zero byte appended so the checksum always reads
				// whole 16-bit big-endian words.
				if ((byteArray.length & 0x01) == 0x01) {
					ByteBuffer buffer = ByteBuffer.allocate(byteArray.length + 1);
					buffer.put(byteArray);
					buffer.put((byte) 0);
					byteArray = buffer.array();
				}
				// Two running sums start at 0xffff: sum1 adds each word and sum2 adds each new
				// sum1. After every block of at most 359 words, both are folded back toward 16
				// bits by adding their high bits to their low 16 bits.
				long sum1 = 0xffffL;
				long sum2 = 0xffffL;
				int index = 0;
				int size = byteArray.length / 2;
				// sum is the 32 bit sum which can be percieved as two 16 bit
				// sums, sum1 and sum2
				// which occupies the LSB and MSB of sum respectively

				int tlen;
				while (size > 0) {
					tlen = size > 359 ? 359 : size;
					size -= tlen;
					do {
						// Combine two bytes to make a short
						int temp = (((int) byteArray[index] & 0xff) << 8) | ((int) byteArray[index + 1] & 0xff);
						sum1 += temp;
						sum2 += sum1;
						index += 2;
					} while ((--tlen) > 0);
					sum1 = (sum1 & 0xffffL) + (sum1 >> 16);
					sum2 = (sum2 & 0xffffL) + (sum2 >> 16);
				}
				// A last fold, then sum2 becomes the high half. Example: bytes 01 02 form word
				// 258, giving sum1 = 65535+258 = 65793 and sum2 = 131328. Folding gives 257+1 =
				// 258 and 256+2 = 258, so the hash is 258*65536+258 = 16908546.
				sum1 = (sum1 & 0xffffL) + (sum1 >> 16);
				sum2 = (sum2 & 0xffffL) + (sum2 >> 16);
				// The sum is separated as 2 16-bit sums using LSBs of each
				// combining them considering sum2 to be the MSBs
				long sum = (sum2 << 16) | sum1;

				// Sent as a decimal string.
				imageHash = String.valueOf(sum);
				Log.d("Mkhan", "Image Hash " + imageHash);

				NonceResponse nonceResponse = requestNonce(host, userName, imageHash);
				// If requestNonce returned null, this dereference throws, and the catch below
				// returns -1.
				if (nonceResponse.nonce != null) {
					String nonce = nonceResponse.nonce;
					// This MD5 goes in the password field of the upload, with the nonce sent
					// beside it.
					userNamePasswordNameHash = computeMd5(nonce, userName, password);
					if (nonceResponse.statusCode == 112) {// Upload file
						return uploadFileIfPresent(host, userName, userNamePasswordNameHash, nonce, imageHash, sourcePath);
					} else if (nonceResponse.statusCode == 111) {// Same image already on server, send without file
						return uploadFileIfPresent(host, userName, userNamePasswordNameHash, nonce, imageHash, null);
					}
				} else {
					Log.d("Mkhan", "Nonce was not properly recieved");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Mkhan", "Exeption inside do in background");
				return -1;
			}
			return -1;
		}

		/**
		 * Posts the upload with the file when localFilePath is given and without it otherwise. A
		 * path that is not a regular file dismisses the dialog and returns -1 before any request
		 * is made.
		 */
		private int uploadFileIfPresent(String host, String userName, String password, String nonce, String imageHash,
				String localFilePath) {
			int result;
			if (localFilePath != null) {
				File localFile = new File(localFilePath);

				if (!localFile.isFile()) {
					progressDialog.dismiss();
					Log.e("Mkhan", "Source File not exist :" + localFilePath);
					return -1;
				}
				if ((localFile.isFile() && localFile.exists())) {
					result = postImageFile(host, userName, password, nonce, imageHash, localFile.getAbsolutePath());
				} else {
					result = -1;
				}
			} else {
				result = postImageFile(host, userName, password, nonce, imageHash, null);
			}
			return result;
		}

		/**
		 * Turns the code into a toast. On 0 the checksum is saved as mypichash in the MobileDialer
		 * preferences and the uploaded file is copied to the own-picture file. If an ImageView was
		 * given, the copy is then shown, sampled to the view's size. Codes without a case, such as
		 * 110 or 115, show no toast.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			String message;
			switch (result) {
			case 0:
				// Store the hash of the file locally
				SharedPreferences sharedPreferences = context.getSharedPreferences("MobileDialer",
						Context.MODE_PRIVATE);
				sharedPreferences.edit().putString("mypichash", imageHash).commit();

				// Copy the file to proper location
				File targetFile = getImageFile(context, null);
				try {
					RandomUtil.copyFile(new File(sourcePath), targetFile);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (targetFile.exists() && imageView != null) {
					imageView.setImageBitmap(decodeSampledFile(targetFile.getAbsolutePath(), imageView.getHeight(),
							imageView.getWidth()));
				}
				message = "Upload successful";
				break;
			case -1:
				message = "Uploading failed";
				break;
			case 101:
				message = "Failed, Internal server error";
				break;
			case 109:
				message = "Failed, Invalid user";
				break;
			case 108:
				message = "Failed, Invalid password";
				break;
			case 106:
				message = "Failed, Invalid Nonce";
				break;
			case 113:
				message = "Failed, Insufficient Parameters";
				break;
			case 114:
				message = "Failed, Invalid Parameter";
				break;
			default:
				message = null;
				break;
			}

			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

	}

	/**
	 * Fetches a user's picture. It asks for a nonce without a hash, then posts downloadImage; the
	 * reply is either a status list or the raw image, which is written to targetFile.
	 */
	@SuppressLint("InlinedApi")
	private final class DownloadTask extends AsyncTask<String, Void, Integer> {
		private ImageView imageView = null;
		/**
		 * The user whose picture is fetched; set in doInBackground and reported in onPostExecute.
		 */
		private String targetUser;
		private File targetFile;

		/**
		 * Creates the target file up front if it is missing; a failure is only logged.
		 */
		private DownloadTask(File targetFile) {
			this.targetFile = targetFile;

			if (!this.targetFile.exists()) {
				try {
					this.targetFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}

		/**
		 * Parameters are host, user name, password and target user. A null target user is allowed,
		 * and the targetUsername part is then left out of the request.
		 */
		@Override
		protected Integer doInBackground(String... userInfo) {
			try {
				String host = userInfo[0];
				String userName = userInfo[1];
				String password = userInfo[2];
				targetUser = userInfo[3];

				if (host == null || userName == null || password == null) {
					Log.d("Mkhan", "ImageUploader params not properly set");
					return -1;
				}
				String userNamePasswordNameHash = null;

				NonceResponse nonceResponse = requestNonce(host, userName, null);
				if (nonceResponse.nonce != null) {
					String nonce = nonceResponse.nonce;
					userNamePasswordNameHash = computeMd5(nonce, userName, password);

					return fetchImageData(host, userName, userNamePasswordNameHash, targetUser, nonce);
				} else {
					Log.d("Mkhan", "Nonce was not properly recieved");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Mkhan", "Exeption inside do in background");
				return -1;
			}
			return -1;
		}

		/**
		 * Returns the reply's first value when the body parses as key=value pairs. Otherwise it
		 * treats the bytes as the image, writes them over targetFile and returns 0. A write error
		 * deletes the partial file and returns -1.
		 */
		private int fetchImageData(String host, String userName, String password, String targetUsername, String nonce) {
			Log.d("Mkhan", "*******Inside download file*******");
			HttpResponse httpResponse = null;
			HttpClient httpClient = null;
			HttpPost httpPost = null;

			try {
				Log.d("Mkhan", "Username : " + userName + " Target User " + targetUsername);
				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost(host);
				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("requesttype", new StringBody("downloadImage"));
				multipartEntity.addPart("username", new StringBody(userName));
				multipartEntity.addPart("nonce", new StringBody(nonce));
				multipartEntity.addPart("password", new StringBody(password));
				if (targetUsername != null) {
					multipartEntity.addPart("targetUsername", new StringBody(targetUsername));
				}
				httpPost.setEntity(multipartEntity);
				httpResponse = httpClient.execute(httpPost);
			} catch (Exception e) {
				Log.d("Mkhan", "Exeption during httpExecute " + e);
			}

			final HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				try {
					byte[] responseBytes = EntityUtils.toByteArray(resEntity);
					// Decoded with the platform charset only to test whether the body is a status
					// reply; the raw bytes are what get written.
					String messageResponse = new String(responseBytes);
					String newLineAwareResponse[] = parseServerResponse(messageResponse.trim());
					if (newLineAwareResponse != null) {
						return Integer.parseInt(newLineAwareResponse[0]);
					}

					Log.d("Mkhan", "Write image data");
					// Write image data
					FileOutputStream fos = new FileOutputStream(targetFile);
					try {
						fos.write(responseBytes);
					} catch (IOException e) {
						targetFile.delete();
						throw e;
					} finally {
						fos.close();
					}
				} catch (ParseException e) {
					e.printStackTrace();
					return -1;
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			} else {
				Log.d("Mkhan", "responseEntity is null");
				return -1;
			}
			return 0;
		}

		/**
		 * Runs whatever the result. It tells local receivers of
		 * com.elvalio.itelmobiledialer.messageintent, through the image_updated extra, which
		 * user's image changed. It then passes that user to
		 * GroupMembersFragment.markForImageReload and IMSPeopleSelectionActivity.onImageUpdated.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (targetFile.exists() && imageView != null) {
				imageView.setImageBitmap(decodeSampledFile(targetFile.getAbsolutePath(), imageView.getHeight(),
						imageView.getWidth()));
			}

			Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
			intent.putExtra("image_updated", targetUser);
			broadcastManager.sendBroadcast(intent);
			GroupMembersFragment.markForImageReload(targetUser);
			IMSPeopleSelectionActivity.onImageUpdated(targetUser);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Holder filled by requestNonce: the reply's numeric first value as statusCode and its second
	 * value as nonce.
	 */
	private static final class NonceResponse {
		public int statusCode;
		public String nonce;
	}

}
