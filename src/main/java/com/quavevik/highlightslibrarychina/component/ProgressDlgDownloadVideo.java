/*
 * Downloads one .mp4 URL into a folder under the app cache while a CCAlertDownload dialog shows
 * progress and speed, then records the finished video in per-user SharedPreferences. onPreExecute
 * shows the dialog, whose button sets the volatile cancel flag; doInBackground checks that flag
 * after each 4 KB read, and on cancel deletes the folder and returns a message. doInBackground
 * returns null only when no exception occurred and no cancel happened; any non-null result makes
 * onPostExecute show a failure toast instead. On success, onPostExecute stamps the date, rewrites
 * the comma-separated code list and the video's metadata entry, refreshes the download list if it
 * is on screen and starts a DownloadLogAsyncTask.
 */
package com.quavevik.highlightslibrarychina.component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.VideoDownloadData;
import com.quavevik.highlightslibrarychina.fragments.Down_videoFragment;
import com.quavevik.highlightslibrarychina.fragments.DownloadFragment;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.StringUtils;
import com.quavevik.highlightslibrarychina.util.log;
import com.quavevik.highlightslibrarychina.widget.CCAlertDownload;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProgressDlgDownloadVideo extends AsyncTask<String, String, String> {
	private Context mContext;
	private CCAlertDownload mCCAlertDownload;
	private String filePath;
	/**
	 * Written on the UI thread by the dialog button and read on the background thread inside the
	 * read loop, so volatile makes the change visible there.
	 */
	private volatile Boolean cancel = false;
	private VideoDownloadData content;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	public static byte[] ivBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private View view;
	/**
	 * Set in doInBackground to the URL's last path segment without ".mp4", and used as the name of
	 * the download folder.
	 */
	String title = "";
	String title_str = "";

	public ProgressDlgDownloadVideo(Context context, VideoDownloadData content,String title_str) {
		this.view=view;
		this.mContext = context;
		this.content = content;
		this.title_str = title_str;
	}

	@Override
	protected void onPreExecute() {
		mCCAlertDownload = new CCAlertDownload(mContext, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel = true;

			}
		});
		// Back press cannot dismiss the dialog, so the button is the only way to stop a running
		// download.
		mCCAlertDownload.setCancelable(false);
		mCCAlertDownload.show();

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... Url) {

		int successCount = 0;
		int length =0;
		boolean isSuccess = false;
		String result = null;
		int dot_index = Url[0].lastIndexOf(".mp4");
		title = Url[0].substring(0, dot_index);
		int slash_index = title.lastIndexOf("/");
		title = title.substring(slash_index + 1, title.length());

		String videoRoot = MainActivity.activity.getCacheDir().getAbsolutePath() + "/Highlights/video/";
		File videoFolder = new File(videoRoot);
		if (!videoFolder.exists()) {
			// mkdir creates only the last level; the later subDir.mkdirs() also creates any
			// missing parents.
			videoFolder.mkdir();
		}
		// Per-video folder such as ".../Highlights/video/clip01"; cancel deletes this whole
		// folder.
		filePath = MainActivity.activity.getCacheDir().getAbsolutePath() + "/Highlights/video/" + title;

		for (String str : Url) {
			log.i(AShared.getInstance().ApplicationKey, "URL PATH : " + str);
		}

		long total = 0;

		File subDir = new File(filePath);
		subDir.mkdirs();

		// Runs once for Url[0], which is why the progress counter is always "1/1".
		for (int i = 0; i < 1; i++) {
			isSuccess = false;
			int index = Url[0].lastIndexOf("/");
			OutputStream out = null;
			InputStream in = null;
			HttpURLConnection conn = null;
			try {
				// Only spaces are percent-encoded; other characters pass through unchanged.
				URL url = new URL(Url[i].toString().replace(" ", "%20"));
				conn = (HttpURLConnection) url.openConnection();
				// as the book downloads: 30 s to connect and 5 s between reads
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(5000);
				conn.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error
				// report
				// instead of the file
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					log.i(AShared.getInstance().ApplicationKey, String.format("%d ", i) + "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage() + "URL : " + url.toString());
					throw new IOException("Server returned HTTP " + conn.getResponseCode());
				} else {
					// isSuccess becomes true only after an HTTP 200 and selects the success or
					// fail log line in finally.
					isSuccess = true;
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				length = conn.getContentLength();

				index = Url[0].lastIndexOf("/");

				// file_name keeps its leading slash, e.g. "/clip01.mp4", so the file lands at
				// subDir/clip01.mp4; the progress message strips the slash with substring(1).
				String file_name = Url[i].substring(index, Url[i].length());
				File path = new File(subDir, file_name);


				// download the file
				in = conn.getInputStream();
				out = new FileOutputStream(path.toString());

				// download the file
				byte data[] = new byte[4096];
				int bytesCount = 0;
				String str_Speed = "0BYTE/S";
				long pastDownload = 0;
				// Speed is measured over windows of just over 500 ms and doubled to give bytes per
				// second, e.g. 300,000 bytes in a window shows as the size of 600,000 per second.
				int pastTime = (int) System.currentTimeMillis();
				int nowTime = (int) System.currentTimeMillis();

				while ((bytesCount = in.read(data)) != -1) {

					// allow canceling from the dialog
					if (cancel) {
						Log.i("Highligths", "Cancel");
						AShared.getInstance().DeleteDirectory(filePath);
						in.close();
						out.close();
						return "Download is cancelled.";
					}
					total += bytesCount;
					nowTime = (int) System.currentTimeMillis();
					if (pastTime + 500 < nowTime) {
						str_Speed = String.format("%s/S", StringUtils.generateFileSize((total - pastDownload) * 2));
						pastDownload = total;
						pastTime = nowTime;
					}
					// publishing the progress....
					if (length > 0) { // only if total length is known
						// Progress is in tenths of a percent: 2,500,000 of 10,000,000 bytes gives
						// 250. total is a long, so total * 1000 does not overflow. Fields are tag,
						// permille, file name, "1/1" and speed.
						String[] progressString = new String[] { "progress", String.format("%d", (int) ((total * 1000) / length)), file_name.substring(1), String.format("%d/%d", (i + 1), 1), str_Speed };
						publishProgress(progressString);
					}

					out.write(data, 0, bytesCount);
				}
				out.flush();

			} catch (Exception e) {
				e.printStackTrace();
				// successCount is still 0 here because it is only incremented in finally, so any
				// failure returns "0".
				result = String.format("%d", successCount);
			} finally {
				try {
					if (out != null)
						out.close();
					if (in != null)
						in.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				if (conn != null) {
					conn.disconnect();
					// Counts opened connections, not successful downloads.
					successCount++;
				}
				if (isSuccess) {
					log.i("Highligths", "Download Success : " + Url[i]);
				} else {
					Log.i("Highligths", "Download Fail : " + Url[i]);

				}
			}
		}

		// Null means success; the cancel path has already returned its own message.
		return result;

	}

	@Override
	protected void onProgressUpdate(String... progress) {
		if (progress[0].equals("progress")) {
			// progress[2], the file name, is not shown; the dialog takes its title from
			// HighlightsUtils.downVideoTitle instead.
			mCCAlertDownload.setProgress(Integer.parseInt(progress[1]));
			mCCAlertDownload.setFilename(HighlightsUtils.downVideoTitle);
			mCCAlertDownload.setFileCount(progress[3]);
			mCCAlertDownload.setDownloadSpeed(progress[4]);
		} else if (progress[0].equals("max")) {
			mCCAlertDownload.setMax(Integer.parseInt(progress[1]));
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// Any exception from dismiss is logged and ignored so the result handling below still
			// runs.
			mCCAlertDownload.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {

			Toast.makeText(mContext, MainActivity.context.getResources().getString(R.string.bookdown_fail), Toast.LENGTH_SHORT).show();

		} else if (result == null) {

			//book 다운 받은 시간
			long mNow;
			Date mReDate;
			SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
			mNow = System.currentTimeMillis();
			mReDate = new Date(mNow);
			String regDate = mFormat.format(mReDate);

			content.setRegDate(regDate);// 다운 받은 시간 edit
			String indexKey = content.getIndexKey();

			// Checks a folder named by the content's index key, not by the URL-derived title;
			// nothing is recorded unless that folder exists.
			String path = MainActivity.activity.getCacheDir().getAbsolutePath() + "/Highlights/video/" + indexKey;
			File f = new File(path);
			if (f.exists()) {

				SharedPreferences prefs = mContext.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
				String videoCodes = prefs.getString("videoCode", "");
				SharedPreferences.Editor editor = prefs.edit();

				// The list is comma-terminated, e.g. "12,34,". Re-downloading 34 turns ",12,34,"
				// into ",12," and then "12,", and removes "video_34". The code is then appended
				// again, so it moves to the end and is never duplicated.
				String[] codes = prefs.getString("videoCode", "").split(",");
				for (int i = 0; i < codes.length; i++) {
					if (codes[i].equals("" + content.getCode())) {
						videoCodes = ("," + videoCodes).replace("," + content.getCode() + ",", ",").substring(1); // 삭재될 코드 지우기
						editor.putString("videoCode", videoCodes);
						editor.commit();
						editor.remove("video_" + codes[i]); // 다시 다운 받음
						editor.commit();
					}
				}

				// store this video's info
				if (videoCodes.equals("")) {
					editor.putString("videoCode", content.getCode() + ",");
					// Eight fields joined by ",/": title, genre, parent theme, book contain, reg
					// date, update date, index key, total time. A field containing ",/" would
					// shift any split of this string.
					editor.putString("video_" + content.getCode(), content.getTitle() + ",/" + content.getGenre() + ",/" + content.getParent_thema()
							+ ",/" + content.getBookContain() + ",/" + content.getRegDate() + ",/" + content.getUpdateDate() + ",/" + content.getIndexKey()
							+ ",/" + content.getTotalTime()
					);

				} else {
					editor.putString("videoCode", videoCodes + content.getCode() + ",");

					editor.putString("video_" + content.getCode(), content.getTitle() + ",/" + content.getGenre() + ",/" + content.getParent_thema()
							+ ",/" + content.getBookContain() + ",/" + content.getRegDate() + ",/" + content.getUpdateDate() + ",/" + content.getIndexKey()
							+ ",/" + content.getTotalTime()
					);

				}
				editor.commit();
				prefs.getString("filePath", "");
				// The list is refreshed only while the download screen's video tab is active.
				if (MainActivity.currentNavi.equals("download") && DownloadFragment.activeTab.equals("video")) {
					Down_videoFragment.updateList();
				}


				new DownloadLogAsyncTask().execute(content.getCode() +"", "2", "online", "1", "download");


				new File(mContext.getFilesDir() + "normal_image.png");

				((Activity) mContext).setProgressBarIndeterminateVisibility(true);

			}
		}
	}

	private void saveContentList() {
		AShared.getInstance().saveContents();
	}

	/**
	 * Reads the stream as UTF-8 lines, skips lines that are empty or a single space, and ends each
	 * kept line with "\n". An IOException mid-read returns what was read so far, and the stream is
	 * closed either way.
	 */
	private String convertStreamToString(InputStream is) throws UnsupportedEncodingException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.equals("") || line.equals(" ")) {
					continue;
				} else {
					sb.append(line + "\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
