/*
 * Checks playback from start to finish. A song queued beside Ann is uploaded, streamed and written
 * to the audio output in time. A solo song played from Bob's own file survives a pause, a remote
 * play and a phone call. Others wait while a solo song plays, and pause, resume and skip reach the
 * whole group. decode turns a reference Ogg file into the PCM the player should write, so the
 * output can be compared sample by sample.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lanroto.SDK2.OggPacketDecoder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.DeviceAudioTrack;
import standin.OggFrames;

public class PlaybackTest extends AppTest {
	/** The samples a decoder makes of a file, in order. */
	static short[] decode(String file) throws Exception {
		// OggFrames splits the file into packets. Only packets the decoder accepts with result 0
		// add samples, so rejected packets add nothing.
		OggFrames ogg = new OggFrames(Files.readAllBytes(Paths.get(file)));
		OggPacketDecoder decoder = new OggPacketDecoder();
		short[] pcm = new short[0];
		for (byte[] frame : ogg.frames) {
			if (decoder.decodePacket(frame) == 0) {
				int at = pcm.length;
				// The array grows by copying on each packet. For example, after two packets of 960
				// samples pcm has 1920, and the second packet's samples start at index 960.
				pcm = Arrays.copyOf(pcm, at + decoder.decodedLength);
				System.arraycopy(decoder.samples, 0, pcm, at, decoder.decodedLength);
			}
		}
		return pcm;
	}

	@Test
	public void aQueuedSongIsUploadedStreamedAndWrittenInTime() throws Exception {
		Peer ann = ann();
		PlaylistActivity playlists = startBesideAnn();
		// Empties the output kept so far, so the later take holds only this song.
		DeviceAudioTrack.takeOutput();
		queue("Night Bus");

		TextView song = playlists.findViewById(R.id.song);
		await("now playing", () -> song.getText().toString().equals("Night Bus | Quiet Engines"));
		android.app.Notification notification = org.robolectric.Shadows.shadowOf(
				host.app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
		assertEquals("Night Bus | Quiet Engines", org.robolectric.Shadows.shadowOf(notification).getContentText().toString());
		android.widget.ProgressBar progress = playlists.findViewById(R.id.progress);
		await("its progress", () -> progress.getProgress() >= 30);
		assertEquals("00:03", ((TextView) playlists.findViewById(R.id.duration)).getText().toString());
		await("the song's end", () -> !service().player.isActive());
		short[] written = DeviceAudioTrack.takeOutput();
		short[] input = decode("src/test/resources/media/bus.ogg");
		// Leading zero samples are counted in both the output and the decoded input; the
		// difference between the two counts is the silence the player added before the start.
		int first = 0;
		while (first < written.length && written[first] == 0)
			first++;
		int lead = 0;
		while (lead < input.length && input[lead] == 0)
			lead++;
		// Silence until the start, then the input; frames may be moved by a few milliseconds of
		// correction, so the input is found block by block, in order.
		assertTrue("silence before the start " + first, first - lead > 0 && first - lead < 22050);
		assertTrue(written.length - first >= input.length - lead - 2048);
		int blocks = 0, found = 0;
		// Walks the input in 256-sample blocks and looks for each block within 4096 samples after
		// the end of the last match. A match moves the search start to just past it, so blocks
		// must appear in order. For example, if block 0 is found at first+3, block 1 is searched
		// from first+259.
		for (int at = first, block = lead; block + 256 <= input.length; block += 256, blocks++) {
			for (int pos = at; pos + 256 <= Math.min(written.length, at + 4096); pos++) {
				if (Arrays.equals(input, block, block + 256, written, pos, pos + 256)) {
					found++;
					at = pos + 256;
					break;
				}
			}
		}
		// Only three quarters of the blocks must match, so corrections that break a few blocks
		// pass. Integer division rounds the bound down: 10 blocks need 7.
		assertTrue(found + " of " + blocks + " blocks", found >= blocks * 3 / 4);
		ann.close();
	}

	@Test
	public void aloneOnesOwnSongPlaysFromTheFile() throws Exception {
		media();
		PlaylistActivity playlists = startNamed("Bob");
		await("Bob's library", () -> songs() == 3);
		Track bus = queue("Night Bus");

		await("solo playback", () -> service().player.isSolo());
		await("the group knows", () -> server.playing(1) != null);

		// Paused by Bob, it goes on when Ann, who joined, plays it; a call rung and answered pauses
		// it until the call ends. Neither starts it again from the top.
		playlists.findViewById(R.id.play).performClick();
		await("paused", () -> service().player.isPaused());
		Peer ann = new Peer("peer-ann", "Ann");
		// Ann joins Bob's own session by its id, so her play message reaches his group.
		ann.join("?id=" + service().server.getSession());
		ann.send(new org.json.JSONObject().put("play", bus.uri));
		await("played by Ann", () -> service().player.isSolo());
		host.run(1500);
		ShadowTelephonyManager phone = shadowOf(host.app.getSystemService(TelephonyManager.class));
		// Ringing followed by off-hook is an answered call; the song must go on only after the
		// state returns to idle.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		host.run(1500);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		android.widget.ProgressBar progress = playlists.findViewById(R.id.progress);
		await("its progress", () -> progress.getProgress() >= 30);
		await("its end", () -> !service().player.isActive() && service().queue.isQueueEmpty());
		// With the song over and the queue empty, the hub reports nothing playing in session 1.
		assertEquals(null, server.playing(1));
		await("the log", () -> server.records.stream().anyMatch(r -> r.startsWith("sound:local finished")));
		// The hub log must hold a single local start record across the pause, Ann's play and the
		// call.
		assertEquals(1, server.records.stream().filter(r -> r.startsWith("sound:local started")).count());
		ann.close();
	}

	@Test
	public void othersWaitForASoloSong() throws Exception {
		// The flag is static and so outlives a test; it is cleared before the wait dialog is
		// expected.
		NowPlayingPanel.waitingDialogShown = false;
		Peer ann = ann();
		ann.send(new org.json.JSONObject("{\"reason\": \"add\", \"song-request\": {\"uri\": \"device://1/2/7/7\","
				+ " \"title\": \"Rain\", \"artist\": \"Ann's Band\", \"album\": \"Weather\", \"duration\": 60000}}"));
		// local-start announces that Ann is playing Rain on her own device, which puts Bob into
		// the waiting state when he arrives.
		ann.send(new org.json.JSONObject("{\"local-start\": {\"uri\": \"device://1/2/7/7\", \"ts\": 0}}"));

		PlaylistActivity playlists = startNamed("Bob");
		await("in Ann's group", () -> service().members.size() == 2);
		await("waiting", () -> ((TextView) playlists.findViewById(R.id.song)).getText().toString()
				.equals(host.app.getString(R.string.nowplaying_waiting)));
		assertTrue(service().player.isActive());
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.playsolo), DialogsTest.message(dialog));
		ann.close();
	}

	@Test
	public void pauseResumeAndSkipReachTheWholeGroupAndTheNextSongFollows() throws Exception {
		Peer ann = ann();
		PlaylistActivity playlists = startBesideAnn();
		Track bus = queue("Night Bus");
		queue("Morning Tide");
		// startTimestamp becomes nonzero once streaming has a start time; both the first song and
		// the next one are awaited on it.
		await("streaming", () -> service().player.isActive() && service().player.getCurrentTrack().startTimestamp != 0);

		ann.send(new org.json.JSONObject().put("pause", bus.uri));
		await("paused by Ann", () -> service().player.isPaused());
		playlists.findViewById(R.id.play).performClick();
		// The resume must both unpause Bob and reach Ann as a group message holding a resume key.
		await("resumed for all", () -> !service().player.isPaused() && ann.lastGroupMessage("resume") != null);
		playlists.findViewById(R.id.skip).performClick();
		await("skipped for all", () -> ann.lastGroupMessage("skip") != null);
		await("the next song streams", () -> service().player.isActive()
				&& service().player.getCurrentTrack().title.equals("Morning Tide")
				&& service().player.getCurrentTrack().startTimestamp != 0);
		ann.close();
	}
}
