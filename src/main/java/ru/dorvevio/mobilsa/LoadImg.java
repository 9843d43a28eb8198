/*
 * Downloads images from the configured server in a background task. A button press fixes a start
 * date and builds two URLs; the task then fetches a text list of file names into the list folder
 * and fetches each listed file into the image folder. The fields dat, datL, urlList, urlImg and
 * info are filled on the UI thread and read by the task, and flagLoad blocks a second start until
 * onPostExecute clears it. On success yesterday's date is stored under "imgdat", so the next
 * partial run asks only for images from that date on.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

// Загрузка изображений с сервера
// Выполняем в отдельной задаче

public final class LoadImg extends Activity {
	private final ComMod comMod = new ComMod();
	private Button 		startLoad;
	private CheckBox	cBoxLoadFull;
	private String 		dat="01.01.2011";
	private String 		datL;
	private boolean   	flagLoad=false;
	private Calendar 	beginTime;
	private Calendar	endTime;
	private String		info="";
	private String      urlList;
	private String      urlImg;
	
	/**
	 * Вызывается при создании активити.
	 * Подготовка к загрузке изображений
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);                                

		// The theme has to be set before setContentView for the inflated layout to use it.
		if (ComMod.flagBlack)
			setTheme(android.R.style.Theme);
		setContentView(R.layout.loadimg);
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Элементы экрана
		startLoad = (Button) findViewById(R.id.butStartLoadImg);
		cBoxLoadFull = (CheckBox)findViewById(R.id.cBoxLoadFull);

		// Параметры ...
	    comMod.setServer(ComMod.setOptions.getString("server", ""));
	    comMod.setUser(ComMod.setOptions.getString("user", ""));
	    comMod.setPassword(ComMod.setOptions.getString("password", ""));
	    comMod.setDir(ComMod.setOptions.getString("dir", "demo"));
	}

	// Старт связи с сервером
	public void butStartLoadOnClick(View v) {
		info = "";
		// The guard ignores presses while a task is running; flagLoad is cleared in onPostExecute.
		if (!flagLoad) {
			flagLoad = true;
			// A full load falls back to the earliest default date; otherwise the date saved after
			// the last successful run is used.
			if(cBoxLoadFull.isChecked()){
				dat="01.01.2011"; // загрузим за все годы :)
			} else {
				dat = ComMod.setOptions.getString("imgdat", "01.01.2011");
			}
			// дата загрузки - вчерашний день
			Calendar cal = Calendar.getInstance();
			// Example: a day of 5 and a Calendar month of 2 (zero-based) give "05" and "03" in
			// datL.
			cal.add(Calendar.DAY_OF_MONTH, -1);
			datL=String.format("%02d",cal.get(Calendar.DAY_OF_MONTH))+"."+String.format("%02d",(cal.get(Calendar.MONTH)+1))+"."+String.format("%02d",cal.get(Calendar.YEAR));
			
			// The list URL ends with the start date for the server to filter by; the image URL
			// ends with "&file=", and the task appends each file name to it.
			urlList="http://"+comMod.getServer(false)+"/index.php?un="+comMod.getUser()+"&pas="+comMod.getPassword()+"&dir="+comMod.getDir()+"&action=imglist&did="+comMod.getDevID()+"&imei="+comMod.getDevIMEI()+"&aid="+comMod.getAndroidID()+"&date="+dat;
			urlImg="http://"+comMod.getServer(false)+"/index.php?un="+comMod.getUser()+"&pas="+comMod.getPassword()+"&dir="+comMod.getDir()+"&action=imgget&did="+comMod.getDevID()+"&imei="+comMod.getDevIMEI()+"&aid="+comMod.getAndroidID()+"&file=";
			
		    new DownloadFT().execute();
		}
	}
	
    public class DownloadFT extends AsyncTask<String, Integer, Boolean> {
    	private TextView tvInfo;
    	private int step=1;
        private String infoS = "";
    	
        @Override
        public Boolean doInBackground(String... sParam) {
            Boolean result=false;
 
            step=1;
            // The progress arguments are bytes read, step number and label kind: 0 for the list, 1
            // for an image.
            publishProgress(0, step, 0);
            
            // Загрузка файла список изображений с сервера
            File listFile = new File(ComMod.getDirInList()+"/list.txt");
            // The old list is deleted first, so a list left from an earlier run is never read in
            // its place.
            listFile.delete();
            result=loadFile(ComMod.getDirInList()+"/list.txt", urlList);
            if(result && listFile.exists() && listFile.isFile() && ComMod.getDirImg()!=null){

            	File fTmp;
        	    try {

            		BufferedReader inf = new BufferedReader(new FileReader(ComMod.getDirInList()+"/list.txt"));
            		File imgDir = new File(ComMod.getDirImg()+"/");
            		String str, strTmp;
            		while((str = inf.readLine()) != null){
            			step++;
            			publishProgress(0, step, 1);
            			strTmp=str.trim();
            			// Blank lines and the "." and ".." entries are skipped.
            			if(!strTmp.equalsIgnoreCase(".") && !strTmp.equalsIgnoreCase("..") && !strTmp.equalsIgnoreCase("")){
            				fTmp=new File(ComMod.getDirImg()+"/"+str.trim());
            				// A name that resolves outside the image folder is skipped. A full
            				// load overwrites existing files; otherwise only missing files are
            				// fetched.
            				if(isInsideDir(imgDir, fTmp) && (cBoxLoadFull.isChecked() || !fTmp.exists())){
            					// With &= one failed image makes the whole run fail, but the loop
            					// still goes on to the remaining names.
            					result&=loadFile(ComMod.getDirImg()+"/"+str.trim(), urlImg+str.trim());
            				}
            			}
            		}
            		inf.close();

        	    } catch (IOException e) {
            	    Log.i("Img",e.toString());
            	    result=false;
            	}
            }

            return result;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
			// loadFile sends -1, which matches no case, so the label from the last step stays.
			switch (progress[2]){
				case 0:
            		infoS="список изображений";
					break;
				case 1:
            		infoS="изображение";
					break;
			}
            tvInfo.setText(infoS+" ("+progress[1].toString()+") "+progress[0].toString());
        }

        @Override
        public void onPostExecute(Boolean result) {
        	
            if (result) {
            	tvInfo.setText("Загрузка изображений успешно завершена\n"+info);
            	// The date is saved only on success, so a failed run is retried from the same
            	// date.
            	ComMod.setOptionsEditor.putString("imgdat", datL);  // Сохранение даты загрузки
            	ComMod.setOptionsEditor.commit();
            } else {
            	tvInfo.setText("Ошибка при загрузке\n"+info);
            }
            flagLoad=false;
        	startLoad.setClickable(true);
        	startLoad.setText("Начать загрузку изображений");
 
            endTime = Calendar.getInstance();
            long timeL = endTime.getTimeInMillis()-beginTime.getTimeInMillis();

            tvInfo.append("Время загрузки " + comMod.timeInt(timeL) + "\n");
        }

        @Override
        public void onPreExecute() {
            	tvInfo = (TextView)findViewById(R.id.textInfoLoadImg2);
            	info="";
            	tvInfo.setText(info);
            	startLoad.setClickable(false);
            	startLoad.setText("Загрузка изображений началась ...");
    			
            	// Время старта
    			beginTime = Calendar.getInstance();
        }
        
		/**
		 * Canonical paths resolve ".." and links. The separator is appended so that "/img2/a" is
		 * not taken to be inside "/img".
		 */
		private boolean isInsideDir(File dir, File file) throws IOException {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator))
				dirPath += File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		}

		/**
		 * Returns true only when the whole response has been written to locFile; each error text
		 * is added to info and shown in onPostExecute.
		 */
		public boolean loadFile(String locFile, String urlSt){
			File fF;

            try {
            	
            	URL url = new URL(urlSt);
            	fF = new File(locFile);
            	
            	URLConnection conection = url.openConnection();
            	conection.setRequestProperty("Connection", "close");
            	try (InputStream input = conection.getInputStream();
            			OutputStream output = new BufferedOutputStream(new FileOutputStream(fF))) {

                int size=0;
                byte[] buffer = new byte[1024];
                int rd;
                while((rd = input.read(buffer)) != -1){
                	output.write(buffer, 0, rd);
                	size+=rd;
                	// индикация
        			publishProgress(size, step, -1);
                }
            	}
                return true;
                
            } catch (MalformedURLException E) {
            	info+=E.toString()+"\n";
               	return false;
            } catch (IOException E) {
            	info+=E.toString()+"\n";
               	return false;       	                  
            }
		}
	}
}
