package com.seldetor.instameter2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

/**
 * The launcher: opens the main screen for the logged-in account, else the login screen.
 */
public class LogInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyDatabase db = new MyDatabase(this);
		Cursor curs = db.getLoggedUser();
		// Any row for a logged-in user counts as logged in. The cursor and database close before
		// the next screen opens.
		boolean loggedIn = curs.moveToFirst();
		curs.close();
		db.close();
		if (loggedIn) {
			startActivity(new Intent(this, MainActivity.class));
		} else {
			startActivity(new Intent(this, LogInWebActivity.class).putExtra("type", 0));
		}
		// Finishing here keeps the launcher out of the back stack.
		finish();
	}
}
