/*
 * Turns queued sentences into speech with the PowerTTS engine, plays the resulting 16 kHz mono
 * 16-bit PCM through an AudioTrack, and reports progress to a TTSController. create() loads the
 * engine, then play() lazily starts four worker threads and queues a sentence. The player thread
 * hands each sentence to the decoder thread through the one-slot decode field, then writes the PCM
 * chunks arriving via writeBuffer into trackBuffer and on to the audio track. Events travel
 * through transBuffer to the transfer thread, which makes the controller callbacks, while a
 * watchdog thread counts a sleep timer under timerLock. The command and buffer fields are guarded
 * by this object's monitor, decode and the chunk queue by trackBuffer, and each state change calls
 * notifyAll so waiting threads re-read their state.
 */
package com.melveto.tts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.SentenceText;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.NotificationPlayerService;
import com.diotek.diotts.PowerTTS_Java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TTSPlayer {
	/**
	 * Commands requested by callers and stored in command; the player thread reacts to them on its
	 * next pass.
	 */
	public static final int UNINIT = 0;
	public static final int INIT_LOAD = 1;
	public static final int START = 2;
	public static final int STOP = 3;
	public static final int PAUSE = 4;
	public static final int RESUME = 5;

	/**
	 * Progress values for the player thread's status; PLAYING and FINISHED are also reused as
	 * event codes in transBuffer.
	 */
	public static final int BEFORE = 10;
	public static final int PLAYING = 11;
	public static final int FINISHED = 12;
	public static final int PAUSED = 13;
	public static final int RESUMED = 14;
	public static final int BEFORE_PAUSED = 15;

	/**
	 * Key handed to the engine through PTTS_SetOemKey before PTTS_Initialize.
	 */
	private String pkey = "TEMP";
	/**
	 * UNINIT until create() succeeds, and again once the engine is released by the player thread
	 * or by destroy().
	 */
	private int command = UNINIT;
	private int status = BEFORE;
	private TTSController controller;
	private PowerTTS_Java tts;
	private Context context;
	private Context epubViewerActivity;
	private int lang;
	private int speaker;
	private String dbDir;
	private String absoluteDbDir;
	private String tag;
	private TimerUI timerUI;
	private boolean playerBound;
	/**
	 * Set as soon as bindService is called, so stop() unbinds even before onServiceConnected has
	 * run.
	 */
	private boolean bindRequested;
	private ServiceConnection bindServiceConn;
	private NotificationPlayerService notificationPlayerService;
	private boolean isPhonecallControl;


	/**
	 * For example, "command=START,status=PLAYING".
	 */
	public String toLogString(){
		String str = "";
		str += "command=" + codeToString(command);
		str += ",status=" + codeToString(status);
		return str;
	}

	private Context naviUI;

	/**
	 * Any value other than the twelve constants maps to an empty string.
	 */
	public static String codeToString(int code) {
		String msg = "";
		switch (code) {
			case UNINIT:
				msg = "UNINIT";
				break;
			case INIT_LOAD:
				msg = "INIT_LOAD";
				break;
			case START:
				msg = "START";
				break;
			case STOP:
				msg = "STOP";
				break;
			case PAUSE:
				msg = "PAUSE";
				break;
			case RESUME:
				msg = "RESUME";
				break;
			case BEFORE:
				msg = "BEFORE";
				break;
			case PLAYING:
				msg = "PLAYING";
				break;
			case FINISHED:
				msg = "FINISHED";
				break;
			case PAUSED:
				msg = "PAUSED";
				break;
			case RESUMED:
				msg = "RESUMED";
				break;
			case BEFORE_PAUSED:
				msg = "BEFORE_PAUSED";
				break;
		}
		return msg;
	}

	/**
	 * Sentence currently being spoken; the player thread sets it back to null between sentences.
	 */
	private SentenceText job = null;
	private TrackData track = null;

	/**
	 * One PCM chunk with the engine's status code; the player writes code 0 as is, writes code 1
	 * and then sleeps, and treats code 2 as the end of the sentence.
	 */
	private class TrackData {
		private TrackData(short[] audio, int offset, int size, int status) {
			this.audioData = audio;
			this.offet = offset;
			this.size = size;
			this.status = status;
		}

		public short[] audioData;
		public int offet;
		public int size;
		public int status;
	}

	/**
	 * Event for the transfer thread: a status code plus the sentence it concerns, which is null
	 * for STOP.
	 */
	private class JobObject {
		JobObject(int stat, SentenceText stc) {
			this.status = stat;
			this.sentence = stc;
		}

		public int getStatus() {
			return this.status;
		}

		public SentenceText getSentence() {
			return this.sentence;
		}

		private int status;
		private SentenceText sentence;
	}

	/**
	 * initThread creates each worker only while its field is null, so each thread is started at
	 * most once per instance.
	 */
	private Thread player = null;
	private Decoder decoder = null;
	/**
	 * One-slot handoff from the player to the decoder, guarded by trackBuffer; a newer sentence
	 * overwrites one that has not been taken yet.
	 */
	private SentenceText decode = null;
	private Transfer transfer = null;
	private Thread watchDog = null;
	private boolean shouldPlay;
	private boolean isTTSNextBook;   // TTS 다음 도서로 넘어갔는지 확인

	/**
	 * setTTSNextBook(false) moves 0 to 1, a non-forced stop() moves 1 to 2 without stopping, and
	 * play() resets 2 to 0.
	 */
	private int prevStopStep;
	/*
	0 : 선언부
	1 : pause 전
	2 : pause 후 stop
	 */

	private AudioTrack ttsAudioTrack = null;
	/**
	 * Passed as the buffer size argument to PTTS_TextToBuffer.
	 */
	private int trackBufferSize = 16000;
	/**
	 * Loop condition for all four worker threads; destroy() or an interrupt clears it.
	 */
	private boolean isLive = true;
	/**
	 * Consumed by the player thread so that exactly one STOP event is queued for each stop.
	 */
	private boolean stopPending = false;

	private ArrayList<SentenceText> buffer = new ArrayList<>();
	/**
	 * PCM chunks waiting to be played; its monitor also guards decode.
	 */
	private ArrayList<TrackData> trackBuffer = new ArrayList<>();
	private ArrayList<JobObject> transBuffer = new ArrayList<>();

	private Object timerLock = new Object();    // 타이머 실행 여부 설정
	/**
	 * Timer length in milliseconds, with 0 meaning idle; spend grows in 500 ms steps.
	 */
	private long timer = 0;
	private long spend = 0;

	private int speed = 100;

	// assets 의 TTS 음성 데이터 압축 파일을 내부 저장소에 풀어 복사한다.
	public static void ttsVoiceCopyAll(Context context) {
		AssetManager assetManager = context.getAssets();
		// Same folder that create() later reaches through absoluteDbDir.
		String dbDir = context.getFilesDir().getAbsolutePath() + File.separator + "DioTTSMini";
		{
			// PowerTTS 복사할 폴더
			File file = new File(dbDir);
			if (!file.exists()) {
				file.mkdir();
			}
		}

		String zipFile = "DioTTSMini.zip";        // 압축된 파일.
		InputStream is = null;
		ZipInputStream zis = null;
		try {
			is = assetManager.open(zipFile);
			zis = new ZipInputStream(is);

			ZipEntry zipEntry = null;

			while ((zipEntry = zis.getNextEntry()) != null) {
				String filename = zipEntry.getName();
				File file = new File(dbDir, filename);

				// The canonical path resolves ".." parts, so an entry name cannot hide where it
				// will really be written.
				String canonicalPath = file.getCanonicalPath();

				// Extraction stops at the first entry whose resolved path lacks the package name,
				// and entries already written are left in place.
				if (!canonicalPath.contains("com.melveto.digitallibrary")) {
					// The toast is posted to the main looper because this method may run on a
					// thread without one.
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							BookPlayer.showToast(BookPlayer.getInstance(), BookPlayer.getInstance().getString(R.string.error_zip_security), Toast.LENGTH_SHORT);
						}
					}, 0);
					break;
				} else {
					if (zipEntry.isDirectory()) {
						// 해당하는 디렉토리가 없으면 생성
						if (!file.exists()) {
							file.mkdirs();
						}
						continue;
					}

					// 해당하는 디렉토리가 없으면 생성
					File dir = new File(file.getParent());
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// A path that already exists as a directory cannot be opened by
					// FileOutputStream, so it is skipped.
					if (file.isDirectory()) {
						continue;
					}

					// 파일 복사
					try {
						// Overwrites an existing file; a failure on one entry is printed and the
						// loop moves on to the next entry.
						FileOutputStream fos = new FileOutputStream(file);
						try {
							byte buffer[] = new byte[1024];
							int size;
							while ((size = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, size);
							}
						} finally {
							fos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the ZipInputStream also closes the asset stream underneath it.
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public TTSPlayer(Context context) {
		this.playerBound = false;
		this.job = null;
		this.epubViewerActivity = context;
		this.context = context;
		// Tracks the notification service binding; playerBound is true only between connect and
		// disconnect.
		this.bindServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				notificationPlayerService = NotificationPlayerService.PlayerBinder.class.cast(service).getService();
				playerBound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				notificationPlayerService = null;
				playerBound = false;
			}
		};
	}

	/**
	 * Allowed only from UNINIT. The order is key, initialize, directory, load engine, and any
	 * nonzero engine code throws TTSException.
	 */
	public synchronized void create(Context ctx, int language, int spk, int spd) throws TTSException {
		if (command != UNINIT) {
			throw new TTSException("TTS 초기화가 이미 완료 되었습니다.");
		}
		// 초기화 시작

		tts = new PowerTTS_Java();
		// Publishes this instance through a static engine field, so a later TTSPlayer replaces it.
		PowerTTS_Java.ttsPlayer = this;

		tts.PTTS_SetOemKey(pkey);
		int nRet = tts.PTTS_Initialize();
		if (nRet == 0) {
			String base = ctx.getFilesDir().getAbsolutePath();
			absoluteDbDir = base + File.separator + "DioTTSMini" + File.separator;
		} else {
			throw new TTSException("TTS Init fail. Error code:" + nRet);
		}

		// Must come after absoluteDbDir is set; a language other than 0 or 1 leaves dbDir
		// unchanged.
		dirSelector(language);

		this.lang = language;

		// Language 0 with speaker 2 is rewritten to speaker 1 and saved to preferences before the
		// engine loads.
		if(language == 0 && spk == 2){
			Preference preference = BookPlayer.getInstance().getPreference();
			preference.setTtsSpk(1);
			preference.ttsSave();
			spk = 1;
		}

		this.speaker = spk;

		this.speed = spd;

		nRet = tts.PTTS_LoadEngine(lang, this.dbDir, 0, spk);

		if (nRet != 0) {
			throw new TTSException("TTS Load Engine fail. Error code:" + nRet);
		}

		setSkipTextInBracket(BookPlayer.getInstance().getPreference().isTtsSkipInTextBracket());

		// For example, spd 120 gives <speed="120">; Locale.US keeps the digits ASCII.
		tag = String.format(Locale.US, "<speed=\"%d\">", spd);

		command = INIT_LOAD;

		notifyAll();
	}

	/**
	 * When no player thread exists, the engine is released here; otherwise the player thread
	 * releases it after its loop ends.
	 */
	public void destroy() {
		synchronized (this) {
			boolean release = player == null && command != UNINIT;
			command = STOP;
			isLive = false;
			notifyAll();
			if (release) {
				// No player thread was started, so the engine is released here.
				try {
					tts.PTTS_UnLoadEngine(lang);
					tts.PTTS_UnInitialize();
				} catch (Throwable ton) {
				}
				command = UNINIT;
			}
		}
		// Wakes the decoder, the transfer thread and the watchdog so each sees isLive false and
		// exits.
		synchronized (trackBuffer) {
			trackBuffer.notifyAll();
		}
		synchronized (transBuffer) {
			transBuffer.notifyAll();
		}

		synchronized (timerLock) {
			timerLock.notifyAll();
		}


	}

	public void setController(TTSController controller) {
		this.controller = controller;
	}

	public TTSController getController() {
		return this.controller;
	}

	public TimerUI getTimerUI() {
		return timerUI;
	}

	public void setTimerUI(TimerUI timerUI) {
		this.timerUI = timerUI;
	}

	public Context getNaviUI() {
		return naviUI;
	}

	public void setNaviUI(Context context) {
		this.naviUI = context;
	}

	/**
	 * The steps run in order: notify the controller, force a stop, unload the old language, select
	 * the directory, load the new one. If loading fails, the old engine is already unloaded and
	 * onChangedConfig is not called.
	 */
	public void changeSpeaker(int lang, int spk) throws TTSException {
		this.speaker = spk;

		if (controller != null) {
			controller.onChangingConfig();
		}
		stop(true);

		// Uses this.lang, the old language, because the field is only updated afterwards.
		tts.PTTS_UnLoadEngine(this.lang);

		dirSelector(lang);

		this.lang = lang;

		int nRet = tts.PTTS_LoadEngine(lang, this.dbDir, 0, spk);

		if (nRet != 0) {
			throw new TTSException("TTS Load Engine fail. Error code:" + nRet);
		}

		if (controller != null) {
			controller.onChangedConfig();
		}
	}

	/**
	 * Does nothing when the speed is unchanged; otherwise the forced stop drops all queued
	 * sentences before the new tag takes effect.
	 */
	public void setSpeed(int spd) {
		if (this.speed != spd) {
			if (controller != null) {
				controller.onChangingConfig();
			}
			stop(true);

			this.tag = String.format(Locale.US, "<speed=\"%d\">", spd);
			this.speed = spd;

			if (controller != null) {
				controller.onChangedConfig();
			}
		}
	}

	private void initThread() {
		if (ttsAudioTrack == null) {
			// Matches the engine output: 16000 Hz, mono, 16-bit, with a 16000-byte buffer in
			// streaming mode.
			ttsAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					16000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 16000,
					AudioTrack.MODE_STREAM);
		}

		if (player == null) {
			player = new Thread(new PlayerImpl(), "TTSPlayer");
			player.start();
		}

		if (decoder == null) {
			decoder = new Decoder();
			new Thread(decoder, "TTSDecoder").start();
		}

		if (transfer == null) {
			transfer = new Transfer();
			new Thread(transfer, "TTSTransfer").start();
		}

		// watchdog
		if (watchDog == null) {
			watchDog = new Thread(new WatchDogTimer(), "TTSWatchDog");
			watchDog.start();
		}
	}

	/**
	 * Under PAUSE or RESUME the sentence is only queued; it starts once the player turns the
	 * command back to START.
	 */
	public synchronized void play(SentenceText input, Intent intent) {
		initThread();
		buffer.add(input);
		if (command == INIT_LOAD || command == START || command == STOP) {
			command = START;
		}

		if (prevStopStep == 2) {
			prevStopStep = 0;

		}

		// Restarts a track that stop() or pause() left paused.
		ttsAudioTrack.play();

		if (!playerBound) {
			// The book and serial extras are copied from the caller's intent into the service
			// intent.
			Intent serviceIntent = new Intent(context.getApplicationContext(), NotificationPlayerService.class);
			serviceIntent.putExtra("book", (DownloadDTO) intent.getParcelableExtra("book"));
			serviceIntent.putExtra("serial", (SerialSplitDTO) intent.getParcelableExtra("serial"));

			context.getApplicationContext().bindService(serviceIntent, bindServiceConn, Context.BIND_AUTO_CREATE);
			bindRequested = true;

			epubViewerActivity.sendBroadcast(new Intent("TTS_STATE_CHANGED"));
		}

		notifyAll();
	}

	/**
	 * A forced stop always halts. A non-forced stop halts only at step 0, moves step 1 to 2 while
	 * playback continues, and does nothing at step 2. Every path unbinds and broadcasts.
	 */
	public synchronized void stop(boolean force) {
		if (force) {
			command = STOP;
			stopPending = true;
			tts.PTTS_StopTTS();
			if (ttsAudioTrack != null) {
				ttsAudioTrack.pause();
				// flush discards audio that has been written but not yet played.
				ttsAudioTrack.flush();
			}
			// The chunk queue is not cleared here; the next addDecode clears it. Resetting status
			// to BEFORE makes the next START take a new sentence.
			buffer.clear();
			status = BEFORE;
		} else {
			switch (prevStopStep) {
				case 0:
					command = STOP;
					stopPending = true;
					tts.PTTS_StopTTS();
					ttsAudioTrack.pause();
					ttsAudioTrack.flush();
					buffer.clear();
					status = BEFORE;
					break;
				case 1:
					prevStopStep = 2;
					break;
				default:
					break;
			}

		}

		if (playerBound || bindRequested) {
			context.getApplicationContext().unbindService(bindServiceConn);
			playerBound = false;
			bindRequested = false;
		}

		epubViewerActivity.sendBroadcast(new Intent("TTS_STATE_CHANGED"));
		notifyAll();
	}

	/**
	 * Only START becomes PAUSE, but the audio track is paused in every case; the player thread
	 * records the matching status later.
	 */
	public synchronized void pause(boolean isTtsStart) {
		isPhonecallControl = isTtsStart;

		if (command == START) {
			command = PAUSE;
		}
		ttsAudioTrack.pause();
		if (playerBound) {
			notificationPlayerService.updateNotificationPlayer();
		}
		epubViewerActivity.sendBroadcast(new Intent("TTS_STATE_CHANGED"));


		notifyAll();
	}

	/**
	 * The player thread turns RESUME back into START and restores status.
	 */
	public synchronized void resume() {
		if (command == PAUSE) {
			command = RESUME;
		}
		ttsAudioTrack.play();
		if (playerBound) {
			notificationPlayerService.updateNotificationPlayer();
		}

		epubViewerActivity.sendBroadcast(new Intent("TTS_STATE_CHANGED"));

		notifyAll();
	}

	private class PlayerImpl implements Runnable {
		@Override
		public void run() {
			while (isLive) {
				int c;
				synchronized (TTSPlayer.this) {
					c = command;
				}
				switch (c) {
					case START:
						switch (status) {
							case BEFORE:
								synchronized (TTSPlayer.this) {
									// Takes the head sentence, queues a PLAYING event and hands
									// the sentence to the decoder; a null sentence from play()
									// produces FINISHED at once.
									if (!buffer.isEmpty()) {
										job = buffer.remove(0);
										status = PLAYING;
										addTransfer(PLAYING, job);
										if (job != null) {
											addDecode(job);
										} else {
											addTransfer(FINISHED, job);
											job = null;
											status = BEFORE;
										}
									} else {
										try {
											TTSPlayer.this.wait();
										} catch (InterruptedException e) {
											isLive = false;
										}
									}
								}
								break;
							case PLAYING:
								synchronized (trackBuffer) {
									if (!trackBuffer.isEmpty()) {
										track = trackBuffer.remove(0);
									} else {
										track = null;
									}
								}

								if (track != null) {
									// TTS 라이브러리가 넘겨준 버퍼 상태값
									switch (track.status) {
										case 0:
											// In streaming mode, write blocks until the track has
											// accepted the samples.
											ttsAudioTrack.write(track.audioData, track.offet, track.size);
											break;
										case 1:
											if (track.size > 0) {
												ttsAudioTrack.write(track.audioData, track.offet, track.size);
											}
											try {
												// Integer arithmetic: speed 100 gives 500/100*150 =
												// 750 ms and speed 200 gives 300 ms, while any speed
												// above 500 gives 0.
												Thread.sleep(500 / speed * 150);
											} catch (InterruptedException e) {
											}
											break;
										case 2:
											// End of sentence: queues FINISHED and returns to
											// BEFORE so the next pass takes the next sentence.
											addTransfer(FINISHED, job);
											job = null;
											status = BEFORE;
											break;
									}

									track = null;
									synchronized (trackBuffer) {
										// Loops again at once while chunks remain, so they are
										// written back to back.
										if (!trackBuffer.isEmpty()) {
											continue;
										}
									}
								}
								break;
							case FINISHED:
								// 일어나선 안되는 상태
								break;
						}
						break;
					case STOP:
						// The stop event is queued once per stop() call, not on each wake-up
						// while stopped.
						boolean sendStop;
						synchronized (TTSPlayer.this) {
							sendStop = stopPending;
							stopPending = false;
						}
						if (sendStop) {
							addTransfer(STOP, null);
						}
						break;
					case PAUSE:
						// Records where the pause happened so that RESUME can restore it.
						switch (status) {
							case BEFORE:
								status = BEFORE_PAUSED;
								break;
							case PLAYING:
								status = PAUSED;
								break;
							case FINISHED:
							case PAUSED:
							case BEFORE_PAUSED:
								// 일어나선 안되는 상태
								break;
						}
						break;
					// continue skips the bottom wait so the restored status is handled
					// immediately.
					case RESUME:
						synchronized (TTSPlayer.this) {
							command = START;
						}
						switch (status) {
							case PAUSED:
								status = PLAYING;
								continue;
							case BEFORE_PAUSED:
								status = BEFORE;
								continue;
							case FINISHED:
							case PLAYING:
							case BEFORE:
							default:
								// 없어야 할 명령어
								break;
						}
						break;
					default:
						// ignore command
				}

				// Any command other than START makes the thread sleep until some notifyAll.
				synchronized (TTSPlayer.this) {
					if (command != START) {
						try {
							TTSPlayer.this.wait();
						} catch (InterruptedException e) {
							isLive = false;
						}
					}
				}
			}

			// Runs on the player thread after destroy(), releasing the track and the engine.
			buffer.clear();
			trackBuffer.clear();

			ttsAudioTrack.release();

			try {
				tts.PTTS_UnLoadEngine(lang);
				tts.PTTS_UnInitialize();
			} catch (Throwable ton) {

			}

			command = UNINIT;
		}
	}

	/**
	 * Clears leftover chunks from the previous sentence before the decoder starts the new one.
	 */
	private void addDecode(SentenceText job) {
		synchronized (trackBuffer) {
			trackBuffer.clear();
			this.decode = job;
			trackBuffer.notifyAll();
		}
	}

	/**
	 * PTTS_TextToBuffer runs synchronously on this thread using the current tag, language, speaker
	 * and buffer size.
	 */
	private class Decoder implements Runnable {
		@Override
		public void run() {
			while (isLive) {
				SentenceText sentence = null;
				synchronized (trackBuffer) {
					sentence = decode;
					decode = null;
				}
				if (sentence != null) {
					tts.PTTS_TextToBuffer(sentence.getText(), tag, lang, speaker, trackBufferSize);
				} else {
					synchronized (trackBuffer) {
						try {
							// decode is checked again under the lock so a handoff made after the
							// slot was read is not slept through.
							if (decode == null)
								trackBuffer.wait();
						} catch (InterruptedException ton) {

						}
					}
				}
			}
		}
	}

	/**
	 * A chunk of 1 to 7999 samples is copied into an 8000-length array and played as 8000 samples.
	 * For example, 3000 samples become 3000 plus 5000 zeros, which is 0.5 s at 16 kHz. Zero-size
	 * chunks pass through unchanged.
	 */
	public void writeBuffer(short[] data, int offset, int size, int status) {
		synchronized (trackBuffer) {
			// 8000 보다 작은 버퍼는 8000 크기로 늘려서 담는다.
			if(size > 0 && size < 8000) {
				data = Arrays.copyOf(data, 8000);
				trackBuffer.add(new TrackData(data, offset, 8000, status));
			}else{
				trackBuffer.add(new TrackData(data, offset, size, status));
			}

		}

		// Wakes the player if it is waiting on this monitor.
		synchronized (TTSPlayer.this) {
			notifyAll();
		}
	}

	public boolean isPhonecallControl() {
		return isPhonecallControl;
	}

	public void setPhonecallControl(boolean ttsControlYn) {
		isPhonecallControl = ttsControlYn;
	}

	public boolean shouldPlay() {
		return shouldPlay;
	}

	public void setShouldPlay(boolean isTTSPaging) {
		this.shouldPlay = isTTSPaging;
	}

	public boolean isTTSNextBook() {
		return isTTSNextBook;
	}

	/**
	 * false arms the deferred stop by moving step 0 to 1; true resets it to 0.
	 */
	public synchronized void setTTSNextBook(boolean ttsNextBook) {
		isTTSNextBook = ttsNextBook;

		if (!isTTSNextBook) { //false
			if (prevStopStep == 0) {
				prevStopStep = 1;
			}

		} else { //true
			prevStopStep = 0;
		}
	}


	public synchronized void setTTSNextBookDefault(boolean ttsNextBook) {
		isTTSNextBook = ttsNextBook;
		prevStopStep = 0;
	}

	public synchronized int getCommand() {
		return this.command;
	}

	/**
	 * Events are delivered in order by the transfer thread, so controller callbacks never run on
	 * the player thread or under its lock.
	 */
	private void addTransfer(int state, SentenceText stn) {
		synchronized (transBuffer) {
			transBuffer.add(new JobObject(state, stn));
			transBuffer.notifyAll();
		}
	}

	/**
	 * In this class only PLAYING, FINISHED and STOP events are queued; events are dropped while
	 * controller is null.
	 */
	private class Transfer implements Runnable {
		@Override
		public void run() {
			while (isLive) {
				JobObject jo = null;
				synchronized (transBuffer) {
					if (!transBuffer.isEmpty()) {
						jo = transBuffer.remove(0);
					}
				}
				if (jo != null && controller != null) {
					switch (jo.getStatus()) {
						case PLAYING:
							controller.onSentenceStarting(jo.getSentence());
							break;
						case PAUSED:
							controller.onSentencePaused(jo.getSentence());
							break;
						case RESUMED:
							controller.onSentenceResumed(jo.getSentence());
							break;
						case FINISHED:
							controller.onSentenceFinished(jo.getSentence());
							break;
						case STOP:
							controller.onSentenceStopped();
							break;
						case BEFORE:
						case BEFORE_PAUSED:
							// never get here
							break;
					}
				}
				synchronized (transBuffer) {
					// Waits only when the queue is empty, so events queued during a callback are
					// delivered without waiting.
					if (transBuffer.isEmpty()) {
						try {
							transBuffer.wait();
						} catch (InterruptedException ton) {
							isLive = false;
						}
					}
				}
			}
		}
	}

	public synchronized boolean isUninitialized() {
		return command == UNINIT;
	}

	public synchronized boolean isInitialized() {
		return command == INIT_LOAD;
	}

	public synchronized boolean isPlaying() {
		// A paused or resuming player still counts as playing.
		return command == START || command == PAUSE || command == RESUME;
	}

	public synchronized boolean isStopped() {
		// INIT_LOAD and UNINIT also count as stopped.
		return command == STOP || command == INIT_LOAD || command == UNINIT;
	}


	/**
	 * With timer 1200, spend goes 0 to 500 (onTimerStarted), then 1000, then 1500, and the next
	 * pass fires onTimerExpired, so expiry rounds up to a 500 ms step.
	 */
	private class WatchDogTimer implements Runnable {
		@Override
		public void run() {
			while (isLive) {
				long sleeptime = 500;
				synchronized (timerLock) {
					if (timer != 0) {
						if (spend == 0) {
							if (controller != null) {
								controller.onTimerStarted();
							}
							spend += sleeptime;
						} else {
							if (timer > spend) {
								spend += sleeptime;
							} else if (timer <= spend) {
								// The reset happens only when a controller is set; otherwise the
								// expiry check repeats without sleeping.
								if (controller != null) {
									controller.onTimerExpired();
									timer = 0;
									spend = 0;
								}
								sleeptime = 0;
							}
						}
					} else {
						try {
							timerLock.wait();
						} catch (InterruptedException ton) {
						}
						sleeptime = 0;
					}
				}
				// Sleeps outside timerLock so setTimer can take the lock meanwhile; timerUI is
				// updated after each sleep.
				if (sleeptime != 0) {
					try {
						Thread.sleep(sleeptime);
						if (timerUI != null) {
							timerUI.spend(spend);
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	public NotificationPlayerService getNotificationPlayerService() {
		return this.notificationPlayerService;
	}

	/**
	 * Restarting the count always resets spend, and a value of 0 makes the watchdog wait again.
	 */
	public void setTimer(long timervalue) {
		synchronized (timerLock) {
			timer = timervalue;
			spend = 0;
			timerLock.notifyAll();
		}
	}

	public long getTimer() {
		return timer;
	}

	public long getSpend() {
		return spend;
	}

	public void setTimerCancel() {
		synchronized (timerLock) {
			timer = 1;  // 0을 셋팅하면 타이머 대기 상태로 인식하기 때문에 1을 셋팅함
			// With spend nonzero and timer <= spend, the next watchdog pass reports onTimerExpired
			// and resets both fields to 0.
			spend = 1;
			timerLock.notifyAll();
		}
	}

	private void dirSelector(int lang) {
		if (lang == 0) { // korean
			dbDir = absoluteDbDir + "ko_kr";
		} else if (lang == 1) {  // english
			dbDir = absoluteDbDir + "en_us";
		}
	}

	/**
	 * Requires the engine from create(); skipping maps to 0 and reading maps to 1.
	 */
	public void setSkipTextInBracket(boolean isTtsSkip) {
		if(isTtsSkip){
			tts.PTTS_SetReadingBracket(0);
		}else{
			tts.PTTS_SetReadingBracket(1);
		}

	}

	/**
	 * Identifiers come from series first, then serial with the book's number, then book alone.
	 * They are sent only when ttsStartTime is nonzero and all three are present.
	 */
	public void sendTTSPlayInfo(DownloadDTO book, SeriesDTO series, SerialSplitDTO serial){
		String bookNum;
		String splitNum;
		String fileType;
		if(series != null){
			bookNum = series.getBook_num();
			splitNum = series.getSplit_num();
			fileType = series.getFile_type();
		}else if(serial != null){
			bookNum = book.getBook_num();
			splitNum = serial.getSplit_num();
			fileType = serial.getFile_type();
		}else{
			bookNum = book.getBook_num();
			splitNum = book.getSplit_num();
			fileType = book.getFile_type();
		}

		if (BookPlayer.ttsStartTime != 0 && bookNum != null && splitNum != null && fileType != null) {
			BookPlayer.sendTTSPlayTime(bookNum, splitNum, fileType);
		}
	}
}
