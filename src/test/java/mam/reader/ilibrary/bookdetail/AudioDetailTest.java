/*
 * Checks the audio screen using Robolectric's media player. play writes a small file, registers a
 * duration for it with ShadowMediaPlayer, and launches AudioDetail with the file's extras. It then
 * starts playback and advances the main looper 2.1 seconds. The test plays two files with
 * different durations in turn.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;

/** The audio player, opened by its intent with a downloaded file: it plays, shows the time, and each screen scales its seek bar to its own file. */
@RunWith(AppTestRunner.class)
public class AudioDetailTest {

	static AudioDetail play(String name, int millis) throws Exception {
		File file = new File(app().getFilesDir(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only a few header bytes are written; the shadow player takes the duration from
			// addMediaInfo, not from the file's content.
			out.write(new byte[] {'I', 'D', '3'});
		}
		// The duration registered for this file's data source is what the seek bar's maximum is
		// compared against.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(millis, 0));
		AudioDetail screen = launch(AudioDetail.class, new Intent(app(), AudioDetail.class)
				.putExtra("video_path", "/downloads/" + name).putExtra("extension", "mp3").putExtra("book_id", 5L).putExtra("book_title", "Dongeng " + name));
		screen.play(null);
		// Advancing 2100 ms lets the screen's timer run, so the elapsed time shows as "0 min, 2
		// sec".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return screen;
	}

	@Test
	public void theAudioPlaysWithItsTimeAndEachFileScalesTheSeekBar() throws Exception {
		AudioDetail first = play("dongeng-a.mp3", 60000);
		assertEquals("Dongeng dongeng-a.mp3", ((TextView) first.findViewById(R.id.audio_detail_tvSongName)).getText().toString());
		assertEquals(60000, ((SeekBar) first.findViewById(R.id.audio_detail_seekBar)).getMax());
		assertEquals("0 min, 2 sec", ((TextView) first.findViewById(R.id.audio_detail_tvSongDuration)).getText().toString());
		// Leaves the first screen before the second opens, so the second must scale to 90000 from
		// its own file rather than keep 60000.
		first.back(null);

		AudioDetail second = play("dongeng-b.mp3", 90000);
		assertEquals(90000, ((SeekBar) second.findViewById(R.id.audio_detail_seekBar)).getMax());
	}
}
