/*
 * Activity screen that uploads queued outgoing files to a server and shows what is still waiting
 * to be sent. On resume it counts .zz files in the output directory and .jpg photos, and shows
 * network status. It also shows or hides the database checkbox and the photo button by org
 * settings from comMod. The send button starts UploadFilesTask, which posts each .zz file through
 * an upload route chosen by org ID and deletes it on success; it can also copy, zip and upload the
 * local database. A SendControlTask GET carrying device and settings values starts alongside it.
 * The photo button reads FTP settings from the options table and starts one SendFTPTask per
 * non-empty photo, while flagLoad and the shared info string link the tasks back to the UI.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Final Activity whose inner AsyncTask classes are non-static, so they reach its views, comMod,
 * MyDB and info directly.
 */
public final class SendToServer extends Activity {
	/**
	 * Handle from getReadableDatabase in onCreate; sendFoto queries its options table for the FTP
	 * settings.
	 */
	private SQLiteDatabase MyDB;
	private DBHelper MyDBHelper;
	private Button butStartSend, butStartSendFoto;
	private CheckBox cBoxUseServer2,cBoxSendDB;
	private TextView infoToSend;
	/**
	 * Per-activity settings holder filled from ComMod.setOptions in onCreate; its server, user,
	 * password and dir values feed the upload routes and the control request.
	 */
	private final ComMod comMod= new ComMod();
	/**
	 * True from the send click until UploadFilesTask.onPostExecute, so repeated taps do not start
	 * a second upload batch.
	 */
	private boolean flagLoad=false;
	/**
	 * Error text shared across tasks: cleared on each send, appended by UploadFilesTask and
	 * SendFTPTask when an exception occurs, and shown by UploadFilesTask.onPostExecute under the
	 * result line.
	 */
	private String info="";
	/**
	 * Incremented once per .zz file the upload loop attempts, whether or not that file uploaded.
	 */
	private int parseCount=0;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be set before setContentView for it to apply to the inflated layout.
		if (ComMod.flagBlack) {setTheme(android.R.style.Theme);}
		setContentView(R.layout.sendtoserver);
		// Keeps the screen on while this activity is visible, so the device does not sleep during
		// long uploads.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		infoToSend = findViewById(R.id.textInfoToSend);
		butStartSend = findViewById(R.id.butStartSend);
		butStartSendFoto = findViewById(R.id.butStartSendFoto);
		cBoxUseServer2 = findViewById(R.id.cBoxUseServer2);
		cBoxSendDB = findViewById(R.id.cBoxSendDB);
		// Settings come from the shared ComMod.setOptions preferences; every default is an empty
		// string except dir, which falls back to demo.
		comMod.setServer(ComMod.setOptions.getString("server",""));
		comMod.setServer2(ComMod.setOptions.getString("server2",""));
		comMod.setUser(ComMod.setOptions.getString("user",""));
		comMod.setPassword(ComMod.setOptions.getString("password",""));
		comMod.setDir(ComMod.setOptions.getString("dir","demo"));      
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recounting on every resume keeps the pending-file summary current after the user returns
		// from other screens.
		getInfoSend();
		TextView textInfoIS2= findViewById(R.id.textInfoIS2); 
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();			    
	    // getActiveNetworkInfo returns null when there is no default network, so the null check
	    // must come before isConnected.
	    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();			 
		if(isConnected){
			 textInfoIS2.setText("Соединение с интернетом работает"+"\n"+activeNetwork.getSubtypeName()+" / "+activeNetwork.getExtraInfo());
		}else{
			 textInfoIS2.setText("Соединение с интернетом отсутствует");
		}
		// Database upload is offered only for org ID 1, where the box is checked again on every
		// resume; for other orgs it is unchecked and hidden, and UploadFilesTask also ignores it.
		if (comMod.getOrgID()==1) {
			cBoxSendDB.setChecked(true);
		}else{
			cBoxSendDB.setChecked(false);
			cBoxSendDB.setVisibility(View.GONE);
		}
		// The photo button is shown only when isOrg2 is true, the same condition getInfoSend and
		// sendFoto use for photos.
		if (comMod.isOrg2()) {
			butStartSendFoto.setVisibility(View.VISIBLE);
		}
		else{
			butStartSendFoto.setVisibility(View.GONE);
		}
	}
	/**
	 * Writes the pending-data summary into infoToSend: photo count first when isOrg2, then the .zz
	 * counts, red when files remain and green when none do. If the output path is not a directory,
	 * the text view is left as it was.
	 */
	private void getInfoSend(){
		// Local text, separate from the info field the upload tasks use for errors.
		String info = "";
		if (comMod.isOrg2()){
			File ff = new File(ComMod.getDirFoto());
			if (ff.isDirectory()) {
				File[] files = ff.listFiles(new MaskEndFilter(".jpg"));
				if (files!=null && files.length>0) {
					info=info+"Фотографии - "+ files.length+"\n";
				}
			}
		}
		File dir = new File(ComMod.getDirOut());
		if (dir.isDirectory()) {
			int zcount=0;
			int zend=0;
			// listFiles returns null on an I/O error, and that case takes the same no-data branch
			// as an empty directory.
			File[] files = dir.listFiles(new MaskEndFilter(".zz"));
			if (files!=null && files.length>0) {
				zcount=files.length;
				// dolg.zz, trust.zz and begin.zz are not orders, so each one found is subtracted
				// from the count; the first two also add a daily-totals line.
				if (new File(ComMod.getDirOut()+"/dolg.zz").exists()) {
					zcount=zcount-1;
					info=info+"Оплаты от клиентов (итоги дня)"+"\n";
				}
				if (new File(ComMod.getDirOut()+"/trust.zz").exists()) {
					zcount=zcount-1;
					info=info+"Список доверенностей  (итоги дня)"+"\n";
				}
				if (new File(ComMod.getDirOut()+"/begin.zz").exists())  { zcount=zcount-1; }
				// end.zz is subtracted through zend in the expression below. Example: a.zz, b.zz,
				// dolg.zz, begin.zz and end.zz give 5, minus 1 for dolg, minus 1 for begin, then 3
				// - 1 = 2 orders shown.
				if (new File(ComMod.getDirOut()+"/end.zz").exists())  { zend=1; }
				info=info+"Заказов к отправке - "+(zend==0 ? zcount : zcount-1 ) +".\n" +
						"\n"+"Количество файлов к отправке больше нуля, отправку следует повторить."; 
				// Red text flags that files remain and the send should be repeated.
				infoToSend.setText(info);
				infoToSend.setTextColor(Color.parseColor("#FF0000"));
				infoToSend.setText(info);
			}else
			{
				info=info+"Данных для отправки нет";
				infoToSend.setText(info);
				infoToSend.setTextColor(Color.parseColor("#008000"));
			}

		}
		
	}
	/**
	 * Shared click handler for both buttons; the view id chooses the action.
	 */
	public void butStartSendOnClick(View v){
		switch (v.getId()) {
		case R.id.butStartSend:
			info="";
			// Both tasks start together and run independently; only UploadFilesTask clears
			// flagLoad when it finishes.
			if (!flagLoad) {
				flagLoad=true;
				new UploadFilesTask().execute();
			    // The control GET carries the app version, the selected server, user, dir, device
			    // identifiers and org values as query parameters; its result is never shown.
			    new SendControlTask().execute("http://monitor.vendor.example/and_ind.php?ver="+this.getVersionName()+"&ip="+
			    comMod.getServer(cBoxUseServer2.isChecked())+"&name="+comMod.getUser()+"&dir="+comMod.getDir()+"&sn="+
			    comMod.getDevID()+"_"+comMod.getDevIMEI()+"_"+comMod.getAndroidID()+
			    "&org="+comMod.getLicNameE()+"&orgid="+comMod.getOrgID()+"&sn1="+comMod.getDevID()+"&sn2="+comMod.getDevIMEI()+"&sn3="+comMod.getAndroidID());
			}
			break;
		case R.id.butStartSendFoto:
			// After sendFoto this case falls through to default, which only breaks.
			sendFoto();
		default:
			break;
		}

	}
	/**
	 * Returns the package's versionName, or an empty string if the lookup throws.
	 */
	private String getVersionName(){
		String verName = "";
		try {
			  verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				verName = "";
			}
		return verName;
	  }

	/**
	 * Loads the PhotoFTP settings from the options table, then queues one SendFTPTask per
	 * non-empty .jpg in the photo directory and deletes empty ones. Nothing is sent when isOrg2 is
	 * false or no PhotoFTPServer value was found.
	 */
	private  void sendFoto() {
		// ftpserver,port,ftpUser,ftpPassword
		String ftpServer="",ftpPort="",ftpUser="",ftpPass="",ftpDir="";
		if (comMod.isOrg2()) {
			if (MyDB.isOpen()) {
				// The LIKE prefix selects every PhotoFTP row; each row is then matched by exact
				// name ignoring case, and other names are skipped. If a name appears twice, the
				// later row wins.
				Cursor cursor = MyDB.query("options", null,  "("+"pname"+" like ?)", new String[] {"PhotoFTP%"}, null, null, null);
				if (cursor != null) {
					for  (int i=0; i<cursor.getCount();i++){
						String pname = "";
						cursor.moveToPosition(i);
						pname = cursor.getString(cursor.getColumnIndexOrThrow("pname"));
						if (pname.equalsIgnoreCase("PhotoFTPServer")) ftpServer = cursor.getString(cursor.getColumnIndexOrThrow("pval"));
						if (pname.equalsIgnoreCase("PhotoFTPPort")) ftpPort=cursor.getString(cursor.getColumnIndexOrThrow("pval"));
						if (pname.equalsIgnoreCase("PhotoFTPUser")) ftpUser=cursor.getString(cursor.getColumnIndexOrThrow("pval"));
						if (pname.equalsIgnoreCase("PhotoFTPPassword")) ftpPass=cursor.getString(cursor.getColumnIndexOrThrow("pval"));
						if (pname.equalsIgnoreCase("PhotoFTPDir")) ftpDir=cursor.getString(cursor.getColumnIndexOrThrow("pval"));
					}
					cursor.close();
				} 			
			}
			File ff = new File(ComMod.getDirFoto());
			// An empty server means the FTP settings are absent, so the photos stay on the device.
			if (ff.isDirectory() && !ftpServer.equalsIgnoreCase("")){
				File[] files = ff.listFiles(new MaskEndFilter(".jpg"));
				if (files!=null) {
					for (File file : files) {
						if (file.exists() && file.length()>0) {
							Log.i("foto getAbsolutePath", file.getAbsolutePath()+" "+ftpServer+" "+ftpUser+" "+ftpDir);
		 					// The argument order must match the params indices read in
		 					// SendFTPTask.doInBackground. Each file gets its own task, so uploads
		 					// may overlap.
		 					new SendFTPTask().execute(file.getAbsolutePath(),ftpServer,ftpPort,ftpUser,ftpPass,ftpDir); 	
						}	
						// Zero-length photos are deleted rather than uploaded.
						if (file.exists() && file.length()==0) file.delete();
					}
				}
			}
		}
	}

	/**
	 * Background upload of every .zz file in the output directory, plus the zipped database when
	 * requested. doInBackground returns false if any file failed, and onPostExecute reports that
	 * with the collected info text.
	 */
	public class UploadFilesTask extends AsyncTask<String, Integer, Boolean> {
		private TextView tvInfo;
		/**
		 * Running count of attempted files, published as the step number.
		 */
		private int step=0;
		/**
		 * Copied from the checkbox in onPreExecute, on the UI thread, before doInBackground runs.
		 */
		private Boolean flagSendDB=false;

		@Override
		public void onPreExecute() {
			tvInfo = findViewById(R.id.textInfoSend);
			info="";
			tvInfo.setText(info);
			// The send button stays unclickable until onPostExecute.
			butStartSend.setClickable(false);
			if (comMod.getOrgID()==1) {
				flagSendDB=cBoxSendDB.isChecked();
			}else {
				flagSendDB=false;
			}
		}
		@Override	
		public  void onProgressUpdate(Integer... progress) {
			// progress[1] is the step number; progress[0] is the first published value, which
			// doInBackground always passes as 0.
			tvInfo.setText("(Шаг "+progress[1].toString()+") "+progress[0].toString());
		}
		@Override
		public  void onPostExecute(Boolean result) {
				if (result) {
					tvInfo.setText("Отправка успешно завершена"+"\n"+info);
				}else{
					tvInfo.setText("Ошибка при отправке"+"\n"+info);
				}
				// Clearing flagLoad and re-enabling the button lets a new batch start; getInfoSend
				// then recounts what is still pending.
				flagLoad=false;
				SendToServer.this.butStartSend.setClickable(true);
				getInfoSend();
		}
		
		@Override
		public  Boolean doInBackground(String... params) {
			// r starts true and turns false on the first failed or throwing file, but the loop
			// goes on, so later files are still tried.
			boolean r = true;
			File ff = new File(ComMod.getDirOut());
			if (ff.isDirectory()) {
				File[] files = ff.listFiles(new MaskEndFilter(".zz")); 
				if (files!=null) {
					for (File file : files) {
						if (file.exists()) {
							step++;
							publishProgress(0,step);
							String filePath = file.getPath();
							try {
								// A file is deleted only when uploadFile reports success, so
								// failed files stay for the next attempt and keep the summary red.
								if (uploadFile(filePath,false)) file.delete();
								else r=false;
							}catch (Exception e) {
								info=info+e.toString()+"\n";
								r=false;
							}
							parseCount=parseCount+1;
						}	
					}//end for
				}	
			}
			// The database is sent only for org ID 1 with the box checked; its outcome never
			// changes r, and any exception here is swallowed.
			try {
				if (comMod.getOrgID()==1 && flagSendDB ) {
					sendDB();
					File fzipDB=new File(ComMod.getDirOutDB()+"/"+DBHelper.DB_NAME+".zip");
					// sendDB logs failures instead of throwing, so the zip's existence is checked
					// before it is uploaded.
					if (fzipDB.exists())	uploadFile(ComMod.getDirOutDB()+"/"+DBHelper.DB_NAME+".zip",false);
				}
			} catch (Exception e) {}
			
			return r;
		}
		
		/**
		 * Picks the route by org ID. ID 2 goes to MyUploadFile, with a foto subdirectory when
		 * fFoto is set. IDs 1, 3 to 12 and 14 to 17 post to the configured server. Every other ID,
		 * including 13, 101 and 102, uses the fixed endpoint in uploadFile0. fFoto matters only
		 * for org 2.
		 */
		public boolean uploadFile(String outfile,Boolean fFoto) {
			boolean r=false;
			int orgID=comMod.getOrgID(); 
			switch (orgID) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
				r=uploadFile1(outfile);
				break;
			case 2: r=uploadFile2(outfile,fFoto);
				break;
			case 101:
			case 102:
			default: r= uploadFile0(outfile);
				break;
			}
			return r;
		}
		/**
		 * Same multipart POST as uploadFile1, but to a fixed URL with fixed un and pas fields
		 * instead of the configured server and user; dir still comes from settings.
		 */
		public boolean uploadFile0(String outfile) {
				boolean r=true;
				String url="http://m3.vendor.example/index.php";
				String userName="sample-login";
				String userPass="PASSWORD_PLACEHOLDER";
				String dir2=comMod.getDir();
				File f = new File(outfile);
				String boundary="hren-na-rilo";
				StringBuffer memo = new StringBuffer();
				StringBuffer endString = new StringBuffer();
				String sSource="";

				try {
						// open a URL connection to the Servlet
						URL urlreq = new URL(url);
						HttpURLConnection conn = (HttpURLConnection)urlreq.openConnection();
						conn.setRequestMethod("POST");
						conn.setUseCaches(false);
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setAllowUserInteraction(false);
						conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 1.6; en-us; eeepc Build/Donut) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1");
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=\""+boundary+'"');
						conn.setRequestProperty("Connection", "Keep-Alive");
						// The body opens with two newlines, then one part per form field, each
						// starting with the boundary line and ending with a bare LF.
						memo.append('\n');
						memo.append('\n');
						memo.append("--"+(boundary)+'\n');
						memo.append("Content-Disposition: form-data; name=\"un\"");
						memo.append('\n');
						memo.append('\n');
						memo.append(userName);
						memo.append('\n');
						memo.append("--"+(boundary)+'\n');
						memo.append("Content-Disposition: form-data; name=\"pas\"");
						memo.append('\n');
						memo.append('\n');
						memo.append(userPass);
						memo.append('\n');
						memo.append("--"+(boundary)+'\n');
						memo.append("Content-Disposition: form-data; name=\"dir\"");
						memo.append('\n');
						memo.append('\n');
						memo.append(dir2);
						memo.append('\n');
						memo.append("--"+(boundary)+'\n');
						memo.append("Content-Disposition: form-data; name=\"file\"");
						memo.append('\n');
						memo.append('\n');
						memo.append(f.getName());
						memo.append('\n');
						memo.append("--"+(boundary)+'\n');
						memo.append("Content-Disposition: form-data; name=\"action\"");
						memo.append('\n');
						memo.append('\n');
						memo.append("put");
						memo.append('\n');
					    memo.append("--"+boundary+'\n');
					    memo.append("Content-Disposition: form-data; name=\"did\"");
					    memo.append('\n');
					    memo.append('\n');
					    memo.append(comMod.getDevID());
					    memo.append('\n');
					    memo.append("--"+boundary+'\n');
					    memo.append("Content-Disposition: form-data; name=\"imei\"");
					    memo.append('\n');
					    memo.append('\n');
					    memo.append(comMod.getDevIMEI());
					    memo.append('\n');
					    memo.append("--"+boundary+'\n');							
					    memo.append("Content-Disposition: form-data; name=\"aid\"");
					    memo.append('\n');
					    memo.append('\n');
					    memo.append(comMod.getAndroidID());
					    memo.append('\n');
						memo.append("--"+(boundary)+'\n');
						memo.append("Content-Disposition: form-data; name=\"userfile\"; filename=\""+f.getName()+"\"");
						memo.append('\n');
						memo.append("Content-Type: application/octet-stream");
						memo.append('\n');
						memo.append('\n');
						// read the file into bytes
						int len=(int) f.length();
						// The whole file is held in memory, with its length cast to int; one read
						// call is made, and bytesRead, not len, is used for every later length.
						FileInputStream fis = new FileInputStream(f);
						byte[] fileBytes = new byte[len];
						int bytesRead = fis.read(fileBytes);
						fis.close();
                		// bytes for the end of the request
						endString.append('\n');
						endString.append("--"+(boundary) + "--"+'\n');
						endString.append('\n');
						
						// Content-Length adds the UTF-8 size of the header text, the bytes read
						// and the trailer's char count; that count equals its byte count because
						// the trailer is ASCII and writeBytes writes one byte per char.
						int totalLen=memo.toString().getBytes("UTF-8").length+bytesRead+endString.toString().length();

						conn.setRequestProperty("Content-Length",String.valueOf(totalLen));
						// Each call overwrites postlog.txt with a copy of the body in which the
						// pas value is masked as three asterisks.
						File postlog=new File(ComMod.getDirLog()+"/postlog.txt");
						DataOutputStream	dostream_log=new DataOutputStream(new FileOutputStream(postlog)); 
						conn.connect();
						DataOutputStream dostream = new DataOutputStream(conn.getOutputStream());
                        
						dostream.write(memo.toString().getBytes("UTF-8"));
						dostream_log.write(memo.toString().replace("name=\"pas\"\n\n"+userPass+"\n", "name=\"pas\"\n\n***\n").getBytes("UTF-8")); 
						dostream.write(fileBytes, 0, bytesRead);
						dostream_log.write(fileBytes, 0, bytesRead);
						dostream.writeBytes(endString.toString());
						dostream_log.writeBytes(endString.toString());
						dostream.flush();
						dostream.close();
						dostream_log.flush();
						dostream_log.close();
						int rc = conn.getResponseCode();
						conn.getResponseMessage();
						switch (rc) {
						case HttpURLConnection.HTTP_OK: {
							InputStream responseDataStream = conn.getInputStream();
							final InputStreamReader inputReader = new InputStreamReader(responseDataStream,"UTF-8");
							StringBuffer ResponseText = new StringBuffer();
							int chInt;
							while ((chInt=inputReader.read())!= -1) {
								ResponseText.append((char)chInt) ;
							}
							sSource = ResponseText.toString();
							// Success needs HTTP 200 and a response body containing OK in any
							// letter case.
							r= (sSource.toUpperCase().contains("OK"))?true:false;
							return r;
						}
						// Any other status counts as failure, with a fixed no-reply message.
						default: sSource="сервер не ответил";
						r=false;
						break;
						}
				} catch (MalformedURLException u) {
					sSource="MalformedURLException:"+u.getMessage();
					r=false;
				} catch (IOException m) {
					sSource="IOException:"+m.getMessage();
					r=false;
				}catch  (Exception e) {
					sSource="Exception:"+e.getMessage();
					r=false;
				}
				// The failure reason goes only to standard output, not to the info text.
				System.out.print(sSource);
				return r;
		}
		/**
		 * Posts one file as multipart/form-data to index.php on the server chosen by the server2
		 * checkbox. The parts are user, password, dir, file name, action put and three device IDs,
		 * followed by the file itself as userfile. Returns true only when the server answers 200
		 * with OK in the body; every exception returns false.
		 */
		public boolean uploadFile1(String outfile) {
			boolean r=true;
			String url ="";
			String userName="";
			String userPass="";
			String dir2="";
			// The checkbox is read on each call from the background thread, so toggling it during
			// a batch changes the server for the remaining files.
			url="http://"+comMod.getServer(cBoxUseServer2.isChecked())+"/index.php";
			userName=comMod.getUser();
			userPass=comMod.getPassword();
			dir2=comMod.getDir();
			File f = new File(outfile);
			String boundary="hren-na-rilo";

			StringBuffer memo = new StringBuffer();
			StringBuffer endString = new StringBuffer();
			String sSource="";
			try {
					
					// open a URL connection to the Servlet
					URL urlreq = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)urlreq.openConnection();
					
					conn.setRequestMethod("POST");
					conn.setUseCaches(false);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setAllowUserInteraction(false);
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 1.6; en-us; eeepc Build/Donut) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=\""+boundary+'"');
					conn.setRequestProperty("Connection", "Keep-Alive");
					memo.append('\n');
					memo.append('\n');
					
					memo.append("--"+(boundary)+'\n');
					memo.append("Content-Disposition: form-data; name=\"un\"");
					memo.append('\n');
					memo.append('\n');
					memo.append(userName);
					memo.append('\n');

					memo.append("--"+(boundary)+'\n');
					memo.append("Content-Disposition: form-data; name=\"pas\"");
					memo.append('\n');
					memo.append('\n');
					memo.append(userPass);
					memo.append('\n');

					memo.append("--"+(boundary)+'\n');
					memo.append("Content-Disposition: form-data; name=\"dir\"");
					memo.append('\n');
					memo.append('\n');
					
					memo.append(dir2);
					memo.append('\n');
					
					memo.append("--"+(boundary)+'\n');
					memo.append("Content-Disposition: form-data; name=\"file\"");
					memo.append('\n');
					memo.append('\n');
					memo.append(f.getName());
					memo.append('\n');
					
					memo.append("--"+(boundary)+'\n');
					memo.append("Content-Disposition: form-data; name=\"action\"");
					memo.append('\n');
					memo.append('\n');
					memo.append("put");
					memo.append('\n');
					
				    memo.append("--"+boundary+'\n');
				    memo.append("Content-Disposition: form-data; name=\"did\"");
				    memo.append('\n');
				    memo.append('\n');
				    memo.append(comMod.getDevID());
				    memo.append('\n');
				    memo.append("--"+boundary+'\n');
				    memo.append("Content-Disposition: form-data; name=\"imei\"");
				    memo.append('\n');
				    memo.append('\n');
				    memo.append(comMod.getDevIMEI());
				    memo.append('\n');
				    memo.append("--"+boundary+'\n');
				
				    memo.append("Content-Disposition: form-data; name=\"aid\"");
				    memo.append('\n');
				    memo.append('\n');
				    memo.append(comMod.getAndroidID());
				    memo.append('\n');
					
					
					memo.append("--"+(boundary)+'\n');
					memo.append("Content-Disposition: form-data; name=\"userfile\"; filename=\""+f.getName()+"\"");
					memo.append('\n');
					memo.append("Content-Type: application/octet-stream");
					memo.append('\n');
					memo.append('\n');
		
					// read the file into bytes
					int len=(int) f.length();
					
					FileInputStream fis = new FileInputStream(f);
					byte[] fileBytes = new byte[len];
					int bytesRead = fis.read(fileBytes);
					fis.close();
            		// bytes for the end of the request
					endString.append('\n');
					endString.append("--"+(boundary) + "--"+'\n');
					endString.append('\n');
					
					int totalLen=memo.toString().getBytes("UTF-8").length+bytesRead+endString.toString().length();
					conn.setRequestProperty("Content-Length",String.valueOf(totalLen));
					
					File postlog=new File(ComMod.getDirLog()+"/postlog.txt");
					DataOutputStream	dostream_log=new DataOutputStream(new FileOutputStream(postlog)); 
					
					conn.connect();
					DataOutputStream dostream = new DataOutputStream(conn.getOutputStream());
                    
					dostream.write(memo.toString().getBytes("UTF-8"));
					// The replace masks the password only where it appears exactly as the pas
					// part's value.
					dostream_log.write(memo.toString().replace("name=\"pas\"\n\n"+userPass+"\n", "name=\"pas\"\n\n***\n").getBytes("UTF-8"));

					dostream.write(fileBytes, 0, bytesRead);
					dostream_log.write(fileBytes, 0, bytesRead);
					
					dostream.writeBytes(endString.toString());
					dostream_log.writeBytes(endString.toString());

					dostream.flush();
					dostream.close();
					dostream_log.flush();
					dostream_log.close();
					
					int rc = conn.getResponseCode();
					conn.getResponseMessage();
					
					switch (rc) {
					case HttpURLConnection.HTTP_OK: {
						InputStream responseDataStream = conn.getInputStream();
						final InputStreamReader inputReader = new InputStreamReader(responseDataStream,"UTF-8");
						StringBuffer ResponseText = new StringBuffer();
						int chInt;
						while ((chInt=inputReader.read())!= -1) {
							ResponseText.append((char)chInt) ;
						}
						sSource = ResponseText.toString();
						r= (sSource.toUpperCase().contains("OK"))?true:false;
						return r;
					}
					default: sSource="сервер не ответил";
					r=false;
					break;
					}
			} catch (MalformedURLException u) {
				sSource="MalformedURLException:"+u.getMessage();
				r=false;
			} catch (IOException m) {
				sSource="IOException:"+m.getMessage();
				r=false;
			}catch  (Exception e) {
				sSource="Exception:"+e.getMessage();
				r=false;
			}
			System.out.print(sSource);
			return r;
	}
		
		/**
		 * Org 2 route: hands the server root URL, with no index.php, plus credentials and dir, or
		 * dir/foto when fFoto is true, to MyUploadFile.uploadFile2.
		 */
		public boolean uploadFile2(String outfile,Boolean fFoto) {
			String url ="";
			String userName="";
			String userPass="";

			
			url="http://"+comMod.getServer(cBoxUseServer2.isChecked());
			userName=comMod.getUser();
			userPass=comMod.getPassword();
			return MyUploadFile.uploadFile2(url, userName, userPass, fFoto?comMod.getDir()+"/foto":comMod.getDir(), outfile);
		} //uploadfile2
		
	} //uploadfilestask
	/**
	 * Copies the database file from ComMod.localDirDB into the DB output directory, then zips that
	 * copy into DB_NAME.zip as one entry named DB_NAME. The old copy and zip are deleted first, so
	 * a failed copy leaves no zip for UploadFilesTask to send.
	 */
	private void sendDB () {
		File fcopyDB=new File(ComMod.getDirOutDB()+"/"+DBHelper.DB_NAME);
		if (fcopyDB.exists()) fcopyDB.delete();
		File fzipDB=new File(ComMod.getDirOutDB()+"/"+DBHelper.DB_NAME+".zip");
		if (fzipDB.exists()) fzipDB.delete();
		try {
			Log.i("zipDB", "Copy Ok 0");
			String inFileName = ComMod.localDirDB+"/"+DBHelper.DB_NAME;
			InputStream fis = new FileInputStream(inFileName);
			String outFileName = ComMod.getDirOutDB()+"/"+DBHelper.DB_NAME;
			OutputStream fos = new FileOutputStream(outFileName);
			byte[] buffer = new byte[8192]; 
			int length; // чтение из fis в buffer.
            // read returns -1 at end of file, and the > 0 test stops the loop there.
            while ((length = fis.read(buffer)) > 0 )
               { 
                // запись из buffer в fos
            	fos.write(buffer, 0, length);
                }
            fos.flush();
            fos.close();
            fis.close();				
			Log.i("zipDB", "Copy Ok 1");
		}catch  (IOException e) {Log.i("zipDB", "Copy NotOk 1");}
		Log.i("zipDB", "Copy XZ 2");
        // сжатие 
		try	{
                   InputStream Fin = new FileInputStream(ComMod.getDirOutDB()+"/"+DBHelper.DB_NAME);
                   FileOutputStream Fout = new FileOutputStream(ComMod.getDirOutDB()+"/"+DBHelper.DB_NAME+".zip");
                   ZipOutputStream Zout = new ZipOutputStream(new BufferedOutputStream(Fout));
                try {
                        ZipEntry ze = new ZipEntry(DBHelper.DB_NAME);
                        Zout.putNextEntry(ze);
                        byte[] blokBuf = new byte[8192];
                        int blokLen=0;
                        // The do-while reads 8 KB blocks until read returns -1; that last pass
                        // writes nothing.
                        do {
                        	Log.i("zipDB", "zip Ok -1");
                            blokLen = Fin.read(blokBuf);
                            if (blokLen > 0) Zout.write(blokBuf,0,blokLen);
                            Log.i("zipDB", "zip "+blokLen);
                        	}while (blokLen>0);
                        	Log.i("zipDB", "zip Ok 0");
                        	Zout.closeEntry();
                        	Log.i("zipDB", "zip Ok 1");
                }finally	{
                   Zout.close();
                   Fin.close();
                   Log.i("zipDB", "zip Ok 2");
                }
		} catch  (IOException e) {	Log.i("zipDB", "zip NotOk 2");}
	}

