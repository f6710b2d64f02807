/*
 * A grid adapter that shows picture-info items as thumbnails and downloads their originals in the
 * background. getView takes the item's thumbnail, or failing that its original. It Base64-decodes
 * and decrypts the data, then shows it as an image, a local file or a PDF placeholder, and records
 * each bound holder by position. The two start methods set targetPosition, isDownload and
 * selectdView, which describe a single running download; a second start overwrites them. Each
 * start launches an AsyncTask that streams the URL, reports progress to the holder at
 * targetPosition, and encrypts and Base64-encodes the result. The task then hands that result to
 * the caller's callback.
 */
package net.elrivex.mysos.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.PictureInfoDetailActivity;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

/**
 * お知らせイメージのアダプター
 *
 */
public class PictureInfoImageGridAdapter extends BaseAdapter {
	public static final String TAG = "PictureInfoImageGridAdapter";
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Set by startDownloadPictureTask and called from DownloadPictureTask.onPostExecute.
	 */
	private DownloadPictureTaskCallback pictureCallback;
	/**
	 * Set by startPdfDownloadPictureTask and called from FileDownloadTask.onPostExecute.
	 */
	private FileDownloadTaskCallback fileCallback;
	private List<PictureInfoImageItem> sharedInfoImageList;
	/**
	 * Grid position of the row whose holder receives progress updates and the final button state.
	 */
	private int targetPosition;
	/**
	 * Filled as label then converted total size, e.g. the app_download string followed by the size
	 * in parentheses.
	 */
	private String DOWNLOAD_PROGRESS_TEXT = "%s (%sMB)";
	private String DOWNLOADING_TEXT = "%s / %sMB";
	/**
	 * Maps a position to the holder last bound there. Entries are only added, so after recycling
	 * an older position can point to a holder that now shows another row.
	 */
	private Map<Integer, ViewHolder> positionView;
	/**
	 * True from a start call until onPostExecute; while true, getView leaves the progress bar,
	 * text and buttons alone.
	 */
	private boolean isDownload;
	/**
	 * Holder for targetPosition, looked up lazily on the first progress update and nulled by each
	 * start call.
	 */
	private ViewHolder selectdView;
	//画面タッチロック起動状態フラグ
	private boolean isLockScreenExecFlg;


	/**
	 * 画像ダウンロード（表示用）コールバックインターフェース(画像ダウンロード完了後)
	 *
	 */
	public interface DownloadPictureTaskCallback {
		/**
		 * Receives Base64 of the encrypted re-encoded image, or an empty string on failure or
		 * cancellation.
		 */
		void downloadPictureTaskSuccessful(String pictureBase64);
	}

	/**
	 * ファイルダウンロード（表示用）コールバックインターフェース(ファイルダウンロード完了後)
	 *
	 */
	public interface FileDownloadTaskCallback {
		/**
		 * Receives Base64 of the encrypted raw downloaded bytes; an empty result goes to
		 * fileDownloadTaskError instead.
		 */
		void fileDownloadTaskSuccessful(String pictureBase64);
		void fileDownloadTaskError();
	}

	public PictureInfoImageGridAdapter(Context context, List<PictureInfoImageItem>sharedInfoImageList) {
		positionView = new HashMap<>();
		selectdView = null;
		isDownload = false;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.sharedInfoImageList = sharedInfoImageList;
		//画面タッチロック起動状態フラグ
		Activity activity = (Activity)context;
		if(null != activity){
			if(activity instanceof PictureInfoDetailActivity){
				PictureInfoDetailActivity pictureInfoDetailActivity = (PictureInfoDetailActivity)activity;
				// Copied once from the static field at construction, so later changes on the
				// activity are not seen; for any other activity it stays false.
				isLockScreenExecFlg = PictureInfoDetailActivity.isLockScreenExecFlg;
			}
		}

	}



	@Override
	public int getCount() {
		return sharedInfoImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder = null;
		final PictureInfoImageItem item = sharedInfoImageList.get(position);

		if (convertView == null) {
			v = inflater.inflate(R.layout.picture_info_grid_item_view, parent, false);
			holder = new ViewHolder();
			/**画像表示**/
			holder.imageView = v.findViewById(R.id.imageFile);
			holder.imageFileLayout = v.findViewById(R.id.imageFileLayout);
			/**ダウンロードボタン表示**/
			holder.downloadBefore = v.findViewById(R.id.downloadBefore);
			holder.downloadAfter = v.findViewById(R.id.downloadAfter);
			holder.downloadProgressTextView = v.findViewById(R.id.downloadProgressTextView);
			holder.progressBar = v.findViewById(R.id.progressBarHorizontal);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder)v.getTag();
		}

