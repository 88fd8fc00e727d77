package com.melveto.ui;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubChangedListener;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.SentenceText;
import com.melveto.hyoyeon.manage.ManagementDTO;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.tts.TTSController;
import com.melveto.tts.TTSException;
import com.melveto.tts.TTSPlayer;
import com.melveto.widget.EpubSurfaceView;
import com.melveto.widget.EpubView;
import com.melveto.widget.SafeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * EPUB 3.0 전자책을 보기 위한 뷰어 엑티비티
 */
public class Epub30ViewerActivity extends AppCompatActivity implements TTSController, EpubChangedListener {
    private DownloadDTO book;
    private RelativeLayout curr;
    private EpubView currIv;
    private EpubDocument epubDocument;
    private boolean isTTSBackground;
    private ProgressBar loadingGif;
    private EpubSurfaceView mContentView;
    private MyLibraryManager mylibraryManager;
    private RelativeLayout next;
    private EpubView nextIv;
    private RelativeLayout pageView;
    private Handler postHandler;
    private Preference pref;
    private Rect viewRect;
    private SerialSplitDTO serial = null;
    private SeriesDTO series = null;
    private int drawFlag;
    private String ttsHref;
    private int loadContentState = -1;
    private boolean isPending = false;
    private boolean isLoadingBook = false;

    private TTSPlayer ttsPlayer = null;
    private SentenceText sentence;
    private boolean isOpenedOrderActivity = false;
    private int ttsPage = 0;
    private long ttsStart = 0;
    private boolean isChangingTTS;
    private boolean isTTSStopped;
    private int state = 0;