/**
 * Uploads one photo by FTP and deletes it locally only when storeFile succeeds; errors are logged
 * and appended to info. The photo button is disabled in onPreExecute and enabled again when the
 * task ends.
 */
public class SendFTPTask extends AsyncTask<String, Integer, Boolean> {
    private TextView tvInfo;
	@Override
    public void onPreExecute() {
		tvInfo= findViewById(R.id.textInfoSend);
		tvInfo.setText("Отправка фотографии");
		SendToServer.this.butStartSendFoto.setClickable(false);
		
	}
	@Override
    public  void onProgressUpdate(Integer... progress) {
    }
    @Override
    public  void onPostExecute(Boolean result) {
		tvInfo.setText("Отправка фотографии завершена");
		SendToServer.this.butStartSendFoto.setClickable(true);
		getInfoSend();
    }
    @Override
    public  Boolean doInBackground(String... params) {
    	// params holds the path, server, port, user, password and dir in that order, as sendFoto
    	// passes them.
    	return  sendToFTPServer(params[0],params[1],params[2],params[3],params[4],params[5]);
    }
    private Boolean sendToFTPServer(String outfile,String ftpServer,String ftpPort,String ftpUser,String ftpPass,String ftpDir){
    	try {
    		File file = new File(outfile);
			Log.i("foto 01", file.getName());
			FTPClient client = new FTPClient();
			// An empty or non-numeric port makes parseInt throw, which is caught below and returns
			// false.
			client.connect(InetAddress.getByName(ftpServer),Integer.parseInt(ftpPort));
			client.login(ftpUser, ftpPass);
			// каталог на сервере
			client.changeWorkingDirectory(ftpDir);
			// Binary mode keeps the JPEG bytes unchanged; passive mode has the client open the
			// data connection.
			client.setFileType(FTP.BINARY_FILE_TYPE); 
			BufferedInputStream is =new BufferedInputStream(new FileInputStream(file)); 
			client.enterLocalPassiveMode();
			boolean stored = client.storeFile(file.getName(), is); 
			is.close();
			client.logout();
			client.disconnect();
			Log.i("foto 02", file.getName());
			// Logout and disconnect run before the stored check, so the session is closed whether
			// or not the file was accepted.
			if (!stored) return false;
			file.delete();
		} catch (Exception e) {
			Log.i("foto ", e.toString());
			SendToServer.this.info=SendToServer.this.info+e.toString()+"\n";
			return false;
		}
    	return true;
    }
}	// SendFTPTask
/**
 * Fire-and-forget GET: a boolean result is returned, but onPostExecute does nothing with it.
 */
public class SendControlTask extends AsyncTask<String, Integer, Boolean> {
    @Override
    public void onPreExecute() {
	}
	@Override
    public  void onProgressUpdate(Integer... progress) {
    }
    @Override
    public  void onPostExecute(Boolean result) {
    }
    @Override
    public  Boolean doInBackground(String... params) {
    	return  sendToServer(params[0]);
    }
    private Boolean sendToServer(String sUrl){
    	HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(sUrl);
        HttpResponse response;
        int code;
        try {
	        	response = httpClient.execute(httpGet);
	            code  = response.getStatusLine().getStatusCode();
	            // Only status 200 counts as success; any exception returns false.
	            return (code == HttpStatus.SC_OK);
        } catch (ClientProtocolException e) { return false; } catch (Exception e) { return false; }
    }
}
}
