/*
 * Full-screen player for the video URL in the intent's "url" extra: it starts playback on
 * creation, toggles play and pause from one image button and closes on the close button. A Handler
 * reruns a Runnable every 500 ms that moves the seek bar and shows the remaining time, until
 * onDestroy removes it. While the user drags the seek bar, followProgress stays false so the
 * periodic update leaves the thumb alone.
 */
package syrono.reader.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.laudmagazine.LAUDMAG.R;

public class VideoPlayerActivity extends Activity
{
	private VideoView videoView;
	private SeekBar progressBar;
	private TextView timeText;
	private ImageView playPauseButton;
	private Runnable progressUpdater;
	private Handler handler;
	private boolean followProgress = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videoplayer);

		String videoUrl = getIntent().getStringExtra("url");

		videoView = (VideoView) findViewById(R.id.videoview);
		timeText = (TextView) findViewById(R.id.videotime);
		progressBar = (SeekBar) findViewById(R.id.progress);
		progressBar.setOnSeekBarChangeListener(seekListener);

		ImageView playpause = (ImageView) findViewById(R.id.playpause);

		playpause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				togglePlayback();
			}
		});

		this.playPauseButton = playpause;

		ImageView closeButton = (ImageView) findViewById(R.id.closevideo);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closePlayer();
			}
		});
		
		videoView.setVideoURI(Uri.parse(videoUrl));

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				showPlayIcon();
			}
		});

		// Resume from the position saved before the activity was recreated
		if (savedInstanceState != null)
		{
			int savedPosition = savedInstanceState.getInt("position");
			videoView.seekTo(savedPosition);
		}

		// The new view is not playing yet, so the toggle starts playback.
		togglePlayback();

		progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				updateProgress();
				handler.postDelayed(this, 500);
			}
		};

		// The runnable reads the handler field only when it runs, so creating the handler after
		// the runnable but before the first post works.
		handler = new Handler();
		handler.postDelayed(progressUpdater, 500);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Here you must save your video current position
		outState.putInt("position", videoView.getCurrentPosition());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing the callback ends the loop, which would otherwise keep rescheduling itself
		// after the activity is gone.
		handler.removeCallbacks(progressUpdater);
	}

	private void showPlayIcon()
	{
		this.playPauseButton.setImageResource(R.drawable.video_play);
	}

	private void showPauseIcon()
	{
		this.playPauseButton.setImageResource(R.drawable.video_pause);
	}

	private void togglePlayback()
	{
		if (!videoView.isPlaying())
		{
			videoView.start();
			showPauseIcon();
		} else
		{
			videoView.pause();
			showPlayIcon();

		}
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)
			{
				// Only user changes seek; the setProgress calls in updateProgress arrive with
				// fromUser false and would otherwise seek on every tick.
				videoView.seekTo(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			followProgress = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			followProgress = true;
		}
	};

	private void updateProgress()
	{
		if (followProgress)
		{
			// Max is the duration in milliseconds, the same unit as getCurrentPosition.
			progressBar.setMax(videoView.getDuration());
			progressBar.setProgress(videoView.getCurrentPosition());
		}
		// Example: 3,725,000 ms left gives 3725 s, shown as 01:02:05 (3725/3600 = 1, 3725/60 = 62,
		// 62%60 = 2, 3725%60 = 5).
		int timeLeft = (videoView.getDuration() - videoView.getCurrentPosition()) / 1000;
		timeText.setText(String.format("%02d:%02d:%02d", timeLeft / 3600, (timeLeft / 60) % 60, timeLeft % 60));

	}

	private void closePlayer()
	{
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}
