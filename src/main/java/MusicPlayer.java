/*
 * Loads twelve sound clips once from one bundled resource into a shared array of realized,
 * prefetched players and loops at most one at a time. The first MusicPlayer built triggers the
 * load; play and stop share the index of the running clip, while stopMenuClip halts clip 0
 * directly.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
	// 音乐播放器
	private static Player[] players;
	/**
	 * Clip i spans offsets[i] to offsets[i+1], so clip 0 has 444 bytes and clip 10 only 37.
	 */
	private static int[] offsets = { 0, 444, 888, 1332, 1776, 2220, 2664, 3108, 3552, 3996, 4440, 4477, 4921 };
	/**
	 * Each format's suffix picks the content type given to Manager.createPlayer; an unknown suffix
	 * gets an empty type.
	 */
	private static String[] formats = { "wav", "wav", "wav", "wav", "wav", "wav", "wav", "wav", "wav", "wav", "mid",
			"wav" };

	// 加载音乐文件
	private static Player[] loadPlayers() {
		String empty = "";
		InputStream musicIn = empty.getClass().getResourceAsStream("/bin/music.bin");
		if (musicIn == null) {
			System.out.println("未导入音乐文件,请检查!");
			return null;
		}

		try {
			byte[] soundData = null;
			// 创建音乐播放器集合
			Player[] tempPlayers = new Player[12];

			for (int i = 0; i < 12; i++) {
				int soundLength = offsets[i + 1] - offsets[i];
				soundData = new byte[soundLength];
				// Clips are read in turn from one stream, so the offsets must cover the file in
				// order; a short read aborts the whole load.
				new DataInputStream(musicIn).readFully(soundData);
				// 把加载完毕的音乐文件放入数据流中
				ByteArrayInputStream clipIn = new ByteArrayInputStream(soundData);
				try {
					// 读取数据流根据流的类型对应选取音乐格式
					tempPlayers[i] = Manager.createPlayer(new DataInputStream(clipIn),
							formats[i].endsWith("amr") ? "audio/amr"
									: formats[i].endsWith("mid") ? "audio/midi"
											: formats[i].endsWith("wav") ? "audio/x-wav"
													: formats[i].endsWith("aac") ? "audio/3gp" : "");
					// A clip that fails to create stays null while the others still load.
					tempPlayers[i].realize();
					tempPlayers[i].prefetch();
				} catch (MediaException mediaException) {
					mediaException.printStackTrace();
					System.out.println("创建音乐播放器异常,请检查!");
				} catch (IOException ioException) {
					ioException.printStackTrace();
					System.out.println("创建音乐播放器异常,请检查!");
				}
			}

			musicIn.close();
			return tempPlayers;
		} catch (IOException readException) {
			System.out.println("读取音乐文件异常,请检查!");
		}
		return null;
	}

	/**
	 * A failed load leaves players null, so each new instance tries again.
	 */
	public MusicPlayer() {
		if (players == null)
			players = loadPlayers();
	}

	private static int playing = -1;

	// plays a clip over and over (Game calls it only while sound is on)
	public static void play(int clip) {
		// Asking for the clip already playing does nothing, so it is not restarted.
		if (clip == playing) {
			return;
		}
		stop();
		if (players == null || clip < 0 || clip >= players.length || players[clip] == null) {
			return;
		}
		try {
			players[clip].setLoopCount(-1);
			players[clip].start();
			playing = clip;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stop() {
		if (playing < 0) {
			return;
		}
		try {
			if (players != null && players[playing] != null) {
				players[playing].stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The index is cleared even when stopping the player throws.
		playing = -1;
	}

	public static void stopMenuClip() {
		try {
			if (players != null) {
				if (players[0] != null) {
					if (players[0].getState() == Player.STARTED)
						players[0].stop();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
