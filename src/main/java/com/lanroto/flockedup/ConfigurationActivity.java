/*
 * Lets the user pick a nickname and the share-all setting before entering the playlist screen.
 * onCreate fills the nickname field and the checkbox from the default shared preferences and shows
 * the terms link. onServiceReady enables the connect button, requests generated nicknames when
 * none is saved, and loads a tutorial page from the server. onClick_startApp sends the nickname to
 * the server and writes both preferences. It adds or removes this device's shared songs only when
 * the checkbox changed, then starts PlaylistActivity. Extras in the launching intent can relabel
 * the connect button, set the muted flag and hide the terms text.
 */
package com.lanroto.flockedup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class ConfigurationActivity extends BaseFlockedupActivity {
	EditText nicknameField;
	private String nickname;
	/**
	 * Checkbox value as loaded in onCreate; onClick_startApp compares against it to detect a
	 * change.
	 */
	private boolean shareAll;
	private boolean muted = false;	
	String[] generatedNicknames = null;
	/**
	 * Index of the next generated name to show; reset to 0 whenever a new batch is requested.
	 */
	int nicknameIndex = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration);
		nicknameField = (EditText)findViewById(R.id.et_nick);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		nickname = prefs.getString("nickname", null);
		if(nickname != null) { nicknameField.setText(nickname); }
		shareAll = prefs.getBoolean("shareall", true);
		CheckBox cb = (CheckBox)findViewById(R.id.shareall);
		cb.setChecked(shareAll);		
		TextView terms = (TextView)findViewById(R.id.termsofuse);
		terms.setText(Html.fromHtml("By clicking this button,<br>" +
					"you agree to Flockedup <a style='color: #ddd' href='http://terms.example/legal'>" +
					"Terms of Use</a>"));
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		// Runs the extras handling for the launching intent too, after the views it touches have
		// been inflated.
		onNewIntent(getIntent());
	}
    public void onClick_startApp(View v) {
    	CheckBox cb = (CheckBox)findViewById(R.id.shareall);
    	logButton(v.getId(), "shareall:"+cb.isChecked());
    	String nickname = nicknameField.getText().toString();
    	service.server.edit(nickname);    	
    	SharedPreferences.Editor edit = service.prefs.edit();
    	edit.putBoolean("shareall", cb.isChecked());
    	edit.putString("nickname", nickname);
    	edit.commit();
    	// Only a change from the loaded value triggers sharing work: unchecked to checked calls
    	// shareAllIfEnabled, and checked to unchecked removes this session's device.
    	if(cb.isChecked() != shareAll) {
    		if(cb.isChecked())
    			service.queue.shareAllIfEnabled();
    		else
    			service.queue.removeDevice(service.server.awaitSessionId());
    	}
    	startActivity(new Intent(getApplicationContext(), PlaylistActivity.class));    	
    	// muted comes from the launching intent's extras and is false when none were given.
    	service.player.setPaused(muted);
    }
    public void onClick_getNickname(View v) {
    	logButton(v);
    	// Hands out one name per click. Before any batch exists, or once the batch is used up, it
    	// shows a placeholder and requests a new batch with 'r'. For example, with 3 names, clicks
    	// one to three show them and click four asks again.
    	if (generatedNicknames == null || nicknameIndex >= generatedNicknames.length) {
        	nicknameIndex = 0;
        	nicknameField.setText("Generating...");
        	service.server.sendChar('r', new ConfigNamesCallback(this));
    	} else {
    		nicknameField.setText(generatedNicknames[nicknameIndex++]);
    	}
    }
    @Override
    protected void onServiceReady() {
    	super.onServiceReady();
    	service.setContentActivity(ConfigurationActivity.class);
    	((Button)findViewById(R.id.bt_connect)).setEnabled(true);
    	if(nickname == null) {
        	nicknameField.setText("Generating...");
        	service.server.sendChar('r', new ConfigNamesCallback(this));
    	}
        WebView web = (WebView)findViewById(R.id.tutorial_web);
        if(web != null) {
        	web.clearCache(true);
        	web.loadUrl(service.server.baseUrl + "/static/tutorial/index.html");
        	// Colour 0 is fully transparent, so the page shows over the layout's background.
        	web.setBackgroundColor(0);
        }    	
    }
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Bundle extras = intent.getExtras();
    	if(extras != null) {
    		Button connectButton = (Button)findViewById(R.id.bt_connect);
    		String buttonText = extras.getString("button");
    		if(buttonText != null) { connectButton.setText(buttonText); }
    		// getBoolean gives false when the key is absent.
    		muted = extras.getBoolean("muted");
    		((TextView)findViewById(R.id.termsofuse)).setVisibility(View.INVISIBLE);
    	}
    }
}