		/**画像表示**/
		holder.imageFileLayout = v.findViewById(R.id.imageFileLayout);
		holder.imageFileLayout.setVisibility(View.VISIBLE);

		/**画像なし時**/
		holder.emptyImageFileLayout = v.findViewById(R.id.emptyImageFileLayout);
		holder.emptyImageFileLayout.setVisibility(View.GONE);

		String thumb = item.getPictureThumbnail();
		boolean orgFlg = false;
		// The thumbnail is preferred. orgFlg marks that the decrypted bytes are the text of a file
		// URI rather than image data.
		if(TextUtils.isEmpty(thumb)) {
			thumb = item.getPictureOriginal();
			orgFlg = true;
		}
		// With neither thumbnail nor original, only the empty layout shows and the download
		// buttons keep their previous state.
		if (TextUtils.isEmpty(thumb)) {
			holder.emptyImageFileLayout.setVisibility(View.VISIBLE);
			holder.imageFileLayout.setVisibility(View.GONE);
		} else {
			/**画像表示**/
			holder.imageView.setImageDrawable(null);
			// Clears the recycled view's old picture so it does not stay if no new bitmap is
			// produced.
			holder.imageView.setImageBitmap(null);

			Bitmap bitmap = null;
			// The data is Base64-decoded and then decrypted with the same key string the download
			// tasks encrypt with.
			byte[] orgByte = Util.decodeBse64(thumb);
			if(orgByte != null){
				byte[] data = Util.decryptToByte("ENCRYPTION_KEY_PLACEHOLDER", orgByte);

				if(data != null) {
					if(orgFlg) {
						// Only the URI's path is used, and the file is read only when it exists
						// there.
						Uri uri = Uri.parse(new String(data));

						File file = new File(uri.getPath());

						if (file.exists() == true) {
							try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
								bitmap = BitmapFactory.decodeStream(bis);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						bitmap = BitmapUtil.getImage(data);
					}
				}
			}else{
				// When Base64 decoding yields null, items of type "1" get the empty_gry_pdf
				// drawable; other types end with no bitmap and take the empty branch.
				if("1".equals(item.getType())){
					bitmap = BitmapUtil.drawableToBitmap(
							this.context.getResources().getDrawable(R.drawable.empty_gry_pdf));
				}
			}

			if(bitmap != null) {
				holder.imageView.setImageBitmap(bitmap);

				/**ダウンロードボタン表示**/

				// While a download runs, the progress, text and buttons are left as they are. This matters
				// because FileDownloadTask calls notifyDataSetChanged on every progress step, and
				// resetting them would wipe the live progress.
				if (!isDownload) {
					holder.progressBar.setProgress(0);
					holder.downloadProgressTextView.setText(String.format(DOWNLOAD_PROGRESS_TEXT, context.getString(R.string.app_download), FileUtil.convFileSize(item.getSize())));
					holder.progressBar = (ProgressBar)v.findViewById(R.id.progressBarHorizontal);
					// With no original stored yet, the download button is offered, except while
					// the touch lock is active, when the downloaded state is shown instead.
					if(TextUtils.isEmpty(item.getPictureOriginal())){
						//画面タッチロック起動状態か否かでダウンロードボタン表示/非表示を分ける
						if(isLockScreenExecFlg){
							holder.downloadBefore.setVisibility(View.GONE);
							holder.downloadAfter.setVisibility(View.VISIBLE);
						}else {
							holder.downloadBefore.setVisibility(View.VISIBLE);
							holder.downloadAfter.setVisibility(View.GONE);
						}
					}else{
						holder.downloadBefore.setVisibility(View.GONE);
						holder.downloadAfter.setVisibility(View.VISIBLE);
					}
				}
			} else {
				/**画像なし時**/
				holder.emptyImageFileLayout.setVisibility(View.VISIBLE);
				holder.imageFileLayout.setVisibility(View.GONE);
				// A row with no usable image always shows the downloaded-state buttons.
				holder.downloadBefore.setVisibility(View.GONE);
				holder.downloadAfter.setVisibility(View.VISIBLE);
			}

			// Only rows that had a thumbnail or original are recorded, so updateView and progress
			// updates do nothing for the others.
			positionView.put(position, holder);
		}

		return v;
	}

