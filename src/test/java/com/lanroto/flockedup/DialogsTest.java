/*
 * Checks the dialogs the app raises on its own: a server warning, a lost connection, no location,
 * a bigger group nearby and a join request. shown returns the latest Robolectric dialog only while
 * it is on screen, so a dismissed one reads as null. message reads the standard message view of an
 * AlertDialog. Each test waits for its dialog, clicks a button and then checks the service or the
 * server.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends AppTest {
	static Dialog shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that is dismissed but still the latest counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void serverMessageShowsUntilDismissed() {
		server.warning = "The hub restarts at noon";
		startNamed("Bob");
		await("dialog 1", () -> shown() != null && message(shown()).equals("The hub restarts at noon"));

		((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(300);
		// Dismissing clears the message in the service as well as the dialog.
		assertEquals(null, service().getServerMessage());
		assertEquals(null, shown());
	}

	@Test
	public void lostConnectionStopsTheServiceAndReconnectsOnceTheServerIsBack() throws Exception {
		startNamed("Bob").findViewById(R.id.tv_swipe_left).performClick();
		awaitScreen(QueuedUpActivity.class);
		// Stopping the server mid-session must raise the connection dialog and stop the service.
		server.stop();
		await("dialog 2", () -> shown() != null && shown().findViewById(R.id.dialog_msg).getVisibility() == View.VISIBLE);
		await("the service stopped", () -> host.service == null);
		assertFalse(FlockedupService.running);

		// Reconnect while the server is still down: the device's start fails too.
		shown().findViewById(R.id.dialog_msg).performClick();
		await("the service again", () -> host.service != null);
		host.run(1000);
		// A new HubServer on the same fixed port brings the server back, and the restarted service
		// must get a session again.
		server = new standin.HubServer();
		server.quiet = true;
		await("a group again", () -> service().server.getSession() != null);
	}

	@Test
	public void noLocationOfferAGroupOfOnesOwn() {
		host.launcher();
		host.run(500);
		// A 30-second step with no location given must bring up the no-location dialog.
		host.step(30000);
		await("dialog 4", () -> shown() != null
				&& message(shown()).equals(host.app.getString(R.string.nolocation_msg)));

		((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitScreen(ConfigurationActivity.class);
		// Accepting leaves the phone alone in group 1.
		assertEquals(1, server.groupSize(1));
	}

	@Test
	public void aBiggerGroupNearbyOffersToRegroup() throws Exception {
		startNamed("Bob");
		await("a group of its own", () -> service().server.getSession() != null);
		service().queue.sendSongRequest("add", new Track(new JSONObject().put("uri", "device://9/2/1/1")));
		await("a queued song", () -> !service().queue.isQueueEmpty());
		Peer ann = new Peer("peer-ann", "Ann"), cid = new Peer("peer-cid", "Cid");
		ann.locate(LATITUDE, LONGITUDE);
		cid.locate(LATITUDE, LONGITUDE);
		ann.join("");
		// Ann joins with no code and Cid joins with one; with Bob the bigger group reaches 3 after
		// regrouping.
		cid.join("?code=101");

		// Another 30-second step lets the app notice the group nearby and offer to regroup.
		host.step(30000);
		await("dialog 7", () -> shown() != null && message(shown()).equals(host.app.getString(R.string.regroup)));
		((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("in the bigger group", () -> server.groupSize(1) == 3);
		ann.close();
		cid.close();
	}

	@Test
	public void joinRequestsAreAccepted() throws Exception {
		startNamed("Bob");
		await("a group of its own", () -> service().server.getSession() != null);
		Peer ann = new Peer("peer-ann", "Ann");
		// Ann joins by Bob's device uuid and must see a wait event before being let into his
		// group.
		ann.join("?uuid=" + service().server.deviceUuid);

		await("Ann is in Bob's group", () -> server.groupSize(2) == 2 && service().members.size() == 2);
		assertTrue(ann.events.stream().anyMatch(e -> e.optString("kind").equals("wait")));
		ann.close();
	}
}
