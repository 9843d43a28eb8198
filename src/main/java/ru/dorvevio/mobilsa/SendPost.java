/*
 * Posts named form fields to a URL and reports success as a Boolean, in three variants.
 * sentPostToServer1 writes a hand-built multipart/form-data body over HttpURLConnection, copies
 * that body to postlog.txt in ComMod's log directory, and succeeds only on HTTP 200 with a reply
 * containing "OK" in any letter case. sentPostToServer2 and sentPostToServer3 send a URL-encoded
 * form through the Apache HttpClient and succeed on status 200 alone. Each method catches any
 * exception and returns false instead of rethrowing.
 */
package ru.dorvevio.mobilsa;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendPost {
	/**
	 * vals holds field names and vars the matching values, paired by index, so vars must be at
	 * least as long as vals.
	 */
	public Boolean sentPostToServer1(String postHttpUri, String[] vals,
			String[] vars) {
		// Boundary string used both in the Content-Type header and as the delimiter before each
		// part.
		String board = "hren-na-rilo";

		StringBuffer result;
		StringBuffer attach = new StringBuffer();
		StringBuffer items = new StringBuffer();
		DataOutputStream dos;
		Boolean res = true;

		char lineEnd = '\n';

		try {
			URL uploadURL = new URL(postHttpUri);
			HttpURLConnection ucon = (HttpURLConnection) uploadURL
					.openConnection();

			ucon.setRequestMethod("POST");
			ucon.setUseCaches(false);
			ucon.setDoOutput(true);
			ucon.setDoInput(true);
			ucon.setAllowUserInteraction(false);

			ucon.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Linux; U; Android 1.6; en-us; eeepc Build/Donut) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1");
			ucon.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=\""
							+ board + '\"');
			ucon.setRequestProperty(
					"Connection", "Keep-Alive");

			// Each part is two newlines, the --boundary line, a Content-Disposition line naming
			// vals[i], a blank line, then vars[i]; for vals {"a"} and vars {"1"} the part is
			// \n\n--board\nContent-Disposition: form-data; name="a"\n\n1\n.
			for (int i = 0; i < vals.length; i++) {
				items.append(lineEnd);
				items.append(lineEnd);
				items.append("--"
						+ board + lineEnd);
				items.append("Content-Disposition: form-data; name=\"" + vals[i]
						+ "\"");
				items.append(lineEnd);
				items.append(lineEnd);
				items.append(vars[i]);
				items.append(lineEnd);
			}

			// The closing delimiter --boundary-- between newlines ends the multipart body.
			attach.append('\n');
			attach.append("--"
					+ board + "--" + lineEnd);
			attach.append('\n');

			// The declared length adds the UTF-8 byte count of the parts to the character count of
			// the closing text, which holds only ASCII characters, so both counts match the bytes
			// written.
			ucon.setRequestProperty(
					"Content-Length",
					String.valueOf((items.toString().getBytes("UTF-8").length + attach
							.toString().length())));
			
			// The log file is overwritten on every call and receives the same bytes as the request
			// body.
			File file=new File (ComMod.getDirLog()+ "/postlog.txt");
			DataOutputStream dosL=new DataOutputStream(new FileOutputStream(file));
			
			// All request headers have to be set before connecting, since they cannot change once
			// the connection is open.
			ucon.connect();

			dos = new DataOutputStream(ucon.getOutputStream());
			dos.write(items.toString().getBytes("UTF-8"));
			dosL.write(items.toString().getBytes("UTF-8"));
			dos.writeBytes(attach.toString());
			dosL.writeBytes(attach.toString());
			dos.flush();
			dos.close();
			
			dosL.flush();
			dosL.close();

			// Reading the response code completes the request; any status other than 200 gives
			// false.
			int rc = ucon.getResponseCode();
			ucon.getResponseMessage();

			if (rc != HttpURLConnection.HTTP_OK) {
				System.out.print("сервер не ответил");
				res = false;
			}

			else {
				InputStream in1 = ucon.getInputStream();

				InputStreamReader is = new InputStreamReader(
						in1, "UTF-8");

				int i;
				result = new StringBuffer("");
				// Reads the reply one character at a time, decoded as UTF-8, until end of stream.
				while ((i = is.read()) != -1)
					result.append((char) i);

				// Upper-casing makes the check case-insensitive, so a reply of "ok" also counts as
				// success.
				String reply = result.toString().toUpperCase();

				if (!reply.contains("OK"))
					res = false;
				else
					res = true;

			}
		} catch (Exception e) {

			String errMsg = "Exception:" + e.getMessage();
			System.out.print(errMsg);
			res = false;
		}

		return res;
	}

	/**
	 * val holds names and var values, paired by index into form pairs.
	 */
	public Boolean sentPostToServer2(String URL, String[] val, String[] var) {

		Boolean flag = false;

		int SizeBlods = 512;

		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(URL);

		try {

			List params = new ArrayList();

			for (int i = 0; i < val.length; i++) {
				params.add(new BasicNameValuePair(val[i], var[i]));

			}

			// Encodes the pairs as application/x-www-form-urlencoded in UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			

			Log.i("send", params.toString());			
			
			// Sends synchronously; the calling thread blocks until the response arrives or an
			// exception is thrown.
			HttpResponse response = httpclient.execute(httppost);

			InputStream is = response.getEntity().getContent();

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			byte[] biffer = new byte[SizeBlods];

			// Drains the reply entity in 512-byte blocks until read returns -1.
			while (true) {

				int bytesRead = is.read(biffer);

				if (bytesRead == -1)
					break;
				bas.write(biffer, 0, bytesRead);

			}

			Log.i("send", response.getStatusLine().getReasonPhrase());			

			// Only status 200 sets flag; any other status leaves it false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				flag=true;
			
		} catch (Exception e) {
			flag=false;
		}
		
	return flag;	
	}
	
	/**
	 * Takes ready-made name-value pairs instead of two parallel arrays and otherwise follows
	 * sentPostToServer2, adding logs of the URL, the pairs and any error.
	 */
	public Boolean sentPostToServer3(String URL, List<NameValuePair> val ) {

		Boolean flag = false;

		int SizeBlods = 512;

		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost = new HttpPost(URL);

		try {

					httppost.setEntity(new UrlEncodedFormEntity(val, "utf-8"));

			Log.i("send 1", URL);			
					
			Log.i("send 1", val.toString());			
			
			HttpResponse response = httpclient.execute(httppost);

			InputStream is = response.getEntity().getContent();

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			byte[] biffer = new byte[SizeBlods];

			while (true) {

				int bytesRead = is.read(biffer);

				if (bytesRead == -1)
					break;
				bas.write(biffer, 0, bytesRead);

			}

			Log.i("send", "3");						
			Log.i("send_status", response.getStatusLine().getReasonPhrase());			

			// A non-200 status leaves flag false and logs the reason phrase.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				flag=true;
			else Log.i("send_error 1", response.getStatusLine().getReasonPhrase());
			
		} catch (Exception e) {
			Log.i("send_error 2", e.toString());
			flag=false;
		}
		
	return flag;	
	
	}	

}