	/**
	 * Applies the final button state to the holder at targetPosition; does nothing if that
	 * position was never recorded.
	 */
	public void updateView(boolean downloaded){
		ViewHolder viewHolder = getPositionView(targetPosition);

		if (viewHolder != null) {
			if(downloaded){
				viewHolder.downloadBefore.setVisibility(View.GONE);
				viewHolder.downloadAfter.setVisibility(View.VISIBLE);
			}else {
				viewHolder.downloadBefore.setVisibility(View.VISIBLE);
				viewHolder.downloadAfter.setVisibility(View.GONE);
			}
		}
	}

	public ViewHolder getPositionView(int targetPosition){
		ViewHolder selectdView = positionView.get(targetPosition);
		return selectdView;
	}

	public List<PictureInfoImageItem> getItems() {
		return sharedInfoImageList;
	}


	/**
	 * Does not call notifyDataSetChanged, so the grid shows the new list only when the caller
	 * refreshes it.
	 */
	public void setItems(List<PictureInfoImageItem> sharedInfoImageList) {
		this.sharedInfoImageList = sharedInfoImageList;
	}



	/**
	 * Downloads the original into memory, decodes it as a bitmap, re-encodes it with
	 * BitmapUtil.getBytes, then encrypts and Base64-encodes it.
	 */
	private class DownloadPictureTask extends AsyncTask<PictureInfoImageItem, Integer, String> {

		@Override
		protected void onPreExecute(){

		}

