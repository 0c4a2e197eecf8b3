/*
 * Runs ConfigurationActivity on a first launch, when no nickname is stored. The screen shows
 * nickname suggestions from the server, which the refresh button steps through and refills when
 * they run out. Connect must save the nickname and the share-all choice in the service's
 * preferences and send the nickname to the server. Turning sharing off empties the library count,
 * and turning it back on from the nickname menu restores it.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;

public class ConfigurationTest extends AppTest {
	@Test
	public void suggestionsRefreshAndConnectSaveTheNicknameAndSharing() throws Exception {
		media();
		host.locate(LATITUDE, LONGITUDE);
		host.launcher();
		ConfigurationActivity config = awaitScreen(ConfigurationActivity.class);
		await("a suggestion", () -> config.nicknameField.getText().toString().equals("Quiet Goose"));
		// The count is read both from the local library and from the member list, and the member
		// list needs a round trip through the group.
		await("the shared library, back from the group", () -> songs() == 3 && service().members.get(1).songCount == 3);

		config.findViewById(R.id.bt_changenick_refresh).performClick();
		// One refresh moves to the next suggestion.
		assertEquals("Brave Goose", config.nicknameField.getText().toString());
		((CheckBox) config.findViewById(R.id.shareall)).setChecked(false);
		config.findViewById(R.id.bt_connect).performClick();

		PlaylistActivity playlists = awaitScreen(PlaylistActivity.class);
		// Both settings are stored by the time Playlists appears.
		assertEquals("Brave Goose", service().prefs.getString("nickname", null));
		assertFalse(service().prefs.getBoolean("shareall", true));
		await("the server has the nickname", () -> server.nickname(1).equals("Brave Goose"));
		await("the songs are no longer shared", () -> songs() == 0);

		shadowOf(playlists).clickMenuItem(R.id.menu_nickname);
		ConfigurationActivity again = awaitScreen(ConfigurationActivity.class);
		// Opened from the menu, the same button reads Save.
		assertEquals("Save", ((Button) again.findViewById(R.id.bt_connect)).getText().toString());
		assertEquals("Brave Goose", again.nicknameField.getText().toString());
		((CheckBox) again.findViewById(R.id.shareall)).setChecked(true);
		again.findViewById(R.id.bt_connect).performClick();
		await("the songs are shared again", () -> songs() == 3);
	}

	@Test
	public void usedUpSuggestionsAskTheServerForMore() {
		host.locate(LATITUDE, LONGITUDE);
		host.launcher();
		ConfigurationActivity config = awaitScreen(ConfigurationActivity.class);
		await("a suggestion", () -> config.nicknameField.getText().toString().equals("Quiet Goose"));
		// Five refreshes use up the batch, and the field reads Generating... until the server's
		// next batch starts with Misty Goose.
		for (int i = 0; i < 5; i++)
			config.findViewById(R.id.bt_changenick_refresh).performClick();
		assertEquals("Generating...", config.nicknameField.getText().toString());
		await("the next batch", () -> config.nicknameField.getText().toString().equals("Misty Goose"));
	}
}
