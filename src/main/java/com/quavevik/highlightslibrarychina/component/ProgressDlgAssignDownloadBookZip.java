/*
 * Downloads one assignment book into the app cache and unpacks it, while a CCAlertDownload dialog
 * shows progress. onPreExecute shows the dialog on the UI thread. doInBackground first fetches the
 * URL passed as the first argument, then fetches svgForMobile.zip from AShared's download base
 * URL, both into cache/Highlights/Assignment/<title>. It then extracts the zip there, rewrites
 * server paths inside SVG files and deletes the zip. Progress reaches onProgressUpdate as five
 * strings through publishProgress. A null result means success, and onPostExecute then records the
 * content in the user's SharedPreferences; any other result shows a failure toast.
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
import com.quavevik.highlightslibrarychina.ccmodel.AssignDownloadData;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.StringUtils;
import com.quavevik.highlightslibrarychina.util.log;
import com.quavevik.highlightslibrarychina.widget.CCAlertDownload;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProgressDlgAssignDownloadBookZip extends AsyncTask<String, String, String> {
	// 変数を定義する
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The assignment whose metadata onPostExecute stores and whose code is handed to SyncAsyncTask
	 * after a successful download.
	 */
	private AssignDownloadData content;
	/**
	 * Set in doInBackground to the book folder; the local File named filePath inside the first
	 * download loop hides this field there.
	 */
	private String filePath;
	private Context mContext;

	/**
	 * Created in onPreExecute, so onProgressUpdate and onPostExecute may only run after the task
	 * has been executed.
	 */
	private CCAlertDownload mCCAlertDownload;
	/**
	 * Written by the dialog's click listener on the UI thread and read between read chunks on the
	 * background thread, hence volatile.
	 */
	private volatile Boolean cancel = false;
	/**
	 * Folder name taken from the URL in doInBackground; it names the cache folder and is part of
	 * the zip URL and the SVG path rewrite.
	 */
	String title = "";
	/**
	 * Chooses the sync mode after success: "Listen" gives "Down", "CheckUp" gives none, anything
	 * else gives "Read".
	 */
	String title_str = "";
	private View view;

	public static byte[] ivBytes = { 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 };
	/**
	 * コンストラクター
	 */
	public ProgressDlgAssignDownloadBookZip(Context context, AssignDownloadData content, String title) {
		this.view = view;
		mContext = context;
		this.content = content;
		this.title_str = title;
	}

	@Override
	protected void onPreExecute() {
		// ダイアログを表示する。
		mCCAlertDownload = new CCAlertDownload(mContext,
				new View.OnClickListener() {
					public void onClick(View v) {
						// Only raises the flag; the download loops notice it after their next
						// read, delete the book folder and return "Download is cancelled.".
						cancel = true;
					}
				});
		// The dialog cannot be closed with the back key, so its cancel button and onPostExecute
		// are the ways to end it.
		mCCAlertDownload.setCancelable(false);
		mCCAlertDownload.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... sUrl) {
		int count = 0;
		String error = null;
		int first = sUrl[0].lastIndexOf("/");
		title = sUrl[0].substring(0, first);
		int second = title.lastIndexOf("/");
		title = title.substring(second + 1, title.length());

		String imageFolderPath = MainActivity.activity.getCacheDir().getAbsolutePath()
				+ "/Highlights/";
		File imageFolderPathFile = new File(imageFolderPath);
		if (imageFolderPathFile.isDirectory()) {
			if (!imageFolderPathFile.exists()) {
				imageFolderPathFile.mkdir();
			}
		}

		String assignPath = MainActivity.activity.getCacheDir().getAbsolutePath()
				+ "/Highlights/Assignment/";
		File assignPathFile = new File(assignPath);
		if (!assignPathFile.exists()) {
			assignPathFile.mkdir();
		}

		String folderPath = MainActivity.activity.getCacheDir().getAbsolutePath()
				+ "/Highlights/Assignment/" + title;
		filePath = folderPath;
		File folder = new File(folderPath);
		folder.mkdirs();

		// Runs once with i = 0, so only sUrl[0] is downloaded here.
		for (int i = 0; i < 1; i++) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			boolean success = true;
			try {
				URL url = new URL(sUrl[i].toString().replace(" ", "%20"));
				connection = (HttpURLConnection) url.openConnection();
				// Connecting may take up to 30 s, while each read may wait at most 5 s before a
				// timeout exception ends this download.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(5000);
				connection.connect();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

					Log.i(AShared.getInstance().ApplicationKey,
							String.format("%d ", i) + "Server returned HTTP "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage() + "URL : "
							+ url.toString());

					success = false;
					// Thrown into the catch below, where error becomes the count of finished
					// connections, "0" here; the zip download still runs afterwards and the method
					// returns a non-null error.
					throw new IOException("Server returned HTTP " + connection.getResponseCode());
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				String parseTitle = sUrl[i].substring(first, sUrl[i].length());
				File filePath = new File(folder, parseTitle);
				input = connection.getInputStream();
				output = new FileOutputStream(filePath.toString());

				byte data[] = new byte[4096];
				long total = 0;
				long startCountBytes = 0;
				String outputSpeed = "0BYTE/S";

				int now = 0;
				int downloadTimestamp = (int) System.currentTimeMillis();
				long startTime = System.currentTimeMillis();

				while (true) {
					int bytesCount = input.read(data);
					if (bytesCount == -1) {
						output.flush();
						break;
					} else {

						if (cancel) {
							Log.i("Highligths", "Cancel");
							AShared.getInstance().DeleteDirectory((folderPath));
							input.close();
							output.close();
							error = "Download is cancelled.";
							return error;
						}

						total += bytesCount;
						now = (int) System.currentTimeMillis();
						// transfer speed, refreshed every 500 ms
						if (downloadTimestamp + 500 < now) {
							downloadTimestamp = now;
							// Bytes received since the last sample, doubled, approximate a
							// per-second rate for a 500 ms window, e.g. 300000 bytes become 600000
							// before formatting.
							outputSpeed = String.format("%s/S", StringUtils.generateFileSize((total - startCountBytes) * 2));
							startCountBytes = total;
						}
						if (fileLength > 0) { // only if total length is known
							// Sends per-mille progress, e.g. 2048 of 8192 bytes gives 250, then
							// the file name without its leading "/", the count "1/2" and the
							// speed.
							publishProgress("progress",
									String.format(
											"%d",
											(int) (total * 1000 / fileLength)),
									parseTitle.substring(1),
									String.format("%d/%d", i + 1, 1 + 1),
									outputSpeed);
						}
						output.write(data, 0, bytesCount);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				error = String.format("%d", count);
			} finally {
				try {
					if (output != null) 	output.close();
					if (input != null) input.close();
				} catch (IOException ignored) {
					ignored.printStackTrace();
				}
				if (connection != null) {
					connection.disconnect();
					// Counts connections that were opened, so a later failure reports how many had
					// finished before it.
					count++;
				}
				if (success) {
					log.i("Highligths", "Download Success : " + sUrl[i]);
				} else {
					Log.i("Highligths", "Download Fail : " + sUrl[i]);
				}
			}
		}

		for (int i = 0; i < 1; i++) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			boolean success = true;

			try {

				// The zip URL is the shared base URL followed by the title folder and
				// "svgForMobile.zip".
				String fileUrl = String.format(AShared.getInstance().downloadUrl+"%s/svgForMobile.zip", title);
				URL url = new URL(fileUrl.replace(" ", "%20"));
				connection = (HttpURLConnection) url.openConnection();
				// As for the first file: 30 s to connect and 5 s between reads.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(5000);
				connection.connect();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

					Log.i(AShared.getInstance().ApplicationKey,
							String.format("%d ", i) + "Server returned HTTP "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage() + "URL : "
							+ url.toString());

					// Unlike the first download, a non-OK status does not throw here; success
					// stays false, so the finally block deletes the book folder.
					success = false;
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				File filePathObj = new File(folder, "svgForMobile.zip");
				input = connection.getInputStream();
				output = new FileOutputStream(filePathObj.toString());

				byte data[] = new byte[4096];
				long total = 0;
				long startCountBytes = 0;
				String outputSpeed = "0BYTE/S";

				int now = 0;
				int downloadTimestamp = (int) System.currentTimeMillis();
				long startTime = System.currentTimeMillis();
				while (true) {
					int nRead = input.read(data);

					if (nRead == -1) {
						output.flush();
						input.close();
						break;
					} else {
						if (cancel) {
							Log.i("Highligths", "Cancel");
							AShared.getInstance().DeleteDirectory((folderPath));
							input.close();
							output.close();
							connection.disconnect();
							error = "Download is cancelled.";
							return error;
						}

						total += nRead;
						now = (int) System.currentTimeMillis();
						// per time
						if (downloadTimestamp + 500 < now) {
							downloadTimestamp = now;
							outputSpeed = String.format("%s/S", StringUtils.generateFileSize((total - startCountBytes) * 2));
							startCountBytes = total;
						}
						if (fileLength > 0) { // only if total length is known
							// The same per-mille progress as the first file, reported as file
							// "2/2".
							publishProgress("progress", String.format(
									"%d", (int) (total * 1000 / fileLength)),
									"svgForMobile.zip", String.format(
											"%d/%d", 2, 2), outputSpeed);
						}
						output.write(data, 0, nRead);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				// ダウンロードされたファイルを削除する。
				mCCAlertDownload.dismiss();
				// Any failure in the zip download removes the whole book folder, including the
				// first file, and ends the loop.
				AShared.getInstance().DeleteDirectory((folderPath));
				error = String.format("%d", count);
				connection.disconnect();
				break;
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (connection != null)
					connection.disconnect();
				// The count rises even when no connection was opened, unlike in the first loop.
				count++;
				if (!success) {
					if (folderPath != null) {
						try {
							AShared.getInstance().DeleteDirectory(folderPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					log.i("Highligths", "Download Success : " + sUrl[i]);
				}
			}
		}
		try {
			// Waits one second before the zip is opened for extraction.
			Thread.sleep(1*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// ZIP 파일을 푼다.
		String zipfilePath = MainActivity.activity.getCacheDir().getAbsolutePath()
				+ "/Highlights/Assignment/" + title + "/svgForMobile.zip";

		try {

			File zipFile = new File(zipfilePath);

			if(zipFile.isDirectory())
				zipFile.mkdirs();

			int size;
			byte[] buffer = new byte[2048];
			String unzipPath = MainActivity.activity.getCacheDir().getAbsolutePath()
					+ "/Highlights/Assignment/" + title + "/";
			FileOutputStream fospool = null;
			ZipInputStream zipin = null;
			try {

				zipin = new ZipInputStream(new FileInputStream(zipfilePath));
				// Each entry is resolved to a canonical path and must be the target folder or lie
				// inside it. For example, "../x" throws, which stops extraction of the remaining
				// entries and fails the download.
				String unzipCanonicalPath = new File(unzipPath).getCanonicalPath();

				while (true) {
					ZipEntry zipentry = zipin.getNextEntry();
					if (zipentry != null) {
						String entryName = zipentry.getName();
						// unzipPath ends with "/", so the entry name is appended directly, e.g.
						// "img/p1.svg" becomes <folder>/img/p1.svg.
						File zipfile = new File(unzipPath + zipentry.getName());
						String entryCanonicalPath = zipfile.getCanonicalPath();
						if (!entryCanonicalPath.equals(unzipCanonicalPath)
								&& !entryCanonicalPath.startsWith(unzipCanonicalPath + File.separator)) {
							throw new IOException("Zip entry is outside of the target folder: " + entryName);
						}
						// Creates missing parent folders for nested entries such as "img/p1.svg"
						// before the file is written.
						if (!zipfile.getParentFile().exists())
							zipfile.getParentFile().mkdirs();
						if (zipentry.isDirectory()) {
							File unzipfilePath = new File(unzipPath + zipentry.getName());
							if (unzipfilePath.getParentFile().exists())
								unzipfilePath.getParentFile().mkdirs();
							if (!unzipfilePath.exists()) {
								unzipfilePath.mkdirs();
							}
							continue;
						}
						else {
							File unzipfilePath = new File(unzipPath + zipentry.getName());
							if (!unzipfilePath.exists()) {
								unzipfilePath.createNewFile();
							}
							fospool = new FileOutputStream(unzipfilePath);
							// ZipInputStream returns -1 at the end of the current entry, so this
							// copies exactly one entry's bytes.
							while ((size = zipin.read(buffer, 0, buffer.length)) != -1) {
								fospool.write(buffer, 0, size);
							}
							fospool.close();
							boolean svg = false;
							// Any name containing ".svg" counts, not only names ending with it.
							if (zipentry.getName().contains(".svg")) {
								svg = true;
							}
							if (svg) {
								// SVG 안의 서버 경로를 상대 경로로 바꾼다.
								try {
									String svgText = convertStreamToString(new FileInputStream(unzipfilePath));
									// E.g.
									// "/Highlights_Content_Global/ABC123/SVG_Content/img/a.png"
									// becomes "./img/a.png", so the SVG refers to the extracted
									// files by relative path.
									svgText = svgText.replace("/Highlights_Content_Global/" + title + "/SVG_Content", ".");
									FileOutputStream fos = new FileOutputStream(unzipfilePath);
									// convertStreamToString drops blank lines and appends "\n" to
									// each line, so the rewritten file loses those lines; getBytes
									// uses the platform default charset.
									fos.write(svgText.getBytes());
									fos.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
						zipin.closeEntry();
					} else {
						// After the last entry the downloaded zip is removed and only the
						// extracted files remain.
						zipFile.delete();
						break;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				AShared.getInstance().DeleteDirectory((folderPath));
				error = String.format("%d", count);
			} catch (IOException e) {
				// a corrupt or cut zip fails the download, as a failed zip download does
				e.printStackTrace();
				AShared.getInstance().DeleteDirectory((folderPath));
				error = String.format("%d", count);
			} finally {
				if (fospool != null) {
					try {
						fospool.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (zipin != null) {
					try {
						zipin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			// Exceptions that are not IO errors are only printed here, so error keeps its earlier
			// value.
			e.printStackTrace();
		}

		// 콘텐츠리스트에 추가한다.
		if (error == null) {
			// Runs only when no step failed; the sync task receives the content code and the title
			// folder.
			if (title_str.equals("Listen")) {
				new SyncAsyncTask(mContext, "Down", title)
						.execute(new Integer[] { content.getCode() });
			} else if(title_str.equals("CheckUp")){
			}else {
				new SyncAsyncTask(mContext, "Read", title)
						.execute(new Integer[] { content.getCode() });
			}
			SharedPreferences prefs = mContext.getSharedPreferences(
					AShared.getInstance().userId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Saved under the user's own preferences file, named by AShared's userId.
			editor.putString("filePath", folderPath);
			editor.commit();
			AShared.getInstance().setFileDir(folderPath);

		}
		if (error != null)
			return error;
		return null;
	}

	@Override
	protected void onProgressUpdate(String... args) {
		// Layout of args: [0] kind, [1] per-mille progress, [2] file name, [3] file count, [4]
		// speed text.
		if (args[0].equals("progress")) {
			mCCAlertDownload.setProgress(Integer.parseInt(args[1]));
			mCCAlertDownload
					.setFilename(HighlightsUtils.downBookTitle);
			mCCAlertDownload.setFileCount(args[3]);
			mCCAlertDownload.setDownloadSpeed(args[4]);
		} else if (args[0].equals("max")) {
			mCCAlertDownload.setMax(Integer.parseInt(args[1]));
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// ダウンロードが終了しました。
		try {
			// Wrapped because dismissing can throw, e.g. when the dialog's window is already gone.
			mCCAlertDownload.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null)
			Toast.makeText(mContext, MainActivity.context.getResources().getString(R.string.bookdown_fail),
					Toast.LENGTH_SHORT).show();
		else {
			if (result == null) { // コンテンツリストに追加します
				long time = System.currentTimeMillis();
				Date date = new Date(time);
				// The date pattern comes from a string resource, so its format depends on the
				// app's resources.
				SimpleDateFormat dayTime = new SimpleDateFormat(
						mContext.getResources().getString(R.string.soundfile_date));
				String regDate = dayTime.format(date);
				content.setRegDate(regDate);
				String contentTitle = content.getTitle();
				String des = MainActivity.activity.getCacheDir().getAbsolutePath()
						+ "/Highlights/Assignment/" + contentTitle;
				File file = new File(des);
				// Records the book only if a folder named after content's title exists, which is
				// the download folder when that title equals the URL's folder segment.
				if (file.exists()) {
					SharedPreferences prefs = mContext.getSharedPreferences(
							AShared.getInstance().userId, Context.MODE_PRIVATE);
					// AssignCode is a comma-terminated list of "<code>_<trecommendCd>" keys, e.g.
					// "12_3,15_1,".
					String assignCode = prefs.getString("AssignCode", "");
					SharedPreferences.Editor editor = prefs.edit();
					String[] assignCodeArr = prefs
							.getString("AssignCode", "").split(",");
					for (int i = 0; i < assignCodeArr.length; i++) {
						if (assignCodeArr[i].equals(content.getCode() + "_"
								+ content.getTrecommendCd())) {
							// Removes this key from the list: ",12_3,15_1," with ",15_1," replaced
							// becomes ",12_3,", and dropping the first character gives "12_3,".
							assignCode = ("," + assignCode).replace("," + content.getCode()
									+ "_" + content.getTrecommendCd() + ",", ",").substring(1);
							editor.putString("AssignCode", assignCode);
							editor.commit();
							// The old detail entry is dropped; the branch below writes it again,
							// so a repeated download moves the key to the end of the list.
							editor.remove("assign_" + assignCodeArr[i]);
							editor.commit();
						}
					}
					// An empty list, either new or emptied by the removal above, is started with
					// only this key.
					if (assignCode.equals("")) { // 새로만든다.
						editor.putString("AssignCode", content.getCode() + "_"
								+ content.getTrecommendCd() + ",");
						// Stores the twenty content fields joined by ",/" under
						// "assign_<code>_<trecommendCd>"; readers must split on that separator in
						// this order.
						editor.putString(
								"assign_"
										+ content.getCode()
										+ "_"
										+ content.getTrecommendCd(),
								content.getTitle() + ",/"
										+ content.getLevel() + ",/"
										+ content.getGrl() + ",/"
										+ content.getGenre() + ",/"
										+ content.getStarGrade() + ",/"
										+ content.getSubject() + ",/"
										+ content.getThumbnail() + ",/"
										+ content.getMp3() + ",/"
										+ content.getLexile() + ",/"
										+ content.getRegDate() + ",/"
										+ content.getUpdate_date() + ",/"
										+ content.getSubsetCode() + ",/"
										+ content.getTrecommendCd() + ",/"
										+ content.getFolderCode() + ",/"
										+ content.getFolderName() + ",/"
										+ content.getStartDate() + ",/"
										+ content.getEndDate() + ",/"
										+ content.getHas_quiz() + ",/"
										+ content.getHas_activities() + ",/"
										+ content.getSQuizCommentYn()
						);
					} else {
						// Appends this key after the remaining keys, keeping the trailing comma
						// form.
						editor.putString(
								"AssignCode",
								assignCode + content.getCode() + "_"
										+ content.getTrecommendCd() + ",");
						editor.putString("assign_"+content.getCode()+"_"+content.getTrecommendCd(),
								content.getTitle() + ",/"
										+ content.getLevel() + ",/"
										+ content.getGrl() + ",/"
										+ content.getGenre() + ",/"
										+ content.getStarGrade() + ",/"
										+ content.getSubject() + ",/"
										+ content.getThumbnail() + ",/"
										+ content.getMp3() + ",/"
										+ content.getLexile() + ",/"
										+ content.getRegDate() + ",/"
										+ content.getUpdate_date() + ",/"
										+ content.getSubsetCode() + ",/"
										+ content.getTrecommendCd() + ",/"
										+ content.getFolderCode() + ",/"
										+ content.getFolderName() + ",/"
										+ content.getStartDate() + ",/"
										+ content.getEndDate() + ",/"
										+ content.getHas_quiz() + ",/"
										+ content.getHas_activities() + ",/"
										+ content.getSQuizCommentYn()
						);
					}
					// Besides the list, the last downloaded book is kept in single keys; putString
					// with null removes "mov".
					editor.putInt("code", content.getCode());
					editor.putString("regdata", content.getRegDate());
					editor.putString("thumbnail", content.getThumbnail());
					editor.putString("title", content.getTitle());
					editor.putString("subject", content.getSubject());
					editor.putString("genre", content.getGenre());
					editor.putString("lexile", content.getLexile());
					editor.putString("mp3", content.getMp3());
					editor.putString("mov", null);
					editor.commit();

					prefs.getString("filePath", "");
					// Shared static state: other code reads the last downloaded recommendation
					// code from HighlightsUtils.
					HighlightsUtils.TrecommendCd = content.getTrecommendCd();
					// 다운로드 로그
					new DownloadLogAsyncTask().execute(
							"" + content.getCode(), "1", "online", "2", "download");

					File thumb = new File(mContext.getFilesDir()
							+ "normal_image.png");
					((Activity) mContext).setProgressBarIndeterminateVisibility(true);
				}
			}
		}
	}

	private void saveContentList() {
		// Delegates storing the content list to the shared AShared instance.
		AShared.getInstance().saveContents();
	}

	/**
	 * Reads the stream as UTF-8 lines, skips lines that are empty or a single space, ends each
	 * kept line with "\n", and closes the stream.
	 */
	private String convertStreamToString(InputStream is)
			throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				"utf-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.equals("") || line.equals(" ")) {
					continue;
				}
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// A read error is only printed, so the text read up to that point is returned.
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
