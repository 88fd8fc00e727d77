/*
 * Wraps one audio book file for playback. The constructor derives the certificate path and format.
 * open() certifies the file with a device key through an AudPlayer and then opens its audio, and
 * the playback methods delegate to that reader. While playing, a timer thread polls the reader
 * every 100 ms. It feeds duration and position to a progress indicator, and position to a
 * vibration thread that runs the device vibrator over vibration segments. Play and resume also
 * bind a notification player service, which pause, rewind and call handling refresh.
 */
package com.melveto.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Vibrator;

import com.melveto.epubreader.DrmException;
import com.melveto.epubreader.ExpireException;
import com.melveto.mylibrary.FileFormat;
import com.melveto.sunny.Content;
import com.melveto.ui.NotificationPlayerService;
import com.melveto.util.CallbackIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 파일 오픈, 플레이, 정지, 플레이 현재 위치 설정, 진동, 이미지 등을 실행함 구독한 책의 정보를 저장하는 부분은 없음.
 */
public class AudioPlayer {
    /**
     * Null until certify() runs with a full set of files; most methods check it and fall back to
     * 0, false or null.
     */
    private AudPlayer audioReader;
    private Context context;
    private String author;
    private String title;
    protected String dataPath;
    protected String book_num;
    protected String split_num;
    protected String file_type;
    protected String series_num;
    protected String certPath;
    protected int fileFormat;
    private String deviceKey;
    private boolean isCertified = false;
    private boolean isOpend = false;
    /**
     * Whether playback was running when a call arrived; phoneCallEnd() resumes only if it was.
     */
    private boolean isBeforeState = false;
    private boolean enableVibration = true;
    /**
     * playerBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so unbind can release a bind whose connection has not arrived yet.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    private ArrayList<Vibration> list;
    private Vib vib;
    /**
     * End time in ms of the last vibration segment fired; segments ending at or before it are
     * skipped. seek() moves it to the new position and rewind() resets it to 0.
     */
    private long endVib = 0;
    private NotificationPlayerService notificationPlayerService;
    private CallbackIndicator indicator;

    /**
     * Single instance reused and updated in place by getCurrentCotent().
     */
    private Content content;

    private TimerThread timerThread;
    private VibThread vibThread;

    /**
     * @param dataPath
     *            오디오 파일 경로 ( mab파일 ). 인증 파일(hsc, hul)은 dataPath에서 확장자만 바꾼 이름으로 찾음
     */
    public AudioPlayer(String dataPath, String book_num, String split_num, String file_type, String series_num) {
        this.dataPath = dataPath;
        this.book_num = book_num;
        this.split_num = split_num;
        this.file_type = file_type;
        this.series_num = series_num;
        fileFormat = FileFormat.getFileFormatByFileName(dataPath);
        findCertFile();

        content = new Content();

        timerThread = new TimerThread();
        // Neither thread starts here: play() starts the timer and enableVibration(true) starts the
        // vibration thread.
        vibThread = new VibThread();
    }

    // certFile 검색
    private void findCertFile() {
        // Drops the last five characters of dataPath, then tries .hsc and then .hul, and leaves
        // certPath null if neither exists. dataPath must be at least five characters long or
        // substring throws.
        certPath = dataPath.substring(0, dataPath.length() - 5) + ".hsc";
        if (new File(certPath).exists()) return;

        certPath = dataPath.substring(0, dataPath.length() - 5) + ".hul";
        if (new File(certPath).exists()) return;

        certPath = null;
    }

    public String getDataPath() {
        return dataPath;
    }

    public int getFileFormat() {
        return fileFormat;
    }

    public String getBookNum() {
        return book_num;
    }

    public String getSplitNum() {
        return split_num;
    }

    public String getFileType() {
        return file_type;
    }

