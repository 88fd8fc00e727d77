/*
 * Downloads the book passed in the launching intent's "book" extra on a background thread while
 * the inherited progress screen shows its state, then hands the downloaded book to LoadActivity.
 * onStart starts the PreviewDownload runnable once. The runnable reports progress through
 * setIndicator and failures through the inherited exception list, then calls notifyStop, which
 * either shows the collected error messages or finishes. Finishing leads to onDestroy, which opens
 * the book only if it reports itself downloaded, so an already downloaded book goes straight from
 * onStart to the reader.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;

import com.melveto.bookplayer.DeviceCountException;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.SyncBookFileDownload;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.util.CallbackIndicator;

/**
 * 미리보기 시 다운로드
 *
 */
public class ViewPreviewActivity extends AbstractProgressReceiveActivity {

    /**
     * Created on the first onStart that needs a download and then kept, so a later onStart does
     * not launch a second download thread.
     */
    private PreviewDownload pd;
    private DownloadDTO book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            book = getIntent().getParcelableExtra("book");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        progressMessage.setText(getString(R.string.view_preview));

        // Errors from an earlier run are dropped so notifyStop reports only this download's
        // failures.
        exceptionList.clear();

        if (book == null) {
            errorStop("올바르지 않는 접근 입니다.", "book is null");
        } else if (!book.isDownloaded()) {
            if (pd == null) {
                pd = new PreviewDownload();

                Thread thdw = new Thread(pd, "Preview download");
                thdw.start();
            }
        } else {
            // Already downloaded: finishing here leads to onDestroy, which opens the book.
            finish();
        }
    }

    @Override
    public void notifyStop() {
        super.notifyStop();

        // With a DeviceCountException first, only its message is shown; otherwise every message is
        // joined by newlines, e.g. failures "A" and "B" give "A\nB".
        if (!exceptionList.isEmpty()) {
            Throwable ex = exceptionList.get(0);
            if (ex instanceof DeviceCountException) {
                showDownloadErrorMessage(ex.getMessage());
            } else {
                String message = ex.getMessage();

                for (int index = 1; index < exceptionList.size(); index++) {
                    Throwable ex2 = exceptionList.get(index);
                    message += "\n" + ex2.getMessage();
                }

                showDownloadErrorMessage(message);
            }

            // Cleared so a later stop does not report the same errors again.
            exceptionList.clear();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if(book != null && book.isDownloaded()){
            openBook(book);
        }

        super.onDestroy();
    }

    @Override
    protected void onClickedCancelBtn() {
        pd.shutdown();
    }

    private void openBook(DownloadDTO book) {
        // Format codes 6, 9 and 11 set file type letters A, B and D; any other code leaves the
        // existing file type unchanged.
        int fileFormat = FileFormat.getFileFormatByFileName(book.getFile_name());
        switch (fileFormat) {
            case 6:
                book.setFile_type("A");
                break;
            case 9:
                book.setFile_type("B");
                break;
            case 11:
                book.setFile_type("D");
                break;
        }
        Intent intent = new Intent(ViewPreviewActivity.this, LoadActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("loadContentState", 0);
        startActivity(intent);

        finish();
    }


    private class PreviewDownload implements Runnable, BookFileDownloadCallback, CallbackIndicator {

        /**
         * Volatile because it is shared between the thread that calls shutdown and the download
         * thread that runs run and setIndicator.
         */
        private volatile boolean isContinue = true;

        private SyncBookFileDownload sbfd = new SyncBookFileDownload();

        public synchronized void shutdown() {
            isContinue = false;

            notifyAll();
        }

        @Override
        public boolean setIndicator(long maxBase1024, long valueBase1024) {

            progress(maxBase1024, valueBase1024);

            // Reports false once shutdown was requested or run has ended.
            return isContinue;
        }

        @Override
        public void run() {
            try {
                notifyStart();

                notifyBegin(book.getTitle());
                sbfd.doProcess(book, this, this);

            } catch (Exception ex) {
                raiseException(ex);
            }

            // Cleared before notifyStop so any late setIndicator call also returns false.
            isContinue = false;

            notifyStop();
        }

        @Override
        public void onReceivedDownloadInfo(SeriesDTO seriesDTO) { }

        @Override
        public void onReceivedDownloadInfo(SerialSplitDTO seDTO) { }

        @Override
        public void onReceivedDownloadInfo(DownloadDTO dto) {

        }
    }

}
