/*
 * Settings screen that shows and edits two server addresses, user, password, directory and three
 * display flags held in the shared ComMod.setOptions store, plus an activation code field. On each
 * resume loadOptions copies stored values into the widgets. activStatus then uses the organization
 * id and the static ComMod.FlagManual to decide whether the text fields are editable and what the
 * activation button and licence line say. Button clicks go through butOnClick: saving writes the
 * widgets back with saveOptions and closes the screen, while activation runs activProg, which may
 * fill the widgets, save them, store "orgid" and reload. The manual-setup toggle and the
 * GetOptions screen are offered only when comMod.isOrg2() is true.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public final class Options extends Activity{
	
	/**
	 * Widgets are bound once in onCreate, and every other method uses them directly, so onCreate
	 * must have run before loadOptions, saveOptions, activProg or activStatus.
	 */
	private EditText server;
	private EditText server2;
	private EditText user;
	private EditText password;
	private EditText dir;
	/**
	 * These check boxes mirror the stored booleans "black", "nocolor" and "long_select"; this
	 * screen only stores them, and the theme itself is chosen from ComMod.flagBlack in onCreate.
	 */
	private CheckBox cBoxBlack;
	private CheckBox cBoxNoColor;
	private CheckBox cBoxLongSelect;
	
	/**
	 * Per-activity helper for the organization id, licence name and isOrg2 check, while manual
	 * mode and the preference store are static on ComMod, so those outlive this instance.
	 */
	private final ComMod comMod = new ComMod(); 
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    // The theme has to be set before setContentView inflates the layout, otherwise the views
	    // are built with the default theme.
	    if (ComMod.flagBlack) setTheme(android.R.style.Theme);
	    setContentView(R.layout.options);
	    server=(EditText)findViewById(R.id.editTextServer);
	    server2=(EditText)findViewById(R.id.editTextServer2);
	    user=(EditText)findViewById(R.id.editTextUser);
	    password=(EditText)findViewById(R.id.editTextPassword);
	    dir=(EditText)findViewById(R.id.editTextDir);
	    cBoxBlack=(CheckBox)findViewById(R.id.cBoxBlack);
	    cBoxNoColor=(CheckBox)findViewById(R.id.cBoxNoColor);
	    cBoxLongSelect=(CheckBox)findViewById(R.id.cBoxLongSelect);
	    // When isOrg2 is false the server-fetch and manual-toggle buttons are removed from the
	    // layout with GONE, matching onCreateOptionsMenu, which then offers no menu.
	    if(!comMod.isOrg2()){
	    	((Button)findViewById(R.id.butGetOfServer)).setVisibility(View.GONE);
	    	((Button)findViewById(R.id.butManual)).setVisibility(View.GONE);
	    }
	    	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reloading on every resume, not only in onCreate, shows whatever is in the store after
		// another screen such as GetOptions has been on top, and also replaces any unsaved text in
		// the fields with the stored values.
		loadOptions();
		activStatus();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false tells Android to show no options menu, so the items handled below are
		// reachable only when isOrg2 is true.
		if(comMod.isOrg2()){
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.options_menu, menu);
			return true;
		}else{
			return false;
		}
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.itemGetOptions:
				startActivity(new Intent().setClass(this, GetOptions.class));
				return true;
			case R.id.itemSetManual:
				// Same toggle as the butManual button; the flag is static, so its state carries
				// over to later instances of this screen until Save or Activate resets it to
				// false.
				ComMod.FlagManual = !ComMod.FlagManual;
				if(ComMod.FlagManual) Toast.makeText(this, "Включена ручная настройка.", Toast.LENGTH_SHORT).show();
				else Toast.makeText(this, "Отключена ручная настройка.", Toast.LENGTH_SHORT).show();
				// Needed so the text fields become editable or read-only at once for the new flag
				// value, since for org id 2 only this flag decides it.
				activStatus();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
    }
	
	/**
	 * Dispatches on the clicked view's id; ids outside the switch only get the keyboard hidden.
	 */
	public void butOnClick(View v){
      
	  // Every click first hides the soft keyboard; the server field's window token is used, which
	  // is the window of this whole activity.
	  InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	  if (inputManager.isActive())inputManager.hideSoftInputFromWindow(server.getWindowToken(), 0);
	        
      switch (v.getId()){
      	case R.id.butManual:
      		ComMod.FlagManual = !ComMod.FlagManual;
			if(ComMod.FlagManual) Toast.makeText(this, "Включена ручная настройка.", Toast.LENGTH_SHORT).show();
			else Toast.makeText(this, "Отключена ручная настройка.", Toast.LENGTH_SHORT).show();
			activStatus();
			break;
      	case R.id.butActiv:
      		// Manual mode is cleared before activation, so activStatus afterwards starts from
      		// read-only fields when the id is 2.
      		ComMod.FlagManual=false;
      		activProg();
      		activStatus();
      		break;
        case R.id.butSave:
        	// saveOptions runs before finish, while the widgets can still be read.
        	ComMod.FlagManual=false;
        	saveOptions();
        	finish();
        	break;
        case R.id.butGetOfServer:
        	startActivity(new Intent().setClass(this, GetOptions.class));
        	break;
      	default:
      		break;  
      } 
    }
    
    public void loadOptions(){
    	server.setText(ComMod.setOptions.getString("server", ""));
    	// A missing "server2" falls back to the stored "server" and only then to an empty string;
    	// e.g. with server "a" stored and no server2 key, both fields show "a".
    	server2.setText(ComMod.setOptions.getString("server2", ComMod.setOptions.getString("server", "")));
    	user.setText(ComMod.setOptions.getString("user", ""));
    	password.setText(ComMod.setOptions.getString("password", ""));
    	// The directory defaults to "demo" when nothing is stored, the same prefix activProg
    	// accepts in its default branch.
    	dir.setText(ComMod.setOptions.getString("dir", "demo"));
    	cBoxBlack.setChecked(ComMod.setOptions.getBoolean("black", false));
    	cBoxNoColor.setChecked(ComMod.setOptions.getBoolean("nocolor", false));
    	cBoxLongSelect.setChecked(ComMod.setOptions.getBoolean("long_select", false));
    }
    
    public void saveOptions(){
    	// Text values are trimmed before storing, so " host " is saved as "host" and the next
    	// loadOptions shows the trimmed text.
    	ComMod.setOptionsEditor.putString( "server", server.getText().toString().trim());
    	ComMod.setOptionsEditor.putString( "server2", server2.getText().toString().trim());
    	ComMod.setOptionsEditor.putString( "user", user.getText().toString().trim());
    	ComMod.setOptionsEditor.putString( "password", password.getText().toString().trim());
    	ComMod.setOptionsEditor.putString( "dir", dir.getText().toString().trim());
    	ComMod.setOptionsEditor.putBoolean( "black", cBoxBlack.isChecked());
    	ComMod.setOptionsEditor.putBoolean( "nocolor", cBoxNoColor.isChecked());
    	ComMod.setOptionsEditor.putBoolean( "long_select", cBoxLongSelect.isChecked());
    	// All eight values go out in one commit; activProg then puts "orgid" and commits again as
    	// a separate batch.
    	ComMod.setOptionsEditor.commit();
    }
    
    // A known activation code fills in the organization's settings when not activated, otherwise deactivates
    public void activProg(){
    	// The code field is read fresh on each call and cleared at the end whichever branch ran.
    	EditText editTextActiv = (EditText)findViewById(R.id.editActivCode);
    	// The value -1 remains when parsing fails, and -1 is no case label, so text such as
    	// "demo1" or "org1021605x" reaches the default branch.
    	int oid = -1;
    	try{
    		// Any exception, including NumberFormatException for non-digits or values beyond int
    		// range, is swallowed and leaves oid at -1.
    		oid = Integer.parseInt(editTextActiv.getText().toString());
    	}catch(Exception e){}
    	
    	// Each listed code works as a toggle: with org id -1 it sets that code's id, fills all
    	// five fields, saves, stores "orgid" and reloads; with any other id it only resets the id
    	// to -1 and stores that. Entering a different listed code while activated therefore
    	// deactivates rather than switching.
    	switch(oid){
    		case 102611:
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(1);
    				server.setText("203.0.113.10");
    				server2.setText("203.0.113.10");
    		    	user.setText("ftpuser");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("dir01");
    		    	// saveOptions reads the widgets, so the setText calls above must come first;
    		    	// loadOptions afterwards shows the trimmed stored values.
    		    	saveOptions();
    		    	// The id is stored under "orgid" here because saveOptions does not write it.
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    			}else{
    				// Deactivation leaves server, user, password and dir as stored; only the id
    				// changes.
    				comMod.setOrgID(-1);
    				ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    				ComMod.setOptionsEditor.commit();
    			}
    		break;
    		case 108511:
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(2);
    				server.setText("203.0.113.20/ftpclient/");
    				server2.setText("203.0.113.20/ftpclient/");
    		    	user.setText("ftpuser");
    		    	password.setText("PASSWORD_PLACEHOLDER_2");
    		    	dir.setText("/pub/SS0019");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }
    		break;
    		case 109713:
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(3);
    				server.setText("droid.client03.example");
    				server2.setText("droid.client03.example");
    		    	user.setText("client03");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("dir03");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }
    		break;
    		case 101614:
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(5);
    				server.setText("hub.vendor.example/client05/");
    				server2.setText("hub.vendor.example/client05/");
    		    	user.setText("client05");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }
    		break;
    		case 102813:
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(4);
    				server.setText("hub.vendor.example/client04/");
    				server2.setText("hub.vendor.example/client04/");
    		    	user.setText("client04");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }
    		break;
    		case 102017: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(12);
    				server.setText("hub.vendor.example/client12/");
    				server2.setText("hub.vendor.example/client12/");
    		    	user.setText("client12");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }
    		break;
    		case 109916: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(9);
    				server.setText("hub.vendor.example/client09/");
    				server2.setText("hub.vendor.example/client09/");
    		    	user.setText("client09");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 201502: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(6);
    				// Empty strings are stored rather than left missing, so loadOptions shows
    				// server2 as empty instead of falling back to server.
    				server.setText("");
    				server2.setText("");
    		    	user.setText("client06");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 201503: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(7);
    				server.setText("");
    				server2.setText("");
    		    	user.setText("client07");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 201803: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(14);
    				server.setText("");
    				server2.setText("");
    		    	user.setText("client14");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 201904: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(15);
    				server.setText("192.168.0.1");
    				// Only the first server is filled here; server2 is saved as an empty string,
    				// which loadOptions shows as is because the key now exists.
    				server2.setText("");
    		    	user.setText("client15");
    		    	password.setText("PASSWORD_PLACEHOLDER_3");
    		    	dir.setText("L1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 201905: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(16);
    				server.setText("");
    				server2.setText("");
    		    	user.setText("client16");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 20150327: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(8);
    				server.setText("");
    				server2.setText("");
    		    	user.setText("client08");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 20161116: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(10);
    				server.setText("");
    				server2.setText("");
    		    	user.setText("client10");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 20161129: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(11);
    				server.setText("");
    				server2.setText("");
    		    	user.setText("client11");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		case 20190619: 
    			if(comMod.getOrgID()==-1){
    				comMod.setOrgID(17);
    				server.setText("hub.vendor.example/client17/");
    				server2.setText("hub.vendor.example/client17/");
    		    	user.setText("client17");
    		    	password.setText("PASSWORD_PLACEHOLDER");
    		    	dir.setText("A1");
    		    	saveOptions();
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    	loadOptions();
    		    }else{
    		    	comMod.setOrgID(-1);
    		    	ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    		    	ComMod.setOptionsEditor.commit();
    		    }  
    		break;
    		default:
    			// The default branch treats the raw text as a directory name and chooses by
    			// prefix; text matching no prefix changes nothing apart from clearing the code
    			// field.
    			String adr = editTextActiv.getText().toString();
    			// Unlike the numbered codes, prefix entries apply whatever the current id and
    			// never toggle; "demo..." always sets the id to -1 and clears server, user and
    			// password.
    			if(adr.startsWith("demo")){
    				server.setText("");
    				server2.setText("");
    				user.setText("");
    				password.setText("");
    				// The whole entered text, e.g. "demo42", becomes the directory, not just the
    				// part after the prefix.
    				dir.setText(adr);
    				saveOptions();
    				comMod.setOrgID(-1);
    				ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    				ComMod.setOptionsEditor.commit();
    				loadOptions();
    			}
    			
    			// These prefix checks are separate ifs, but no text can start with two of the
    			// three prefixes, so at most one applies.
    			if(adr.startsWith("org1012307")){
    				server.setText("");
    				server2.setText("");
    				user.setText("");
    				password.setText("");
    				dir.setText(adr);
    				saveOptions();
    				comMod.setOrgID(101);
    				ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    				ComMod.setOptionsEditor.commit();
    				loadOptions();
    			}
    			
    			if(adr.startsWith("org1021605")){
    				server.setText("");
    				server2.setText("");
    				user.setText("");
    				password.setText("");
    				dir.setText(adr);
    				saveOptions();
    				comMod.setOrgID(102);
    				ComMod.setOptionsEditor.putInt("orgid", comMod.getOrgID());
    				ComMod.setOptionsEditor.commit();
    				loadOptions();
    			}
    			
    		break;
    	}
    	// Cleared after every branch, including unmatched input, so the next tap needs the code
    	// typed again.
    	editTextActiv.setText("");
    }
    
    /**
     * Sets editability and the activation labels from the current id and manual flag; nothing is
     * written to storage here.
     */
    public void activStatus(){
    	
    	Log.i("status", " start");
    	// Fields are read-only (not focusable) when not activated; with id 2 they follow
    	// ComMod.FlagManual, and any other activated id leaves them editable.
    	if(comMod.getOrgID()==-1){
    		server.setFocusable(false);
    		server2.setFocusable(false);
    		user.setFocusable(false);
    		password.setFocusable(false);
    		dir.setFocusable(false);
    	}else {
    		if(comMod.getOrgID()==2){
    			Log.i("Askon", " 1");
    			if(ComMod.FlagManual) {
    				server.setFocusable(true);
    				server2.setFocusable(true);
    				user.setFocusable(true);
    				password.setFocusable(true);
    				dir.setFocusable(true);
    				Log.i("Askon", " On");
    			}else{
    				server.setFocusable(false);
    				server2.setFocusable(false);
    				user.setFocusable(false);
    				password.setFocusable(false);
    				dir.setFocusable(false);
    				Log.i("Askon", " Off");
    			}
    		}else{
    			server.setFocusable(true);
    			server2.setFocusable(true);
        		user.setFocusable(true);
        		password.setFocusable(true);
        		dir.setFocusable(true);
    		}
    	}
    	Button butAktiv=(Button)findViewById(R.id.butActiv);
    	TextView textLInfo=(TextView)findViewById(R.id.textLInfo);
    	// The button text and licence line depend only on whether the id is -1, and the same
    	// button runs activProg, so listed codes switch it both ways.
    	if(comMod.getOrgID()==-1){
    		butAktiv.setText("Активировать программу");
    		textLInfo.setText("Програма не активирована");
    	}else {
    		butAktiv.setText("Деактивировать программу");
    		// getLicName is reached only in the activated branch, never while the id is -1.
    		textLInfo.setText("Право использования данного экземпляра программы принадлежит "+comMod.getLicName());
    	}
    }
}