    public String getSeries_num() {
        return series_num;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AudioPlayer) {
            AudioPlayer ap = (AudioPlayer) o;
            return ap.dataPath != null && ap.audioReader != null && ap.dataPath.equals(dataPath)
                    && ap.audioReader.equals(audioReader);
        }
        return false;
    }

    /**
     * 오디오북 타이틀 설정
     *
     * @param title 오디오북 타이틀
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 오디오북 타이틀 얻기
     *
     * @return 오디오북 타이틀
     */
    public String getTitle() {
        return title;
    }

    /**
     * 오디오북 저자이름 설정
     *
     * @param author 오디오북 저자이름
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * 오디오북 저자이름 얻기
     *
     * @return 오디오북 저자이름
     */
    public String getAuthor() {
        return author;
    }

    /**
     * 저작권이 허락이 되었는가의 여부 반환
     *
     * @return 저작권이 허락이 되었는가의 여부
     */
    public boolean isCertified() {
        return isCertified;
    }

    /**
     * 인증이 가능할 만큼 파일이 갖춰졌는가의 여부 반환
     *
     * @return 인증이 가능할 만큼 파일이 갖춰졌는가의 여부
     */
    public boolean isFullSet() {
        // Format 10 needs a certificate file next to the audio, format 11 needs none, and any
        // other format can never be certified.
        if (fileFormat == 10) return certPath != null;
        if (fileFormat == 11) return true;
        return false;
    }

    /**
     * 저작권을 인증 하고 오디오북에 필요한 각종 자원을 준비시킨다. 즉 오디오파일을 오픈한다.
     *
     * @param deviceKey: 디바이스키
     * @throws IOException
     */

    public void open(String deviceKey, long pos) throws IOException, DrmException {
        // Certification and format opening happen only until the audio is open; later calls only
        // seek.
        if (!isOpend()) {
            if (!isCertified()) {
                certify(deviceKey);
            }

            if (!isCertified()) {
                // Error code 21 gets the expiry exception. Every other failure code, including 2
                // when certificate files are missing, gets the generic message asking to
                // re-download.
                if (getErrorCode() == 21) {
                    throw new ExpireException("이용기간이 만료된 오디오입니다." + "(오류코드:" + getErrorCode() + ")");
                } else {
                    throw new DrmException("오디오실행에 실패하였습니다. 오디오파일 삭제후 다시 다운로드 받아주세요." + "(오류코드:" + getErrorCode()
                            + ")\n계속 오디오실행에 실패시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.");
                }
            }

            if (!findFormat()) {
                throw new DrmException("오디오 포맷 실패 하였습니다.");
            }
        }
        // A zero position skips the seek, so the reader keeps whatever position it opened at.
        if (pos != 0) {
            seek(pos);
        }
    }


    /**
     * 인증 시도를 한다.
     *
     * @param deviceKey: 디바이스키
     * @return 성공 여부
     * @throws IOException
     */
    private boolean certify(String deviceKey) throws IOException {
        // Returns false without creating a reader when the file set is incomplete, which
        // getErrorCode() then reports as 2.
        if (isOpend) return true;
        if (!isFullSet()) return false;
        audioReader = new AudPlayer();
        // Stores and returns the reader's result in one step; each retry replaces any earlier
        // reader with a fresh AudPlayer.
        return isCertified = audioReader.openFile(certPath, dataPath, deviceKey);
    }

    /**
     * 오디오파일 포맷을 실행한다.
     *
     * @return 성공 여부
     * @throws IOException
     */
    private boolean findFormat() throws IOException {
        if (isOpend) return true;
        if (!isCertified) return false;

        // Vibration data is read only after the audio opens. list stays null if the file has none,
        // which vib() treats as nothing to fire.
        if (audioReader != null) {
            isOpend = audioReader.openAudio();
        }
        if (isOpend) {
            vib = audioReader.getVib();
            if (vib != null)
                list = vib.getList();
        }
        return isOpend;
    }

    /**
     * 오류 코드를 반환. 0 인 경우는 없음.
     *
     * @return 오류 코드
     */
    public int getErrorCode() {
        // Prefers the reader's own nonzero code; otherwise 2 for missing certificate files and 1
        // as a generic failure, so the result is never 0.
        if (audioReader != null && audioReader.getErrorCode() != 0)
            return audioReader.getErrorCode();
        if (!isFullSet())
            return 2;

        return 1;
    }

    /**
     * 오디오북 포맷의 오픈 여부
     *
     * @return 오디오북 포맷의 오픈 여부
     */
    public boolean isOpend() {
        return isOpend;
    }

    /**
     * 오디오북의 전체 시간를 반환
     *
     * @return 오디오북의 전체 시간
     */
    public long getDuration() {
        if (audioReader != null)
            return audioReader.getDuration();
        return 0;
    }

    /**
     * 오디오북에서 현재 플레이되는 위치 반환
     *
     * @return 현재 플레이되는 위치
     */
    public long getCurrPos() {
        if (audioReader != null)
            return audioReader.playTime();
        return 0;
    }

    public Vib getVib() {
        return vib;
    }

    public InputStream getCoverImage() {
        if (audioReader != null)
            return audioReader.getCoverImage();
        return null;
    }

    public Img getImg() {
        if (audioReader != null)
            return audioReader.getImg();
        return null;
    }

    public Subtitle getSubtitle() {
        if (audioReader != null)
            return audioReader.getSubtitle();
        return null;
    }

    public InputStream getImage(String href) {
        if (audioReader != null)
            return audioReader.getImage(href);
        return null;
    }

    /**
     * Returns the same Content object each time. Its name is book_num and split_num joined as
     * strings (for example "12" and "3" give "123"), and its position is the current play time.
     */
    public Content getCurrentCotent() {
        if (audioReader != null) {
            content.setName(book_num + split_num);
            content.setPosition(getCurrPos());
            return content;
        } else
            return null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallbackIndicator(CallbackIndicator indicator) {
        this.indicator = indicator;
    }

    /**
     * Switching on starts the vibration thread if it is not running, and switching off ends it.
     * While disabled, the timer thread also stops forwarding positions.
     */
    public void enableVibration(boolean b) {
        enableVibration = b;
        if (b)
            vibThread.threadStart();
        else
            vibThread.threadStop();
    }

    public boolean isPlaying() {
        if (audioReader != null)
            return audioReader.isPlaying();

        return false;
    }

    /**
     * 오디오북 플레이가 끝에 도달 했는지 확인. 끝에 도달한 경우에는 close 를 해서 스레드를 종료 시켜야 됨.
     *
     * @return 플레이를 끝에 도달 했는지 여부
     */
    public boolean isFinishedPlaying() {
        if (audioReader != null) {
            return audioReader.isFinishedPlaying();
        }

        return false;
    }

    /**
     * 전화 수신 시 현재 재생 상태를 기억하고 잠시 멈춤.
     * phoneCallEnd() 에서 이전에 재생 중이었으면 다시 재생한다.
     */
    public void phoneCallReceive() {
        // Records whether the reader was playing before pausing, so phoneCallEnd() knows whether
        // to resume.
        if (audioReader != null) {
            isBeforeState = audioReader.isPlaying();
            audioReader.pause();
            if (playerBound)
                notificationPlayerService.updateNotificationPlayer();
        } else {
            isBeforeState = false;
        }
    }

    public void phoneCallEnd() {
        // Resumes only if playback was running when the call arrived, then binds or refreshes the
        // notification.
        if (audioReader != null && isBeforeState) {
            audioReader.play();
            bindNotificationPlayer();
        }
    }

    /**
     * 오디오북 플레이를 시작 하여 플레이 진행
     */
    public void play() {
        if (audioReader != null) {
            audioReader.play();
            bindNotificationPlayer();
        }
        // The timer starts even without a reader; it skips its updates until one exists.
        timerThread.threadStart();
    }

    /**
     * 플레이되고 있는 오디오북을 일시 정지
     */
    public void pause() {
        if (audioReader != null) {
            audioReader.pause();
            if (playerBound)
                notificationPlayerService.updateNotificationPlayer();
        }

        // threadStop() joins the timer thread, so no indicator update arrives after pause returns.
        timerThread.threadStop();
    }

    /**
     * 플레이되고 있는 오디오북의 플레이 시간을 처음으로 돌림.
     */
    public void rewind() {
        if (audioReader != null) {
            audioReader.rewind();
            if (playerBound)
                notificationPlayerService.updateNotificationPlayer();
        }
        // Resetting endVib lets every vibration segment fire again from the start.
        endVib = 0;
        timerThread.threadStop();
    }

    /**
     * 플레이 되고 있는 오디오북의 플레이 시간을 인자값에 따라 설정.
     *
     * @param pos 설정할 플레이 시간
     */
    public void seek(long pos) {
        if (audioReader != null) {
            audioReader.seek(pos);
        }
        // endVib follows the target, so segments ending at or before the new position are skipped
        // and later ones can fire.
        endVib = pos;
    }

    /**
     * 오디오북을 모두 닫음 오디오북 포맷을 닫음.
     */
    public void close() {
        // Stops the timer first so it cannot poll the reader after it closes; the notification is
        // unbound only when a reader exists.
        timerThread.threadStop();
        if (audioReader != null) {
            audioReader.close();
            unbindNotificationPlayer();
        }
        vibThread.threadStop();
    }

    private void bindNotificationPlayer() {
        // setContext() must have been called first, as context is dereferenced here. The
        // connection arrives asynchronously, so bindRequested marks the pending bind; once bound,
        // only the notification is refreshed.
        if (playerBound == false) {
            Intent intent = new Intent(context.getApplicationContext(), NotificationPlayerService.class);
            intent.putExtra("isAudioBook", true);
            context.getApplicationContext().bindService(intent, bindServiceConn, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        } else {
            notificationPlayerService.updateNotificationPlayer();
        }
    }

    private void unbindNotificationPlayer() {
        // Unbinds when the bind is connected or still pending, then clears both flags so a later
        // play binds again.
        if (playerBound || bindRequested) {
            context.getApplicationContext().unbindService(bindServiceConn);
            playerBound = false;
            bindRequested = false;
        }
    }

    private ServiceConnection bindServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Expects the binder to be a NotificationPlayerService.PlayerBinder.
            notificationPlayerService = ((NotificationPlayerService.PlayerBinder) iBinder).getService();
            playerBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            notificationPlayerService = null;
            playerBound = false;
        }
    };

    /**
     * Fires the first segment whose range holds curr and whose end lies past endVib, vibrating for
     * the segment's length, then advances endVib so it fires once. For a segment 1000–1500 with
     * endVib 0, curr 1200 vibrates 500 ms and sets endVib to 1500; at curr 1300 the test 1500 <
     * 1500 fails, so it does not repeat.
     */
    private void vib(long curr) {
        if (vib != null && list != null) {
            for (Vibration v : list) {
                if (endVib < v.getEnd() && v.getStart() <= curr && curr <= v.getEnd()) {
                    vibrator(v.getEnd() - v.getStart());
                    endVib = v.getEnd();
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until setContext() supplies a context.
     */
    private void vibrator(long mSec) {
        if (context != null) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(mSec);
            }
        }
    }

    private class TimerThread implements Runnable {
        private Thread thread;
        private boolean isContinue;

        /**
         * Starts at most one thread; a call while one exists does nothing.
         */
        private void threadStart() {
            if (thread == null) {
                isContinue = true;
                thread = new Thread(timerThread, "SoyouTimerThread");
                thread.start();
            }
        }

        /**
         * Clears the flag and joins, so the loop has ended before this returns. An interrupt while
         * joining is ignored, and the reference is dropped anyway.
         */
        private synchronized void threadStop() {
            isContinue = false;
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }
            thread = null;
            notifyAll();
        }

        @Override
        public void run() {
            while (isContinue) {
                try {
                    Thread.sleep(100);
                    if (isContinue) { // 대기 중에 종료 요청이 있었으면 갱신하지 않음
                        if (indicator != null && audioReader != null)
                            indicator.setIndicator(audioReader.getDuration(), audioReader.playTime());
                        // Positions reach the vibration thread only while vibration is enabled.
                        if (enableVibration && audioReader != null)
                            vibThread.setCurrent(audioReader.playTime());
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop.
                    isContinue = false;
                }
            }
        }
    }

    /**
     * Waits on its own monitor until setCurrent() hands it a position, then checks vibration
     * segments on this thread rather than on the timer thread.
     */
    private class VibThread implements Runnable {
        private Thread thread;
        private boolean isContinue;
        private long curr;

        private void threadStart() {
            if (thread == null) {
                isContinue = true;
                thread = new Thread(vibThread, "SoyouVibThread");
                thread.start();
            }
        }

        /**
         * Clears the flag and wakes the waiting loop so it exits; unlike the timer, it does not
         * wait for the thread to end.
         */
        private synchronized void threadStop() {
            isContinue = false;
            thread = null;
            notifyAll();
        }

        /**
         * Wakes the loop; a position of 0 counts as no new position.
         */
        private synchronized void setCurrent(long curr) {
            this.curr = curr;
            notifyAll();
        }

        @Override
        public void run() {
            while (isContinue) {
                if (curr != 0)
                    vib(curr);
                // Resetting curr means a position is handled once unless set again.
                curr = 0;
                synchronized (this) {
                    try {
                        // Checking the flag while holding the monitor means a stop already issued
                        // is not followed by a wait. A later stop's notifyAll wakes the wait.
                        if (isContinue)
                            wait();
                    } catch (InterruptedException e) {
                        isContinue = false;
                    }
                }
            }

        }
    }
}
