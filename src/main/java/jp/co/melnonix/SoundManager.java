/*
 * Produces two kinds of search sound. One is a generated sine tone streamed through an AudioTrack,
 * whose pitch rises as the power fraction falls. The other is a set of sound files, one
 * MediaPlayer each, chosen by RSSI band. setAudioTrack must run before playAudioTrack,
 * getPlayState or stopAudioTrack, which use mAudioTrack directly. setMediaPlayer replaces the
 * player list on each call. setVolume changes the device's whole music stream.
 */
package jp.co.melnonix;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;

/**
 * <pre>
 * 探索音（AudioTrack）と発見後のサウンドファイル（MediaPlayer）を鳴らします。
 * </pre>
 */
public class SoundManager {

	private static final int SAMPLE_RATE = 44100;
	/** 一回の探索音の長さ(ms) */
	private static final int TONE_MILLIS = 60;
	/** パワー1（遠い、ハンディパワー）の音の高さ(Hz) */
	private static final float TONE_FAR_HZ = 440f;
	/** パワー0（近い、発見パワー）の音の高さ(Hz) */
	private static final float TONE_NEAR_HZ = 1760f;
	/** サウンドファイル一つが受け持つRSSIの幅 */
	private static final int RSSI_BAND = 16;

	private ArrayList<MediaPlayer> mMediaPlayers = new ArrayList<MediaPlayer>();
	private AudioTrack mAudioTrack = null;

	/**
	 * <pre>
	 * 音楽ストリームの音量を最大音量に対する割合で設定します。-1は端末の音量を変えません。
	 * </pre>
	 * @param Context context
	 * @param float volume
	 */
	public void setVolume(Context context, float volume) {
		// Only the exact value -1 leaves the volume alone. Otherwise it is a fraction of the
		// maximum: 0.5 of a maximum of 15 rounds 7.5 up to 8. Flag 0 shows no volume UI.
		if (-1 == volume) {
			return;
		}
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * volume), 0);
	}

	/**
	 * <pre>
	 * サウンドファイルごとにMediaPlayerを用意します。読めないファイルはnullのままにします。
	 * </pre>
	 * @param Context context
	 * @param ArrayList soundFile
	 */
	public void setMediaPlayer(Context context, ArrayList<Uri> soundFile) {
		// The list is reset before the null check, so passing null leaves no players.
		mMediaPlayers = new ArrayList<MediaPlayer>();
		if (null == soundFile) {
			return;
		}
		for (Uri uri : soundFile) {
			// MediaPlayer.create gives null for a file it cannot open. The null stays in the list,
			// so indexes still match file positions for the RSSI bands.
			mMediaPlayers.add(MediaPlayer.create(context, uri));
		}
	}

	/**
	 * <pre>
	 * 探索音用のAudioTrackを用意します。
	 * </pre>
	 */
	public void setAudioTrack() {
		int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer holds at least one whole tone: 5292 bytes, which is 2646 mono 16-bit samples.
		mAudioTrack = new AudioTrack.Builder()
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
				.setAudioFormat(new AudioFormat.Builder()
						.setSampleRate(SAMPLE_RATE)
						.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
				.setBufferSizeInBytes(Math.max(minBufferSize, toneBytes()))
				.setTransferMode(AudioTrack.MODE_STREAM)
				.build();
	}

	/**
	 * <pre>
	 * 探索音を一回鳴らします。パワーが1（遠い）から0（近い）に下がるほど高い音になります。
	 * </pre>
	 * @param float power
	 */
	public void playAudioTrack(float power) {
		// A power of 1 gives 440 Hz, 0.5 gives 1100 Hz and 0 gives 1760 Hz.
		float frequency = TONE_FAR_HZ + (TONE_NEAR_HZ - TONE_FAR_HZ) * (1f - power);
		byte[] tone = new byte[toneBytes()];
		for (int i = 0; i < tone.length / 2; i++) {
			// Half of full scale, written low byte first as 16-bit PCM expects. Each tone starts
			// at phase 0.
			short sample = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * Short.MAX_VALUE / 2);
			tone[2 * i] = (byte) sample;
			tone[2 * i + 1] = (byte) (sample >> 8);
		}
		// In stream mode, play before write lets the data start at once; this write call blocks
		// until the whole tone is queued.
		mAudioTrack.play();
		mAudioTrack.write(tone, 0, tone.length);
	}

	/**
	 * <pre>
	 * AudioTrackの再生状態を返します（3:再生中）。
	 * </pre>
	 * @return int
	 */
	public int getPlayState() {
		return mAudioTrack.getPlayState();
	}

	/**
	 * <pre>
	 * 探索音を止めます。
	 * </pre>
	 */
	public void stopAudioTrack() {
		if (AudioTrack.PLAYSTATE_STOPPED != mAudioTrack.getPlayState()) {
			mAudioTrack.stop();
		}
	}

	/**
	 * <pre>
	 * RSSIに応じたサウンドファイルを鳴らします。
	 * ファイルは弱い方から16ずつのRSSIの幅を受け持ち、超えた分は最後のファイルです。
	 * RSSIが-1（読めない）の場合は鳴らしません。
	 * </pre>
	 * @param int rssi
	 */
	public void playSound(int rssi) {
		if (0 > rssi || mMediaPlayers.isEmpty()) {
			return;
		}
		// Each file covers 16 RSSI values, counting up from 0. With three files, RSSI 20 picks
		// index 1, and RSSI 120 gives 7, which is clamped to the last index, 2.
		MediaPlayer player = mMediaPlayers.get(Math.min(rssi / RSSI_BAND, mMediaPlayers.size() - 1));
		// A file that is already playing carries on. Otherwise stopSound pauses and rewinds the
		// others first, so only one file plays at a time.
		if (null == player || player.isPlaying()) {
			return;
		}
		stopSound();
		player.start();
	}

	/**
	 * <pre>
	 * 鳴っているサウンドファイルを止め、先頭に戻します。
	 * </pre>
	 */
	public void stopSound() {
		for (MediaPlayer player : mMediaPlayers) {
			if (null != player && player.isPlaying()) {
				player.pause();
				player.seekTo(0);
			}
		}
	}

	private int toneBytes() {
		// Multiplying before dividing keeps the count exact: 44100 × 60 / 1000 = 2646 samples, × 2
		// bytes each.
		return SAMPLE_RATE * TONE_MILLIS / 1000 * 2;
	}
}