    private void startNextSerial() {
        // isLoadingBook is never reset here, because the activity shuts down after launching the
        // next one. Repeated taps start only one switch.
        if (isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        scrollViewOnPause();
        BookPlayer.showToast(this, getString(R.string.view_next_serial), Toast.LENGTH_SHORT);
        // The next-serial lookup runs off the UI thread. The activity is shut down only after the
        // new one is started.
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected android.content.Intent doInBackground(Void... params) {
                Intent il = new Intent(Epub30ViewerActivity.this, ViewNextBookActivity.class);
                il.putExtra("book", book);
                il.putExtra("serial", findNextSerial());
                return il;
            }

            @Override
            protected void onPostExecute(Intent result) {
                startActivity(result);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private void startNextSeries() {
        if (isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        scrollViewOnPause();
        BookPlayer.showToast(this, getString(R.string.view_next_book), Toast.LENGTH_SHORT);
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected android.content.Intent doInBackground(Void... params) {
                Intent il = new Intent(Epub30ViewerActivity.this, ViewNextBookActivity.class);
                il.putExtra("book", book);
                il.putExtra("series", findNextSeries());
                return il;
            }

            @Override
            protected void onPostExecute(Intent result) {
                startActivity(result);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private SerialSplitDTO findPrevSerial() {
        // Serial counts start at 1, so the first serial has no previous one.
        if (book == null || serial == null || serial.getSerialcount() <= 1) {
            return null;
        }
        return mylibraryManager.findSerialBySerialCount(book.getId(), serial.getSerialcount() - 1, serial.getFile_type());
    }

    private boolean hasPrevSerial() {
        return findPrevSerial() != null;
    }

    private SeriesDTO findPrevSeries() {
        if (series == null || series.getSeries_count() <= 1) {
            return null;
        }
        DownloadDTO dto = mylibraryManager.getBook(series.getDownload_id());
        if (dto == null) {
            return null;
        }
        try {
            // Previous series are looked up only for service types 8, 9 and 11. Any failure stops
            // with an error and reports no previous series.
            switch (dto.getService_type()) {
                case 8:
                case 9:
                case 11:
                    return mylibraryManager.findSeries(series.getDownload_id(), series.getFile_type(), series.getSeries_count() - 1, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            errorStop(e);
            return null;
        }
        return null;
    }

    /**
     * This runs the full lookup on every call.
     */
    private boolean hasPrevSeries() {
        return findPrevSeries() != null;
    }

    private void startPrevSerial() {
        if (isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        scrollViewOnPause();
        BookPlayer.showToast(this, getString(R.string.view_prev_serial), Toast.LENGTH_SHORT);
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected android.content.Intent doInBackground(Void... params) {
                Intent il = new Intent(Epub30ViewerActivity.this, ViewNextBookActivity.class);
                il.putExtra("book", book);
                il.putExtra("serial", findPrevSerial());
                return il;
            }

            @Override
            protected void onPostExecute(Intent result) {
                startActivity(result);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private void startPrevSeries() {
        if (isLoadingBook) {
            return;
        }
        isLoadingBook = true;
        scrollViewOnPause();
        BookPlayer.showToast(this, getString(R.string.view_prev_book), Toast.LENGTH_SHORT);
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected android.content.Intent doInBackground(Void... params) {
                Intent il = new Intent(Epub30ViewerActivity.this, ViewNextBookActivity.class);
                il.putExtra("book", book);
                il.putExtra("series", findPrevSeries());
                return il;
            }

            @Override
            protected void onPostExecute(Intent result) {
                startActivity(result);
                shutdown(null);
            }
        }.execute((Void) null);
    }

    private void downloadReadInfo() {
        if (pref.isUseSyncReadInfo()) {
            if (book != null) {
                // Service types 3, 4 and 5 do not sync read info.
                switch (book.getService_type()) {
                    case 3:
                    case 4:
                    case 5:
                        return;
                }
                ManagementDTO dto = new ManagementDTO();
                String now = BookPlayer.dateString(new Date());
                // Insert and scheduled time are the same, so the job is due immediately.
                dto.setInsert_time(now);
                dto.setWill_be_time(now);
                dto.setSchedule_mode(0);
                dto.setSystem(0);
                dto.setJob_id(book.getId());
                // The serial id takes precedence over the series id. 0 is sent when neither is
                // set.
                long sub_id = 0;
                if (serial != null) {
                    sub_id = serial.getId();
                } else if (series != null) {
                    sub_id = series.getId();
                }
                dto.setSub_id(sub_id);
                dto.setBackground(false);
                dto.setCancel_all_job(false);
                dto.setWait_finished(true);
                BookPlayer.getInstance().getManagement().addManagejob(dto);
            }
        }
    }

    private void downloadLastReadInfo() {
        // Sync is skipped when loadContentState is 10.
        if (loadContentState != 10 && pref.isUseSyncReadInfo()) {
            new SyncLastReadInfoTasker().execute();
        }
    }

    /**
     * 구매 확인 작업을 시작함
     *
     * @param taskid BuyCheckTasker 에 넘겨줄 값
     */
    private void openBuyActivity(int taskid) {
        // With no network, nothing happens and no message is shown. The order flag allows only one
        // buy check to open.
        if (!BookPlayer.getInstance().isConnectedNetwork()) {
            return;
        }
        if (isOpenedOrderActivity) {
            return;
        }
        isOpenedOrderActivity = true;
        isPending = true;
        loadingGif.setVisibility(View.VISIBLE);
        new BuyCheckTasker(taskid).execute();
    }

    @Override
    public void onSentenceStarting(SentenceText sentence) {
        isTTSStopped = false;
        state = 3;
        if (sentence != null) {
            this.sentence = sentence;
            ttsSectenceHighlighter(sentence.getContent(), sentence.getStart(), sentence.getEnd());
        }
    }

    @Override
    public void onSentenceFinished(SentenceText sentence) {
        if (isChangingTTS) {
            return;
        }
        if (isTTSStopped) {
            return;
        }
        if (epubDocument == null) {
            return;
        }
        // Exactly one outcome is chosen: turn the page, end this book, or play the next sentence
        // in text. If none is set, nothing is played and playback waits.
        SentenceText text = null;
        boolean nextPage = false;
        boolean nextBook = false;
        if (sentence == null) { // 파라미터가 null 이면 더 읽을 것이 없음
            if (epubDocument.isMoreNext()) { // 페이지를 더넘길것이 있으면 넘김
                nextPage = true;
            } else {
                nextBook = true;
            }
        } else if (!sentence.isLastLine()) { //한페이지에서 끝나는 것이 아니라면
            if (isScrollView()) {
                text = epubDocument.getSentence(sentence.getContent(), epubDocument.getOffset(), sentence.getEnd());
            } else {
                text = epubDocument.getSentence(sentence.getContent(), sentence.getEndPage(), sentence.getEnd(), false);
            }
            // 읽을 내용이 없으면 재생을 끝냄
            nextBook = text == null;
        } else if (epubDocument.isTwoPageView()) { //왼쪽,오른쪽 문서가 모두 있을수 있음
            String rightId = epubDocument.getRightContentName();
            String leftId = epubDocument.getLeftContentName();
            if (rightId != null) {
                if (!leftId.equals(rightId)) {
                    if (leftId.equals(sentence.getContent())) { //왼쪽페이지와 sentence.getContent() values equal. 정상처리
                        text = epubDocument.getSentence(rightId, 0, 0, false); //오른쪽 문서를 처음부터 읽음
                    } else {
                        if (epubDocument.isMoreNext()) { // 페이지를 더넘길것이 있으면 넘김
                            nextPage = true;
                        } else {
                            nextBook = true;
                        }
                    }
                } else {
                    // Both sides show the same document. If the right page's object count is at or
                    // below the last spoken index, nothing is left on either side.
                    if (epubDocument.getObjectCount(rightId, epubDocument.getRightPage()) <= sentence.getEnd()) { //왼쪽과 오른쪽 모두 읽을 내용이 없음
                        if (epubDocument.isMoreNext()) { // 페이지를 더넘길것이 있으면 넘김
                            nextPage = true;
                        } else {
                            nextBook = true;
                        }
                    } else {
                        text = epubDocument.getSentence(rightId, sentence.getEndPage() + 1, sentence.getEnd(), false);
                    }
                }
            } else {
                nextBook = true;
            }
        } else if (epubDocument.isScrollView()) {
            // Objects remain in the current scroll document, so nothing is done here.
            if (sentence.getEnd() < epubDocument.getObjectCount()) {
                // 현재 문서에 남은 내용이 있으면 아무것도 하지 않음
            } else if (!epubDocument.isMoreNext()) {
                nextBook = true;
            } else {
                nextPage = true;
            }
        } else if (!epubDocument.isMoreNext()) {
            nextBook = true;
        } else {
            nextPage = true;
        }
        // The spoken position is saved so ttsNextFilePlayChecking can resume from it once the page
        // is redrawn. A null sentence resets it to the start.
        if (nextPage) { // 현재 읽은 위치를 기억하고 다음 페이지로 넘어감
            if (sentence != null) {
                ttsHref = sentence.getContent();
                ttsPage = sentence.getEndPage();
                ttsStart = sentence.getEnd();
            } else {
                ttsHref = null;
                ttsPage = 0;
                ttsStart = 0;
            }
            ttsNextPage();
        } else if (nextBook) {
            ttsHref = null;
            ttsPlayer.stop(false);
            ttsPlayer.sendTTSPlayInfo(book, series, serial);
            state = 0;
            if (pref.isTtsSerieseAutoPlay()) {
                ttsNextBook();
            }
        } else if (text != null && ttsPlayer.getCommand() != 3) {
            ttsHref = text.getContent();
            ttsPage = text.getEndPage();
            ttsStart = text.getEnd();
            ttsPlayer.play(text, getIntent());
        }
    }

    @Override
    public void onSentenceStopped() {
        isTTSStopped = true;
        // Posted so the highlight clearing runs on the handler's thread.
        postHandler.post(new Runnable() {

            @Override
            public void run() {
                clearScrapAll();
            }
        });
    }

    @Override
    public void onTimerStarted() {
        if (ttsPlayer.isUninitialized()) {
            try {
                ttsPlayer.create(this, pref.getTtsLang(), pref.getTtsSpk(), pref.getTtsSpeed());
            } catch (TTSException e) {
                errorStop(e);
                return;
            }
        }
        // Command 4 resumes in place. A stopped player restarts from the object shown on the
        // current page.
        if (ttsPlayer.getCommand() == 4) {
            ttsPlayer.resume();
        } else if (ttsPlayer.isStopped()) {
            if (epubDocument == null) {
                return;
            }
            int page = epubDocument.getPage();
            long start = epubDocument.getObjectIndex();
            SentenceText text = null;
            if (isScrollView()) {
                text = epubDocument.getSentence(epubDocument.getContentName(), epubDocument.getOffset(), start);
            } else {
                text = epubDocument.getSentence(epubDocument.getContentName(), page, start, false);
            }
            ttsPlayer.play(text, getIntent());
        }
    }

    @Override
    public void onTimerExpired() {
        ttsPlayer.pause(false);
    }

    /**
     * While this flag is set, onSentenceFinished does not advance. onChangedConfig replays the
     * last started sentence, which may be null.
     */
    @Override
    public void onChangingConfig() {
        isChangingTTS = true;
    }

    @Override
    public void onChangedConfig() {
        isChangingTTS = false;
        ttsPlayer.play(sentence, getIntent());
    }

    /**
     * Marks a TTS-driven page turn: drawFlag 3 means a turn is requested, and changedPage moves it
     * to 5. A second call while 3 or 5 is pending returns early, so one finished page never turns
     * two pages.
     */
    private void ttsNextPage() {
        // Set before the turn so ttsNextFilePlayChecking knows to start reading after the page is
        // drawn.
        ttsPlayer.setShouldPlay(true);
        synchronized (this) {
            if (drawFlag == 3
                    || drawFlag == 5) {
                return;
            }
            isPending = true;
            drawFlag = 3;
        }
        // In the background, the scroll position is set directly rather than scrolled.
        if (isScrollView()) {
            if (isTTSBackground) {
                mContentView.setScrollY(mContentView.getScrollY() + viewRect.height());
            } else {
                mContentView.scrollBy(0, viewRect.height());
            }
        } else {
            epubDocument.nextPage();
        }
    }

    /**
     * Timer and navigation screens are closed before switching books. The 500 ms sleep blocks the
     * calling thread before next() is posted.
     */
    private void ttsNextBook() {
        ttsPlayer.setTTSNextBook(true);
        if (ttsPlayer.getTimerUI() != null) {
            ((AppCompatActivity) ttsPlayer.getTimerUI()).finish();
        }
        if (ttsPlayer.getNaviUI() != null) {
            ((AppCompatActivity) ttsPlayer.getNaviUI()).finish();
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        postHandler.post(new Runnable() {

            @Override
            public void run() {
                next();
            }
        });
    }

    private void ttsNextFilePlayChecking() {
        if (epubDocument == null) {
            return;
        }
        if (ttsPlayer.shouldPlay()) {
            // Same document after the turn keeps ttsStart and only updates the page. A different
            // document restarts at page 0, object 0.
            if (ttsHref != null && ttsHref.equals(epubDocument.getContentName())) {
                ttsPage = epubDocument.getPage();
            } else {
                ttsHref = epubDocument.getContentName();
                ttsPage = 0;
                ttsStart = 0;
            }
            SentenceText text = null;
            if (isScrollView()) {
                text = epubDocument.getSentence(ttsHref, epubDocument.getOffset(), ttsStart);
            } else {
                text = epubDocument.getSentence(ttsHref, ttsPage, ttsStart, false);
            }
            if (text != null) {
                ttsPlayer.setShouldPlay(false);
            } else if (sentence != null) { // 문서가 변경되었지만, 변경된 부분에 읽을 내용이 없는 경우
                text = new SentenceText();
                text.setContent(sentence.getContent());
                text.setText("");
                text.setLastLine(true);
                text.setStart(sentence.getEnd());
                text.setEnd(sentence.getEnd());
            }
            // Playback is resumed only when the player's command is 2; otherwise the prepared text
            // is dropped and shouldPlay stays as it is.
            if (ttsPlayer.getCommand() == 2) {
                ttsPlayer.play(text, getIntent());
            }
        }
    }

    @Override
    public void occuredException(final Throwable e) {
        // The stack trace is captured on the calling thread. Only the dialog is posted to the
        // handler.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        final PrintStream pstr = new PrintStream(baos);
        e.printStackTrace(pstr);
        postHandler.post(() -> {
            // FLAG_SECURE is cleared while the error dialog is shown. The dialog cannot be
            // cancelled, so confirming always closes the viewer and the opened book.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            SafeAlertDialog dialog = new SafeAlertDialog(Epub30ViewerActivity.this);
            dialog.setTitle(getString(R.string.app_error_raise));
            try {
                dialog.setMessage(baos.toString("utf-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
            dialog.setCancelable(false);
            dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dlg, i) -> {
                Epub30ViewerActivity.this.finish();
                BookPlayer.getInstance().closeOpenedBook();
            });
            dialog.show();
        });
    }

    @Override
    public synchronized void changeTotalHeight(int height) {
        mContentView.setContentHeight(height);
    }

    @Override
    public synchronized void setScrollPoint(int point) {
        // The scroll position is set only when it differs, so an unchanged point causes no extra
        // scroll.
        if (mContentView.getScrollY() != point)
            mContentView.setScrollY(point);
    }

    @Override
    public void needsInvalidate() {
        if (isScrollView()) {
            mContentView.directInvalidate();
        }
        // Scroll mode redraws the surface immediately, but bookmark and page work is posted so it
        // runs on the handler's thread in order with other posted work.
        postHandler.post(() -> {
            if (isScrollView()) {
                invalidateScroll();
            } else {
                invalidatePage();
            }
        });
    }

    @Override
    public void reDrawBookmark() {
        if (isScrollView()) {
            drawScrollBookmark();
        } else {
            drawBookmark(curr);
        }
    }

    private void invalidateScroll() {
        boolean next_page = false;
        synchronized (this) {
            switch (drawFlag) {
                case 1:
                case 4:
                    isPending = false;
                    drawFlag = 0;
                    break;
                // A finished forward turn (5) is the one case that continues TTS on the newly
                // shown text.
                case 5:
                    next_page = true;
                    isPending = false;
                    drawFlag = 0;
                    break;
            }
        }
        if (next_page) {
            ttsNextFilePlayChecking();
        }
        loadingGif.setVisibility(View.INVISIBLE);
        drawScrollBookmark();
    }

    private void invalidatePage() {
        boolean cur = false;
        boolean next = false;
        boolean prev = false;
        // The flags are read and reset under the lock, but drawing happens after it is released so
        // the lock is not held during UI work. Each of 1, 4 and 5 is consumed once and reset to 0.
        synchronized (this) {
            switch (drawFlag) {
                case 0:
                    if (!isPending) {
                        cur = true;
                    }
                    break;
                case 1:
                    cur = true;
                    drawFlag = 0;
                    isPending = false;
                    break;
                case 4:
                    prev = true;
                    drawFlag = 0;
                    break;
                case 5:
                    next = true;
                    drawFlag = 0;
                    break;
            }
        }
        if (cur) {
            drawCurrent();
        } else if (prev) {
            drawNext(-1);
        } else if (next) {
            drawNext(1);
        }
    }

    @Override
    public void changedPage(final String contentName, final int pageIndex, final int startIndex, final int side) {
        // Only side 0 advances the draw state. 2 becomes 4 (backward turn done) and 3 becomes 5
        // (forward turn done), so later callbacks for the other side of a two-page spread do not
        // repeat the transition.
        synchronized (this) {
            if (side == 0) {
                switch (drawFlag) {
                    case 1:
                        isPending = false;
                        break;
                    case 2:
                        drawFlag = 4;
                        break;
                    case 3:
                        drawFlag = 5;
                        break;
                }
            }
        }
        postHandler.post(() -> {
            changeAddInfoView(false);
            if (ttsPlayer.isTTSNextBook()) {
                ttsNextBookPlay();
            }
        });
    }

    private void drawCurrent() {
        drawBookmark(curr);
        currIv.invalidate();
        loadingGif.setVisibility(View.INVISIBLE);
    }

    private void drawNext(final int action) {
        // In the background there is no animation. Only a forward turn (action 1) continues TTS,
        // and pending is cleared here because invalidatePage did not clear it for 4 or 5.
        if (!isTTSBackground) {
            drawBookmark(next);
            nextIv.invalidate();
            loadingGif.setVisibility(View.INVISIBLE);
            next.setVisibility(View.GONE);
            // The next page view is attached only once, so repeated turns never add it to pageView
            // twice.
            if (next.getParent() != pageView) {
                pageView.addView(next);
            }
            animation(action);
        } else {
            isPending = false;
            if (action == 1) {
                ttsNextFilePlayChecking();
            }
        }
    }

    /**
     * Page view preference: 0 one page, 1 two pages, 2 scroll.
     */
    private boolean isScrollView() {
        return pref.getEpubPageView() == 2;
    }

    private boolean isOnePageView() {
        return pref.getEpubPageView() == 0;
    }

    private boolean isTwoPageView() {
        return pref.getEpubPageView() == 1;
    }
}
