/*
 * Sends one local file to the configured server as a multipart POST and reports success as a
 * boolean. uploadFile reads server, user, password and dir from ComMod.setOptions, runs
 * uploadFile2 on a one-thread executor and blocks on its result. uploadFile2 builds the text
 * fields in memory, reads the whole file, writes fields, file bytes and closing boundary both to
 * the connection and to postlog.txt with the password masked, and returns true only on HTTP 200.
 */
package ru.dorvevio.mobilsa;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads one file to the organisation-2 server, as SendToServer does, with the connection
 * settings from ComMod.setOptions. The callers are on the UI thread, so the request runs on a
 * worker thread and the call waits for its result.
 */
public class MyUploadFile {

	/**
	 * Blocks the calling thread until the upload ends; uploadFile2 catches its own exceptions and
	 * returns false, so a throw here comes from the executor itself.
	 */
	public boolean uploadFile(final String outfile) throws Exception {
		final String url="http://"+ComMod.setOptions.getString("server","");
		final String userName=ComMod.setOptions.getString("user","");
		final String userPass=ComMod.setOptions.getString("password","");
		final String dir=ComMod.setOptions.getString("dir","demo");
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(() -> uploadFile2(url, userName, userPass, dir, outfile)).get();
		} finally {
			// Shutdown in finally lets the worker thread end whether get() returns or throws.
			executor.shutdown();
		}
	}

	// multipart "hren-na-rilo": login, pw, dir, file, action=put and the file as userfile9; true on HTTP 200
	public static boolean uploadFile2(String url, String userName, String userPass, String dir, String outfile) {
		// Every catch and the non-200 branch set r false; it stays true only through the 200
		// branch.
		boolean r=true;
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
				// The body opens with two bare newlines before the first boundary; they are part
				// of memo and so of Content-Length.
				memo.append('\n');
				memo.append('\n');
				
				// Each field is a boundary line, a disposition line, a blank line and the value,
				// with bare \n line ends.
				memo.append("--"+(boundary)+'\n');
				memo.append("Content-Disposition: form-data; name=\"login\"");
				memo.append('\n');
				memo.append('\n');
				memo.append(userName);
				memo.append('\n');

				memo.append("--"+(boundary)+'\n');
				memo.append("Content-Disposition: form-data; name=\"pw\"");
				memo.append('\n');
				memo.append('\n');
				memo.append(userPass);
				memo.append('\n');

				memo.append("--"+(boundary)+'\n');
				memo.append("Content-Disposition: form-data; name=\"dir\"");
				memo.append('\n');
				memo.append('\n');
				memo.append(dir);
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

				memo.append("--"+(boundary)+'\n');
				// The file part carries only the file's name, the same name sent in the "file"
				// field above.
				memo.append("Content-Disposition: form-data; name=\"userfile9\"; filename=\""+f.getName()+"\"");
				memo.append('\n');
				memo.append("Content-Type: application/octet-stream");
				memo.append('\n');
				memo.append('\n');
	
				// read the file into bytes
				int len=(int) f.length();
				
				// The file is read with a single read into an array of its length; bytesRead, not
				// len, is what gets counted and sent.
				FileInputStream fis = new FileInputStream(f);
				byte[] fileBytes = new byte[len];
				int bytesRead = fis.read(fileBytes);
				fis.close();
            		// bytes for the end of the request
				endString.append('\n');
				endString.append("--"+(boundary) + "--"+'\n');
				endString.append('\n');
				
				// Content-Length is the UTF-8 size of the fields plus the file bytes plus the end
				// part; endString is ASCII, so its char count is its byte count, 19 here. E.g. 400
				// field bytes and a 1000-byte file give 1419.
				int totalLen=memo.toString().getBytes("UTF-8").length+bytesRead+endString.toString().length();
				conn.setRequestProperty("Content-Length",String.valueOf(totalLen));
				
				// postlog.txt is overwritten on each upload with the body as sent.
				File postlog=new File(ComMod.getDirLog()+"/postlog.txt");
				DataOutputStream	dostream_log=new DataOutputStream(new FileOutputStream(postlog)); 
				
				conn.connect();
				DataOutputStream dostream = new DataOutputStream(conn.getOutputStream());
                    
				dostream.write(memo.toString().getBytes("UTF-8"));
				// The replace matches the exact pw field text, so the log shows *** in place of
				// the password.
				dostream_log.write(memo.toString().replace("name=\"pw\"\n\n"+userPass+"\n", "name=\"pw\"\n\n***\n").getBytes("UTF-8"));

				dostream.write(fileBytes, 0, bytesRead);
				dostream_log.write(fileBytes, 0, bytesRead);
				
				// writeBytes keeps only the low byte of each char; endString holds only ASCII.
				dostream.writeBytes(endString.toString());
				dostream_log.writeBytes(endString.toString());

				dostream.flush();
				dostream.close();
				dostream_log.flush();
				dostream_log.close();
				
				// Reading the response code waits for the server's reply to the closed body.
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
					// The reply text and status message go into sSource, which is only printed.
					sSource = ResponseText.toString()+"\n"+conn.getResponseMessage();
					r= true;
				}//only 200
				break;
				// Any status other than 200, redirects included, counts as failure.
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
}
