/*
 * Lets the user compose an email about a report and hands it to an app that handles ACTION_SEND.
 * onCreate wires the fields and reads the report name and two file paths from the launching
 * intent, prefilling subject and body with the name. Pressing the send button builds the intent
 * from the current field values, attaches one of the two files according to the spinner, grants
 * read access to its content URI and opens a chooser before finishing.
 */
package ru.dorvevio.mobilsa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.File;

public class SendMail extends Activity {

	private EditText address, subject, emailtext;
	private Button send;
	private Spinner spSub;

	private String repName;
	private String repFile;
	/**
	 * Alternative attachment path, sent when the spinner is on any item other than the first.
	 */
	private String repFileTab;

	private View.OnClickListener listSend = new View.OnClickListener() {
		public void onClick(View v) {
			Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
			sendEmail.setType("plain/text");
			sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { address.getText().toString() });
			sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject
					.getText().toString());
			sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, emailtext
					.getText().toString());
			
			// Spinner item id 0 selects repFile and any other id selects repFileTab; a null path
			// for the chosen option sends the mail without an attachment.
			if(spSub.getSelectedItemId() == 0){
				if (repFile != null) {

					// The file goes out as a FileProvider content URI rather than a raw path;
					// getUriForFile throws if the file is outside the directories the provider
					// shares.
					sendEmail
							.putExtra(Intent.EXTRA_STREAM, FileProvider
									.getUriForFile(getApplicationContext(), "ru.dorvevio.mobilsa", new File(repFile)));

				}
			}else{
				if (repFileTab != null) {

					sendEmail
							.putExtra(Intent.EXTRA_STREAM, FileProvider
									.getUriForFile(getApplicationContext(), "ru.dorvevio.mobilsa", new File(repFileTab)));

				}
				
			}
				
			// Lets the receiving mail app read the attached content URI.
			sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sendEmail, "Отправка письма..."));
			// The activity closes as soon as the chooser starts; the typed values are not kept.
			finish();

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_mail);

		address = (EditText) findViewById(R.id.editMail);
		subject = (EditText) findViewById(R.id.editMailSub);
		emailtext = (EditText) findViewById(R.id.editMailText);

		send = (Button) findViewById(R.id.butRun);
		send.setOnClickListener(listSend);

		spSub = (Spinner) findViewById(R.id.spSub);

		Intent mIntent = getIntent();
		repName = mIntent.getStringExtra("repName");
		repFile = mIntent.getStringExtra("repFile");
		repFileTab = mIntent.getStringExtra("repFileTab");

		// Subject and body both start as the report name and can be edited before sending.
		subject.setText(repName);
		emailtext.setText(repName);

	}

}
