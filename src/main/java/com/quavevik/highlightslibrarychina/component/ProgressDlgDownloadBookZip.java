/*
 * Downloads one book into the app's cache folder as an AsyncTask, while a CCAlertDownload dialog
 * shows progress and speed. doInBackground takes the book file's URL and derives the book folder
 * name from that URL's parent segment. It fetches the file, then svgForMobile.zip from AShared's
 * download base URL into the same folder, unzips it in place and rewrites absolute content paths
 * inside the SVG files. On success it starts a SyncAsyncTask and saves the folder path, and
 * onPostExecute then records the book's metadata in the user's SharedPreferences. A null result
 * means success; any other string means failure.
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
import com.quavevik.highlightslibrarychina.ccmodel.DownloadData;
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

/**
 * Progress values are string arrays whose first element picks the kind of update. The result is
 * null on success, or a failure string: a count, or the cancel message.
 */
public class ProgressDlgDownloadBookZip extends AsyncTask<String, String, String>
{
	/**
	 * Written by the dialog's click listener on the UI thread and read by the download loops on
	 * the background thread, so it is volatile to make the change visible there.
	 */
	private volatile Boolean cancel=false;
	private CCAlertDownload mCCAlertDownload;
	private Context mContext;
	private String filePath;
	private View view;
	private DownloadData content;
	public static byte[] ivBytes = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	protected ImageLoader imageLoader =ImageLoader.getInstance();
	String title = "";
	String title_str="";
	/**
	 * title_str decides the follow-up sync: "Listen" starts a "Down" sync, "CheckUp" starts none,
	 * and any other value starts a "Read" sync. content supplies the numeric code and the metadata
	 * stored after success.
	 */
	public ProgressDlgDownloadBookZip(Context context,DownloadData content,String title_str)
	{
		this.view=view;
		this.mContext=context;
		this.content=content;
		this.title_str=title_str;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is made non-cancelable, so its button, which only raises the cancel flag, is
		// the way to stop. The loops notice the flag only after the next read returns, which can
		// wait up to the 5 second read timeout.
		mCCAlertDownload = new CCAlertDownload(mContext,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel = true;
					}
				});
		mCCAlertDownload.setCancelable(false);
		mCCAlertDownload.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... urlStrings) {
		String error_count = null;

		// Worked example: for ".../content/BookA/BookA.mp3", index points at the last slash, title
		// first becomes ".../content/BookA" and then "BookA".
		int index = urlStrings[0].lastIndexOf("/");
		title = urlStrings[0].substring(0, index);
		int index2 = title.lastIndexOf("/");
		title = title.substring(index2 + 1, title.length());
		// The local shadows the field; both hold the same path, so cancel and error cleanup delete
		// exactly this book's folder.
		String filePath = MainActivity.activity.getCacheDir().getAbsolutePath() +"/Highlights/"+ title;
		this.filePath = filePath;
		for (String strs : urlStrings)
		{
			log.i(AShared.getInstance().ApplicationKey, "URL PATH : " + strs);
		}

		File folder=new File(MainActivity.activity.getCacheDir().getAbsolutePath() +"/Highlights/");

		if(folder.isDirectory()){
			//내부 저장소 캐시 디렉토리에  하이라이츠 디렉토리를 생성한다
			if( !folder.exists()){
				folder.mkdir();
			}
		}
		File rootDir = new File(filePath);
		// mkdirs also creates the parent Highlights folder when it does not exist yet.
		rootDir.mkdirs();
		int finishedCount = 0;
		int count = 0;
		// only the first URL is downloaded here; the SVG zip follows as the second file
		for (count = 0; count < 1; count++)
		{
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			boolean isSuccess = true;
			long total = 0;
			File file;
			try
			{
				// Only spaces are percent-encoded; any other character must already be valid in
				// the URL.
				URL url = new URL(urlStrings[count].toString().replace(" ","%20"));
				connection = (HttpURLConnection) url.openConnection();
				// 30 seconds to connect, then each read may wait at most 5 seconds before a
				// timeout exception ends this download through the catch.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(5000);
				connection.connect();
				int responseCode = connection.getResponseCode();

				// A non-200 code fails the download in the catch, so that no error page is kept
				// as the file.
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					isSuccess = false;
					Log.i(AShared.getInstance().ApplicationKey, String.format("%d ", count) + "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + "URL : " + url.toString());
					throw new IOException("Server returned HTTP " + responseCode);
				}

				int fileLength = connection.getContentLength();
				String file_path = null;
				// file_path keeps the leading slash, e.g. "/BookA.mp3", which is why the progress
				// text below uses substring(1). The file still lands inside rootDir.
				file_path = urlStrings[count].substring(index, urlStrings[count].length());

				file = new File(rootDir, file_path);

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(file.toString());

				byte data[] = new byte[1024 * 4];
				// Start of the current speed window; it is compared with the truncated current
				// time after every read.
				int downloadTimestamp = (int) System.currentTimeMillis();
				long startCountBytes = total;
				long nextTimeStamp = System.currentTimeMillis();
				String outputSpeed = "0BYTE/S";
				int bytesCount = 0;
				while ((bytesCount = input.read(data)) != -1)
				{
					if (cancel == true)
					{
						Log.i("Highligths", "Cancel");
						// Removes the whole book folder, so a cancelled download leaves no partial
						// file behind.
						AShared.getInstance().DeleteDirectory(filePath);
						input.close();
						output.close();
						return "Download is cancelled.";
					}
					total += bytesCount;
					nextTimeStamp = System.currentTimeMillis();
					// refresh the speed text every half second
					if (downloadTimestamp + 500 <(int) nextTimeStamp)
					{
						// Bytes read since the window started, doubled to a per-second rate on the
						// half-second basis. Example: 300,000 bytes gives 600,000 formatted plus
						// "/S"; a longer gap between reads makes this an estimate.
						long downloadedBytes = total - startCountBytes;
						outputSpeed = StringUtils.generateFileSize(downloadedBytes * 2) + "/S";
						startCountBytes = total;
						downloadTimestamp = (int) nextTimeStamp;
					}
					if (fileLength > 0)
					{
						// Progress is in thousandths. Example: 2,000,000 of 4,000,000 bytes sends
						// "500" with "1/2". Without a known Content-Length no progress is sent.
						publishProgress("progress", String.format("%d",(int) (total * 1000 / fileLength)), file_path.substring(1),
								String.format("%d/%d", 1, 2) , outputSpeed);
					}
					output.write(data, 0, bytesCount);
				}
				output.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failure here sets error_count, but the zip stage still runs; the non-null
				// value later makes the whole task report failure.
				error_count = String.format("%d", finishedCount);
			}
			finally
			{
				try
				{
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}

				if (connection != null)
				{
					connection.disconnect();
					// Counts every opened connection, even one that ended in failure.
					finishedCount++;
				}
				if (isSuccess)
				{
					log.i("Highligths", "Download Success : " + urlStrings[count]);
				}
				else
				{
					Log.i("Highligths", "Download Fail : " + urlStrings[count]);
				}

			}
		}

		// Second stage: the SVG zip, whose URL comes from AShared's download base URL plus the
		// book title rather than from the task's arguments.
		boolean isSuccess = true;
		String zipUrl = "";
		for (count = 0; count < 1; count++)
		{
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			long total = 0;
			try
			{
				zipUrl = String.format(AShared.getInstance().downloadUrl + "%s/svgForMobile.zip", title);

				URL url2 = new URL(zipUrl.replace(" ","%20"));
				connection = (HttpURLConnection) url2.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(5000);
				connection.connect();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					isSuccess = false;
					Log.i(AShared.getInstance().ApplicationKey, String.format("%d ", count) + "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + "URL : " + url2.toString());
				}

				int fileLength2 = connection.getContentLength();
				// Saved under a fixed name, which the unzip step below reopens by the same path.
				File file2 = new File(rootDir, "svgForMobile.zip");
				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(file2.toString());
				byte data2[] = new byte[1024 * 4];
				int downloadTimestamp = (int) System.currentTimeMillis();
				long startCountBytes = total;
				long nextTimeStamp = System.currentTimeMillis();
				String outputSpeed = "0BYTE/S";
				int bytesCount = 0;
				while ((bytesCount = input.read(data2)) != -1)
				{
					if (cancel == true)
					{
						Log.i("Highligths", "Cancel");
						AShared.getInstance().DeleteDirectory(filePath);
						input.close();
						output.close();
						connection.disconnect();
						return "Download is cancelled.";
					}
					total += bytesCount;
					nextTimeStamp = System.currentTimeMillis();
					// refresh the speed text every half second
					if (downloadTimestamp + 500 <(int) nextTimeStamp)
					{
						long downloadedBytes = total - startCountBytes;
						outputSpeed = StringUtils.generateFileSize(downloadedBytes * 2) + "/S";
						startCountBytes = total;
						downloadTimestamp = (int) nextTimeStamp;
					}
					if (fileLength2 > 0)
					{
						// Same thousandths scale as the first file, shown as file 2 of 2.
						publishProgress("progress", String.format("%d",(int) (total * 1000 /fileLength2)), "svgForMobile.zip",
								String.format("%d/%d", 2, 2), outputSpeed);
					}
					output.write(data2, 0, bytesCount);
				}
				output.flush();
				input.close();
				finishedCount++;
			}
			catch (Exception el)
			{
				el.printStackTrace();
				isSuccess = false;
				mCCAlertDownload.dismiss();
				// A zip failure removes the whole book folder, including the first file already
				// downloaded.
				AShared.getInstance().DeleteDirectory(filePath);
				error_count = String.format("%d", finishedCount);
				connection.disconnect();
			}
			finally
			{
				try
				{
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				}
				catch (Exception eo)
				{
					eo.printStackTrace();
				}

				if (connection != null)
				{
					connection.disconnect();
				}

				// isSuccess is also false after a non-200 reply, which does not throw here, so the
				// folder is removed in that case too.
				if (!isSuccess)
				{
					if (filePath != null)
					{
						try
						{
							AShared.getInstance().DeleteDirectory(filePath);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					log.i("Highligths", "Download Success : " + urlStrings[count]);
				}

			}
		}

		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		String cachePath = MainActivity.activity.getCacheDir().getAbsolutePath()+"/Highlights/";
		// The zip is opened from the book folder and extracted into that same folder, next to the
		// first file.
		String zipPath = cachePath+title + "/svgForMobile.zip";
		String unzipPath =cachePath+title +"/";

		try
		{
			File zipFile = new File(zipPath);

			if (zipFile.isDirectory()){
				zipFile.mkdirs();
			}

			byte[] buffer = new byte[2048];
			FileOutputStream fos = null;
			ZipInputStream zis = null;

			try
			{
				// A missing, corrupt or cut zip fails the task as a failed zip download does: the
				// book folder is removed and error_count is set.
				zis = new ZipInputStream(new FileInputStream(zipPath));
				ZipEntry ze = null;

				while ((ze = zis.getNextEntry()) != null)
				{
					String name = ze.getName();
					File entryFile = new File(unzipPath + ze.getName());
					// Entries whose canonical path falls outside the book folder, such as
					// "../x.svg", are skipped and not written.
					if (!isInsideDirectory(new File(unzipPath), entryFile))
					{
						zis.closeEntry();
						continue;
					}
					if (!entryFile.getParentFile().exists())
					{
						entryFile.getParentFile().mkdirs();
					}

					if (ze.isDirectory())
					{
						File unzipdir = new File(unzipPath + ze.getName());

						if (unzipdir.getParentFile().exists()) {
							unzipdir.getParentFile().mkdirs();
						}

						if (!unzipdir.exists())
							unzipdir.mkdirs();
					}
					else
					{

						File unzipFile = new File(unzipPath + ze.getName());
						if (!unzipFile.exists())
						{
							// Existing files are overwritten by the stream below, so a re-download
							// replaces earlier content.
							unzipFile.createNewFile();
						}
						fos = new FileOutputStream(unzipFile);
					
						int len = 0;

						while ((len = zis.read(buffer, 0, buffer.length)) != -1)
						{
							fos.write(buffer, 0, len);
						}
						fos.close();
						// Matches ".svg" anywhere in the entry name, not only at the end.
						boolean isSvg = (ze.getName()).contains(".svg");         
						
						if (isSvg)
						{
							// make the absolute content paths inside the SVG relative
							try
							{
								String data = convertStreamToString(new FileInputStream(unzipFile));
	
								// Example: for title "BookA",
								// "/Highlights_Content_Global/BookA/SVG_Content/img.png" becomes
								// "./img.png", relative to the extracted folder.
								data = data.replace("/Highlights_Content_Global/" + title + "/SVG_Content", ".");


								FileOutputStream fos2 = new FileOutputStream(unzipFile);
								// The text is read as UTF-8 and written back with the platform
								// default charset, which is UTF-8 on Android. Blank lines dropped
								// during reading are not restored.
								fos2.write(data.getBytes());
								fos2.close();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					zis.closeEntry();

				}
				// The zip is deleted only after every entry has been extracted; on an I/O error
				// the catch removes the whole folder instead.
				zipFile.delete();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				AShared.getInstance().DeleteDirectory(filePath);
				error_count = String.format("%d", finishedCount);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				AShared.getInstance().DeleteDirectory(filePath);
				error_count = String.format("%d", finishedCount);
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (zis != null)
				{
					try
					{
						zis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception ed)
		{
			ed.printStackTrace();
		}
		// Runs only when neither stage nor the unzip set error_count; a cancel has already
		// returned earlier.
		if(error_count==null)
		{
			if(title_str.equals("Listen")){
				// content.getCode() must be numeric, or parseInt throws on the background thread.
				new SyncAsyncTask(mContext, "Down",title).execute(Integer.parseInt(content.getCode()));
			}
			else if(!title_str.equals("CheckUp")){
				new SyncAsyncTask(mContext, "Read",title).execute(Integer.parseInt(content.getCode()));

			}

			SharedPreferences pref_file_path;
			SharedPreferences.Editor editor;

			// Preferences are per user, stored in a file named by AShared's userId; onPostExecute
			// reads and updates the same file.
			pref_file_path=mContext.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
			editor=pref_file_path.edit();
			editor.putString("filePath", filePath);
			editor.commit();
			AShared.getInstance().setFileDir(filePath);

		}





		if (error_count != null)
		{
			return error_count;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... strs){
		// "progress" updates carry five values: kind, thousandths, file name, file counter and
		// speed; "max" carries only the new maximum.
		if (strs[0].equals("progress"))
		{
			mCCAlertDownload.setProgress(Integer.parseInt(strs[1]));
			// The dialog shows HighlightsUtils.downBookTitle rather than the file name sent in
			// strs[2].
			mCCAlertDownload.setFilename(HighlightsUtils.downBookTitle);
			mCCAlertDownload.setFileCount(strs[3]);
			mCCAlertDownload.setDownloadSpeed(strs[4]);
		}
		else if (strs[0].equals("max"))
		{
			mCCAlertDownload.setMax(Integer.parseInt(strs[1]));
		}
	}

	@Override
	protected void onPostExecute(String sResponse)
	{
		try
		{
			mCCAlertDownload.dismiss();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Any non-null result, whether an error count or the cancel message, shows the same
		// failure toast.
		if (sResponse != null)
		{
			Toast.makeText(mContext, MainActivity.context.getResources().getString(R.string.bookdown_fail), Toast.LENGTH_SHORT).show();

		}
		else if(sResponse==null){

			long now = System.currentTimeMillis();
			Date date = new Date(now);

			// The date pattern comes from a string resource, so the stored registration date
			// follows the app's locale resources.
			SimpleDateFormat sdfNow = new SimpleDateFormat(mContext.getResources().getString(R.string.soundfile_date));

			String formatDate = sdfNow.format(date);

			content.setRegDate(formatDate);

			String title = content.getTitle();

			// The metadata is stored only if a folder named after content's title exists;
			// doInBackground named its folder from the URL instead.
			String bookPath = MainActivity.activity.getCacheDir().getAbsolutePath() +"/Highlights/"+ title;
			File bookFile = new File(bookPath);
			SharedPreferences pref_book_cd;
			SharedPreferences.Editor editor;
			String beforeInfo;

			if (bookFile.exists())
			{
				pref_book_cd=mContext.getSharedPreferences(AShared.getInstance().userId,Context.MODE_PRIVATE);
				beforeInfo=pref_book_cd.getString("bookcode", "");
				editor=pref_book_cd.edit();

				// "bookcode" is a comma-terminated list of codes such as "12,34,"; a trailing
				// comma makes split ignore the final empty part.
				String bookcode[] = pref_book_cd.getString("bookcode", "").split(",");
				for (int i = 0; i < bookcode.length; i++)
				{
					if (bookcode[i].equals(content.getCode() + ""))
					{
						// Example: removing 12 from "12,34," first prefixes a comma, ",12,34,",
						// replaces ",12," with "," to get ",34,", and drops the prefix to leave
						// "34,". The code is re-added at the end below, so a re-downloaded book
						// moves last.
						beforeInfo = ("," + beforeInfo).replace("," + content.getCode() + ",", ",").substring(1);
						editor.putString("bookcode", beforeInfo);
						editor.commit();

						// Removes the old per-book record; the put below writes it again in the
						// same edit.
						editor.remove(bookcode[i]);
						editor.commit();
					}
				}



				if (beforeInfo.equals(""))
				{
					editor.putString("bookcode", content.getCode() + ",");

					// One record per code under the code's own key, with the fields joined by
					// ",/". There is an empty field after the thumbnail, so readers must split on
					// the same separator and keep field positions.
					editor.putString(content.getCode() + "", content.getTitle() + "," + "/" + content.getLevel() + "," + "/" + content.getGrl() + "," + "/" + content.getGenre() + "," + "/" + content.getStarGrade() + "," + "/" + content.getSubject() + "," + "/" + content.getThumbnail() + "," + "/" + "," + "/" + content.getMp3() + "," + "/" + content.getMp4() + "," + "/" + content.getLexile() + "," + "/" + content.getRegDate() + "," + "/" + content.getUpdate_date() + "," + "/"+content.getSubsetCode());

				}
				else
				{
					editor.putString("bookcode", beforeInfo + content.getCode() + ",");

					editor.putString(content.getCode() + "", content.getTitle() + "," + "/" + content.getLevel() + "," + "/" + content.getGrl() + "," + "/" + content.getGenre() + "," + "/" + content.getStarGrade() + "," + "/" + content.getSubject() + "," + "/" + content.getThumbnail() + "," + "/" + "," + "/" + content.getMp3() + "," + "/" + content.getMp4() + "," + "/" + content.getLexile() + "," + "/" + content.getRegDate() + "," + "/" + content.getUpdate_date() + "," + "/"+content.getSubsetCode());

				}

				// These single keys always describe the most recently downloaded book and are
				// overwritten on each success.
				editor.putInt("code", Integer.parseInt(content.getCode()));
				editor.putString("regdata", content.getRegDate());
				editor.putString("thumbnail", content.getThumbnail());
				editor.putString("title", content.getTitle());
				editor.putString("subject", content.getSubject());
				editor.putString("genre", content.getGenre());
				editor.putString("lexile", content.getLexile());
				editor.putString("mp3", content.getMp3());
				editor.putString("mov", content.getMp4());
				editor.commit();
				String fileDirPath=pref_book_cd.getString("filePath", "");

				File file = new File(mContext.getFilesDir()+"normal_image.png");
				// The log call passes the book code and the fixed values "1", "online", "1" and
				// "download".
				new DownloadLogAsyncTask().execute(content.getCode()+"", "1", "online", "1", "download");
				((Activity) mContext).setProgressBarIndeterminateVisibility(true);
			}
		}
	}

	private void saveContentList()
	{
		AShared.getInstance().saveContents();

	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. Example: dir
	 * "/c/Highlights/BookA" accepts "/c/Highlights/BookA/x.svg" but rejects
	 * "/c/Highlights/BookAB/x.svg", because of the separator check.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
	}

	/**
	 * Reads the stream as UTF-8 line by line, drops lines that are empty or a single space, and
	 * ends every kept line with "\n". The stream is closed in all cases, and a read error returns
	 * the text gathered so far.
	 */
	private String convertStreamToString(InputStream is) throws UnsupportedEncodingException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));

		StringBuilder sb = new StringBuilder();

		try {

			String s;

			while ((s = reader.readLine()) != null) {
				if (s.equals("") || s.equals(" ")) {
					continue;
				} else
					sb.append(s + "\n");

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
