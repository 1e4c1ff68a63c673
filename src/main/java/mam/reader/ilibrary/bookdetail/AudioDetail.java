package mam.reader.ilibrary.bookdetail;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Plays a downloaded audio file for a book and shows progress on a seek bar and an elapsed-time
 * label.
 */
@SuppressWarnings("ALL")
public class AudioDetail extends AppCompatActivity {

    AksaramayaApp app;
    public MocoTextView tvSongName, tvSongDuration;
    private MediaPlayer player;
    private int forwardTime = 5000, backwardTime = 5000;
    private Handler durationHandler = new Handler();
    private SeekBar seekBar;
    public int maxSeekSet;
    String videoPath, extension, bookTitle, bookAuthors, bookCover;
    private double position=0;
    private double duration=0;
    long bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_detail);
        app = (AksaramayaApp) getApplication();
        videoPath = getIntent().getExtras().getString("video_path");
        extension = getIntent().getExtras().getString("extension");
        bookId = (int) getIntent().getExtras().getLong("book_id");
        bookTitle = getIntent().getExtras().getString("book_title");
        bookCover = getIntent().getExtras().getString("book_cover");
        bookAuthors = getIntent().getExtras().getString("book_authors");
        loadAudio(videoPath);
    }

    public void loadAudio(String path) {
        tvSongName = (MocoTextView) findViewById(R.id.audio_detail_tvSongName);
        tvSongDuration = (MocoTextView) findViewById(R.id.audio_detail_tvSongDuration);
        seekBar = (SeekBar) findViewById(R.id.audio_detail_seekBar);

        tvSongName.setText(bookTitle);
        // Only the last segment of the given path is used as the file name. It is looked up in
        // "files" beside the app's private dir, so "/data/data/pkg/app_" is cut at its last "/" to
        // become "/data/data/pkg/files".
        File file = new File(getDir("", MODE_PRIVATE).toString().substring(0, getDir("", MODE_PRIVATE).toString().lastIndexOf("/")) + "/files", path.substring(path.lastIndexOf("/") + 1));
        // Readable by the app alone: MediaPlayer opens a file URI in the app's own process.
        file.setReadable(true, true);
        String f = file.getPath();
        Uri myUri = Uri.fromFile(new File(f));
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(f);
        // This local string only feeds the debug log. The duration field used for seeking is set
        // in play().
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        app.logDebug(this, "Durasi : " + duration);

        try {
            mmr.release();
            player = new MediaPlayer();
            seekBar.setClickable(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getApplicationContext(), myUri);
            // Preparation is synchronous, so the player is ready for start() once this returns. An
            // IOException is printed and the screen is closed.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    public void pause(View view) {
        player.pause();
    }

    public void back(View view) {
        if(player != null && player.isPlaying())
            player.stop();
        finish();
    }

    /**
     * Once posted from play(), this reschedules itself every 100 ms. It is removed in onDestroy().
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            //get current position
            position = player.getCurrentPosition();
            //set seekbar progress
            seekBar.setProgress((int) position);

            // Minutes plus the remaining seconds: 125000 ms shows "2 min, 5 sec".
            tvSongDuration.setText(String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) position),
                    TimeUnit.MILLISECONDS.toSeconds((long) position) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) position))
            ));

            //repeat yourself that again in 100 miliseconds
            durationHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(player != null && player.isPlaying())
            player.stop();
        finish();
    }

    @Override
    protected void onDestroy() {
        durationHandler.removeCallbacks(updateSeekBarTime);
        if (player != null)
            player.release();
        super.onDestroy();
    }

    /**
     * Acts as a toggle. While playing, it stops and re-prepares, so the next press starts from the
     * beginning.
     */
    public void play(View view) {

        if(player.isPlaying()) {
            try {
                player.stop();
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            player.start();
            duration = player.getDuration();
            position = player.getCurrentPosition();

            // The seek bar max is taken from the first play() of this screen.
            if (maxSeekSet == 0) {
                seekBar.setMax((int) duration);
                maxSeekSet = 1;
            }

            //set progress to progress bar
            seekBar.setProgress((int) position);

            //update timer progress again
            durationHandler.postDelayed(updateSeekBarTime, 100);
        }
    }

    /**
     * Forward seeks only when a full step fits: at 58000 of 60000 ms nothing happens.
     */
    public void forward(View view) {
        app.logDebug(this, "Forward : " + position + " - " + forwardTime + " - " + duration);
        //check if we can go forward at forwardTime miliseconds
        if ((int) position + forwardTime <= duration) {
            //if yes Forward song
            position = position + forwardTime;
            //seek to the current duration
            player.seekTo((int)position);
        }
    }

    /**
     * Rewind must land strictly above 0, so at 5000 ms the press is ignored.
     */
    public void rewind(View view) {
        //check if we can go back at backwardTime miliseconds
        if ((int) position - backwardTime > 0) {
            //if yes, Backward song
            position = position - backwardTime;
            //seek to the current duration
            player.seekTo((int)position);
        }
    }

}