		@Override
		protected String doInBackground(PictureInfoImageItem... params) {
			String bytesToBase64 = "";
			byte[] imgByte = null;
			InputStream is = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 1 decodes at full resolution.
				options.inSampleSize = 1;

				PictureInfoImageItem item = params[0];

				URL url = new URL(item.getPictureOriginal());
				URLConnection conn = url.openConnection();
				is = conn.getInputStream();

				// When the length is unknown it is -1, so the check below fails and no progress is
				// reported.
				int lengthOfFile = conn.getContentLength();
				long total = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = 0;
				byte[] buf = new byte[1024*2];
				while ((len = is.read(buf)) != -1) {
					total += len;
					if (lengthOfFile >= total) {
						// For a 4096-byte file, after the first 2048-byte chunk this reports 50;
						// once total passes the declared length, updates stop.
						publishProgress((int)(total * 100 / lengthOfFile));
						updateDownloadFileSize(item, (int) total);
					}
					baos.write(buf, 0, len);

					// Checked after each chunk; a cancelled task returns an empty string, which
					// reads as failure.
					if (isCancelled() == true) {
						bytesToBase64 = "";
						return bytesToBase64;
					}
				}

				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				Bitmap bitmap = BitmapFactory.decodeStream(bais, null, options);
				imgByte = BitmapUtil.getBytes(bitmap);
				byte[] data = Util.encryptFromByte("ENCRYPTION_KEY_PLACEHOLDER", imgByte);

				if (data != null) {
					bytesToBase64 = Util.encodeBase64(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a bad URL or a failed decode, yields the empty failure
				// result.
				bytesToBase64 = "";
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return bytesToBase64;
		}


		/**
		 * This runs on the main thread. selectdView is looked up once and then reused; it is
		 * reset when a download is started.
		 */
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread. Progress is drawn only on API 24 and above, because the
			// animated setProgress overload is used.
			if(selectdView == null){
				selectdView = getPositionView(targetPosition);
			}

			ViewHolder viewHolder = selectdView;
			if (viewHolder != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					viewHolder.progressBar.setProgress(values[0], true);
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty string means the download failed, and it is passed on unchanged. The row is
			// then marked as downloaded only when data was received.
			pictureCallback.downloadPictureTaskSuccessful(result);
			// isDownload is cleared before updateView so later binds reset the progress widgets
			// again.
			isDownload = false;
			updateView(!TextUtils.isEmpty(result));
		}
	}

	/**
	 * Like DownloadPictureTask, but keeps the raw bytes unchanged and disconnects the
	 * HttpURLConnection when done.
	 */
	private class FileDownloadTask extends AsyncTask<PictureInfoImageItem, Integer, String> {
		@Override
		protected void onPreExecute(){}

		@Override
		protected String doInBackground(PictureInfoImageItem... params) {
			String bytesToBase64 = "";
			byte[] imgByte = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				PictureInfoImageItem item = params[0];
				URL url = new URL(item.getPictureOriginal());
				conn = (HttpURLConnection) url.openConnection();
				is = conn.getInputStream();

				int lengthOfFile = conn.getContentLength();
				long total = 0;
				int len = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream outStream = new BufferedOutputStream(baos);

				// 1バイトずつ読み込み、読み込んだバイト数で進捗を通知
				while ((len = is.read()) != -1) {
					// Progress and a main-thread post happen for every byte: with a 200-byte
					// length, byte 50 reports 25.
					total++;

					if (lengthOfFile >= total) {
						publishProgress((int)(total * 100 / lengthOfFile));
						updateDownloadFileSize(item, (int)total);
					}

					// write(int) stores the low eight bits, which is the byte just read.
					outStream.write(len);

					if(isCancelled() == true) {
						bytesToBase64 = "";
						return bytesToBase64;
					}
				}
				outStream.flush();
				// Closing flushes the buffer into baos; the later toByteArray still works because
				// closing a ByteArrayOutputStream has no effect on its data.
				outStream.close();

				imgByte = baos.toByteArray();

				if(imgByte != null) {
					byte[] data = Util.encryptFromByte("ENCRYPTION_KEY_PLACEHOLDER", imgByte);

					if (data != null) {
						bytesToBase64 = Util.encodeBase64(data);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				bytesToBase64 = "";
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}

			return bytesToBase64;
		}

		protected void onProgressUpdate(Integer... values) {
			if(selectdView == null){
				selectdView = getPositionView(targetPosition);
			}

			ViewHolder viewHolder = selectdView;
			if (viewHolder != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					viewHolder.progressBar.setProgress(values[0], true);
				}
				// Unlike the picture task, this one rebinds the whole grid on every progress step.
				notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			isDownload = false;
			// The row is marked downloaded whatever the result; only the callback tells success
			// from error by an empty string.
			updateView(true);
			if(TextUtils.isEmpty(result)) {
				fileCallback.fileDownloadTaskError();
			} else {
				fileCallback.fileDownloadTaskSuccessful(result);
			}
		}
	}

	/**
	 * AsyncTask.execute must be called on the main thread. Nulling selectdView makes the first
	 * progress update look up the holder for the new position.
	 */
	public void startDownloadPictureTask(DownloadPictureTaskCallback pictureCallback, int targetPosition, PictureInfoImageItem pictureInfoImageItem){
		this.pictureCallback = pictureCallback;
		this.targetPosition = targetPosition;
		isDownload = true;
		selectdView = null;
		new DownloadPictureTask().execute(pictureInfoImageItem);
	}

	public void startPdfDownloadPictureTask(FileDownloadTaskCallback fileCallback, int targetPosition, PictureInfoImageItem pictureInfoImageItem){
		this.fileCallback = fileCallback;
		this.targetPosition = targetPosition;
		isDownload = true;
		selectdView = null;
		new FileDownloadTask().execute(pictureInfoImageItem);
	}

	/**
	 * One holder per inflated row, kept as the view's tag and reused with it.
	 */
	class ViewHolder {
		/**画像表示**/
		ImageView imageView;
		RelativeLayout imageFileLayout;
		/**画像なし時**/
		RelativeLayout emptyImageFileLayout;
		/**ダウンロードボタン表示**/
		RelativeLayout downloadBefore;
		RelativeLayout downloadAfter;
		AppCompatTextView downloadProgressTextView;
		ProgressBar progressBar;
	}

	/**
	 * This is called from doInBackground, so the text is set on the main looper.
	 */
	private void updateDownloadFileSize(final PictureInfoImageItem item, final int downloadedSize) {
		// Called from doInBackground, so each call posts to the main looper, where selectdView is
		// read and written.
		Handler mHandler = new Handler(Looper.getMainLooper());
		try {
			mHandler.post(() -> {
				if(selectdView == null){
					selectdView = getPositionView(targetPosition);
				}

				ViewHolder viewHolder = selectdView;

				if (viewHolder != null) {
					// Fills the downloaded size and the total, each converted by
					// FileUtil.convFileSize, into the "%s / %sMB" pattern.
					viewHolder.downloadProgressTextView.setText(String.format(
							DOWNLOADING_TEXT, FileUtil.convFileSize(String.valueOf(downloadedSize)), FileUtil.convFileSize(item.getSize())));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
