package com.solberix.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;
import com.solberix.utils.SuperActivity;

/**
 * Creates a chatroom: its name and type (1: protected by the password asked for then); the
 * creator then joins it, and the screen closes.
 */
public class CreateChatroomActivity extends SuperActivity {

	EditText nameField;
	EditText passwordField;
	TextView passwordLabel;
	Spinner typeSpinner;
	String chatroomName;
	String chatroomPassword;
	String chatroomType;
	Lang.Section chatroomLang;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_chatroom);
		setActionBarTitle(getString(R.string.create_chatroom));
		chatroomLang = JsonPhp.getInstance().getLang().getChatrooms();
		nameField = (EditText) findViewById(R.id.editTextChatroomName);
		passwordField = (EditText) findViewById(R.id.editTextChatroomPassword);
		passwordLabel = (TextView) findViewById(R.id.textViewChatroomPassword);
		typeSpinner = (Spinner) findViewById(R.id.spinnerChatroomType);
		typeSpinner.setOnItemSelectedListener(new ChatroomTypeSpinnerListener(this));
		findViewById(R.id.buttonCreateChatroom).setOnClickListener(new CreateChatroomSubmitListener(this));
		findViewById(R.id.buttonCreateChatroomClose).setOnClickListener(new CreateChatroomCloseListener(this));
	}

	void createChatroom(String name, String password, String type) {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.creating_chatroom));
		VolleyHelper volleyHelper = new VolleyHelper(getApplicationContext(), URLFactory.getCreateChatroomURL(),
				new ChatroomJoinCallback(this, name, password));
		volleyHelper.addNameValuePair("name", name);
		volleyHelper.addNameValuePair("password", password);
		volleyHelper.addNameValuePair("type", type);
		volleyHelper.sendAjax();
	}

	void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
