/*
 * Keeps a queue of download jobs for whole books, serial parts and series volumes, and works
 * through it in run one job at a time, reporting start, per-job begin and end, progress, errors
 * and stop to an optional ProgressReceive. The add methods append jobs under the object lock, skip
 * any job equal to one already in the list, and call start(). run reads the job at jobIndex under
 * the same lock, resolves the book and display title into shared fields, then picks a
 * BookFileDownloader call by job type and service type. After a job's first successful download,
 * the time and file path are written back through MyLibraryManager. Jobs stay in the list until
 * the run ends, when the list is cleared and jobIndex is reset.
 */
package com.melveto.hyoyeon.job;

import android.util.Log;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.hyoyeon.manage.UpdateLendInfo;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.thread.AbstractTaeyeon;
import com.melveto.ui.BookFileDownloadCallback;
import com.melveto.ui.ProgressReceive;
import com.melveto.ui.control.ListItemParcelable;
import com.melveto.util.CallbackIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own progress indicator and download-info callback: run passes this object as both
 * callback arguments to each downloader call.
 */
public class BookFileDownload extends AbstractTaeyeon implements
        BookFileDownloadCallback, CallbackIndicator {
    /**
     * Created once in the constructor; its folders can only be changed while isRunning is not set.
     */
    private BookFileDownloader downloader = null;

    /**
     * May be null; every notification in run is guarded, and without a receiver any download error
     * ends the run.
     */
    private ProgressReceive receive;

    /**
     * Set per job by the first switch in run and passed to notifyBegin.
     */
    private String title;
    /**
     * Per-job state shared by the two switches in run: the first switch fills these from the job
     * and the second reads them. They keep the previous job's values until overwritten, so only
     * the fields set for the current type are meaningful.
     */
    private DownloadDTO dto;
    private SeriesDTO seriesDTO;
    private SerialSplitDTO seDTO;

    /**
     * Holds every job added during the current run, finished or not; entries are never removed one
     * by one, so contains also rejects a job that has already run in this run.
     */
    private ArrayList<DownloadJob> jobs;
    /**
     * Position of the next job in jobs; only run advances it, and it returns to 0 whenever the
     * list is cleared.
     */
    private int jobIndex;
    private MyLibraryManager mylibraryManager;

    /**
     * Tags a queued item with a type code and holds the DTOs it needs; the constructor used fixes
     * the type, and the two-argument forms carry a book that run uses instead of looking one up.
     */
    private class DownloadJob {
        public static final int BOOK = 1;
        public static final int SERIAL = 2;
        public static final int SERIES = 3;
        public static final int FREE_SERIAL = 4;
        public static final int FREE_SERIES = 5;

        /**
         * Not final: run rewrites FREE_SERIAL to SERIAL and FREE_SERIES to SERIES once the book is
         * resolved.
         */
        private int type = 0;
        private DownloadDTO book;
        private SerialSplitDTO serial;
        private SeriesDTO series;

        private DownloadJob(DownloadDTO book) {
            super();
            this.book = book;
            this.type = BOOK;
        }

        private DownloadJob(DownloadDTO book, SerialSplitDTO serial) {
            super();
            this.book = book;
            this.serial = serial;
            this.type = FREE_SERIAL;
        }

        private DownloadJob(DownloadDTO book, SeriesDTO series) {
            super();
            this.book = book;
            this.series = series;
            this.type = FREE_SERIES;
        }

        private DownloadJob(SerialSplitDTO serial) {
            super();
            this.serial = serial;
            this.type = SERIAL;
        }

        private DownloadJob(SeriesDTO series) {
            super();
            this.series = series;
            this.type = SERIES;
        }

        public DownloadDTO getBook() {
            return book;
        }

        public SerialSplitDTO getSerial() {
            return serial;
        }

        public SeriesDTO getSeries() {
            return series;
        }

        public int getType() {
            return type;
        }

        /**
         * Compares only the DTO that matches this job's type, which is what lets contains in the
         * add methods recognise a duplicate.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof DownloadJob) {
                DownloadJob job = (DownloadJob) o;
                if (this.type == BOOK) {
                    result = this.book.equals(job.book);
                } else if (this.type == SERIAL) {
                    result = this.serial.equals(job.serial);
                } else if (this.type == SERIES) {
                    result = this.series.equals(job.series);
                }
            }
            return result;
        }

        /**
         * Follows equals per type. A book uses its id cast to int, keeping the low 32 bits; a
         * serial with download_id 12 and id 3 hashes the string "123".
         */
        @Override
        public int hashCode() {
            int hash = 0;
            if (this.type == BOOK) {
                hash = (int) this.book.getId();
            } else if (this.type == SERIAL) {
                hash = ("" + serial.getDownload_id() + serial.getId())
                        .hashCode();
            } else if (this.type == SERIES) {
                hash = ("" + series.getDownload_id() + series.getId())
                        .hashCode();
            }
            return hash;
        }

        @Override
        public String toString() {
            return "" + book.getId();
        }
    }

    /**
     * Refused with IllegalStateException while isRunning is set, so the folder cannot change under
     * a download in progress.
     */
    public void setSerialFileFolder(String folder) throws IllegalStateException{
        if( isRunning() ){
            throw new IllegalStateException("Running 일 경우 변경 할 수 없습니다.");
        }
        this.downloader.setSerialFileFolder(folder);
    }

    /**
     * Uses the same running check as setSerialFileFolder.
     */
    public void setBookfileFolder(String folder) throws IllegalStateException{
        if( isRunning() ){
            throw new IllegalStateException("Running 일 경우 변경 할 수 없습니다.");
        }
        this.downloader.setBookfileFolder(folder);
    }

    /**
     * Both folder arguments to BookFileDownloader are the same preference value, the book-file
     * download location; the setters can give them different values before a run.
     */
    public BookFileDownload(ProgressReceive receive) {
        super("BookFileDownload");
        this.receive = receive;
        this.jobs = new ArrayList<DownloadJob>();
        this.jobIndex = 0;
        mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();

        this.downloader = new BookFileDownloader(BookPlayer.getInstance()
                .getPreference().getBookFileDownloadLocation(), BookPlayer
                .getInstance().getPreference().getBookFileDownloadLocation());
    }

    public void shutdown() {
        super.shutdown();
    }

    /**
     * Blocks until the worker thread has ended, if one is set, then drops the reference; an
     * InterruptedException during the wait is swallowed.
     */
    public void waitThreadEnd() {
        try {
            if (this.thread != null) {
                this.thread.join();
                this.thread.interrupt();
            }
        } catch (InterruptedException ignore) {}
        this.thread = null;
    }

    /**
     * Returns false and leaves the queue untouched when an equal job is already in jobs; otherwise
     * it appends the job and calls start() while still holding the lock that run uses to read the
     * queue.
     */
    public synchronized boolean addDownloadBook(DownloadDTO book) {
        boolean isAdd = false;
        DownloadJob job = new DownloadJob(book);
        if (!this.jobs.contains(job)) {
            this.jobs.add(job);
            start();
            isAdd = true;
        }
        return isAdd;
    }

    /**
     * Accepts a mix of DownloadDTO, SerialSplitDTO and SeriesDTO items; anything else is logged
     * and skipped. Returns true whenever the queue is non-empty afterwards, so a call that adds
     * only duplicates to a queue that still holds jobs still returns true and calls start().
     */
    public synchronized boolean addDownloadGeneric(ArrayList<ListItemParcelable> items) {
        DownloadJob job;
        for (int i = 0; i < items.size(); i++) {
            // Reset on each pass so an unknown item cannot re-add the previous item's job.
            job = null;
            ListItemParcelable item = items.get(i);
            if (item instanceof DownloadDTO) {
                job = new DownloadJob((DownloadDTO) item);
            } else if (item instanceof SerialSplitDTO) {
                job = new DownloadJob((SerialSplitDTO) item);
            } else if (item instanceof SeriesDTO) {
                job = new DownloadJob((SeriesDTO) item);
            } else {
                Log.e("addDownloadGeneric", "This is an unknown download type.");
            }
            if (job != null && !this.jobs.contains(job)) {
                this.jobs.add(job);
            }
        }
        if (!this.jobs.isEmpty()) {
            start();
            return true;
        }
        return false;
    }

    /**
     * Same contract as addDownloadBook, for one serial part.
     */
    public synchronized boolean addDownloadSerial(SerialSplitDTO serial) {
        boolean isAdd = false;
        DownloadJob job = new DownloadJob(serial);
        if (!this.jobs.contains(job)) {
            this.jobs.add(job);
            start();
            isAdd = true;
        }
        return isAdd;
    }

    /**
     * Queues a serial part together with a caller-supplied book; run turns it into a SERIAL job
     * without asking the library for the book.
     */
    public synchronized boolean addDownloadBookSerial(DownloadDTO book, SerialSplitDTO serial) {
        boolean isAdd = false;
        DownloadJob job = new DownloadJob(book, serial);
        if (!this.jobs.contains(job)) {
            this.jobs.add(job);
            start();
            isAdd = true;
        }
        return isAdd;

    }

    /**
     * Same return rule as addDownloadGeneric: true whenever the queue is non-empty after adding,
     * even if every serial was a duplicate; an empty list with an empty queue returns false.
     */
    public synchronized boolean addDownloadSerial(ArrayList<SerialSplitDTO> serials) {
        DownloadJob job;
        for (int i = 0; i < serials.size(); i++) {
            job = new DownloadJob(serials.get(i));
            if (!this.jobs.contains(job)) {
                this.jobs.add(job);
            }
        }
        if (!this.jobs.isEmpty()) {
            start();
            return true;
        }
        return false;
    }

    /**
     * Same contract as addDownloadBook, for one series volume.
     */
    public synchronized boolean addDownloadSeries(SeriesDTO series) {
        boolean isAdd = false;
        DownloadJob job = new DownloadJob(series);
        if (!this.jobs.contains(job)) {
            this.jobs.add(job);
            start();
            isAdd = true;
        }
        return isAdd;
    }

    /**
     * Queues a series volume together with a caller-supplied book; run turns it into a SERIES job
     * without a library lookup.
     */
    public synchronized boolean addDownloadBookSeries(DownloadDTO book, SeriesDTO series){
        boolean isAdd = false;
        DownloadJob job = new DownloadJob(book, series);
        if (!this.jobs.contains(job)) {
            this.jobs.add(job);
            start();
            isAdd = true;
        }
        return isAdd;
    }

    @Override
	public void run() {
        DownloadJob job = null;
        boolean cleared = false;
        // Set before notifyStart, so the folder setters are refused from this point on.
        isRunning = true;
        if (receive != null)
            receive.notifyStart();
        while (isContinue) {
            File result = null;
            // The list is read under the lock because the add methods append to it concurrently;
            // the download itself runs unlocked, so add calls are not blocked while it runs.
            synchronized (this) {
                if (!this.jobs.isEmpty() && this.jobIndex < this.jobs.size()) {
                    job = this.jobs.get(this.jobIndex);
                } else {
                    job = null;
                }
            }
            if (job != null) {
                // First stage: fills dto, seDTO or seriesDTO and builds the title for this job; it
                // must run before the second switch, which reads those fields.
                switch (job.getType()) {
                    case DownloadJob.BOOK:
                        this.dto = job.getBook();
                        title = this.dto.getTitle();
                        break;
                    case DownloadJob.SERIAL:
                        this.seDTO = job.getSerial();
                        // A SERIAL job carries only the part, so its parent book is looked up by
                        // download_id.
                        this.dto = mylibraryManager.getBook(seDTO.getDownload_id());
                        // Example: book "Saga" and part name "Ep 3" give the title "Saga Ep 3".
                        title = this.dto.getTitle() + " " + seDTO.getName();
                        break;
                    case DownloadJob.SERIES:
                        this.seriesDTO = job.getSeries();
                        this.dto = mylibraryManager.getBook(seriesDTO.getDownload_id());
                        // Example: series title "Saga" with split name "Vol 2" gives "Saga - Vol
                        // 2"; a null or empty split name gives just "Saga".
                        String split_name = seriesDTO.getSplit_name();
                        if( split_name != null && !"".equals(split_name)){
                            split_name = " - " + split_name;
                        }else{
                            split_name = "";
                        }
                        title = seriesDTO.getTitle() + split_name;
                        break;
                    case DownloadJob.FREE_SERIAL:
                        this.seDTO = job.getSerial();
                        this.dto = job.getBook();
                        title = this.dto.getTitle() + " " + seDTO.getName();
                        // the book is already known, so download it like a serial
                        job.type = DownloadJob.SERIAL;
                        break;
                    case DownloadJob.FREE_SERIES:
                        this.seriesDTO = job.getSeries();
                        this.dto = job.getBook();
                        split_name = seriesDTO.getSplit_name();
                        if( split_name != null && !"".equals(split_name)){
                            split_name = " - " + split_name;
                        }else{
                            split_name = "";
                        }
                        title = seriesDTO.getTitle() + split_name;
                        // the book is already known, so download it like a series
                        job.type = DownloadJob.SERIES;
                        break;
                }
                if (receive != null)
                    receive.notifyBegin(title);
                // Any Throwable from the download, including one rethrown from UpdateLendInfo,
                // lands in the catch below, so a failed job still reaches notifyEnd and the
                // jobIndex advance.
                try {
                    switch (job.getType()) {
                        case DownloadJob.BOOK:
                            // Service types 1 and 10 use the same call as 5, 6 and 7; type 3 goes
                            // through a lend package and type 4 through the preview URL. Any other
                            // value leaves result null, so nothing is recorded.
                            int service_type = job.getBook().getService_type();
                            if (service_type == 1
                                    || service_type == 10) {
                                result = downloader.downloadBookFile(dto,
                                        BookPlayer.getInstance().getPreference()
                                                .getDevice_key(), this, this);
                            } else if (service_type == 3) {
                                // The lend package for a whole book is looked up with series id
                                // 0L.
                                LendDTO lend = mylibraryManager
                                        .findLendPackage(dto.getId(), 0L);
                                // Refreshes the lend package only when one exists, its license or
                                // contents path is null or empty, and it has a lend-info path to
                                // refresh from.
                                if (lend != null && (("".equals(lend.getLicense_path())
                                        || lend.getLicense_path() == null
                                        || "".equals(lend.getContents_path())
                                        || lend.getContents_path() == null))
                                        && lend.getLendinfo_path() != null) {
                                    UpdateLendInfo updateInfo = new UpdateLendInfo(
                                            dto.getId(), 0L);
                                    // UpdateLendInfo runs on its own thread, but join blocks this
                                    // loop until it finishes, so the refreshed package can be read
                                    // back right after.
                                    Thread thread = new Thread(updateInfo,
                                            "UpdateLendInfo");
                                    thread.start();
                                    thread.join();

                                    lend = mylibraryManager.findLendPackage(
                                            dto.getId(), 0L);

                                    // The refresh's stored failure is rethrown into this job's
                                    // catch, ending the job with that error.
                                    if( updateInfo.getExcepiton() != null ){
                                        throw updateInfo.getExcepiton();
                                    }
                                    // If the refresh left either path null, the server response
                                    // becomes the IOException message.
                                    if( lend.getLendinfo_path() == null ||
                                            lend.getContents_path() == null ){
                                        throw new IOException(updateInfo.getResponse());
                                    }
                                }

                                result = downloader.downloadB2bFile(
                                        dto.getBook_num(), dto.getSplit_num(),
                                        dto.isDownloaded(),
                                        lend.getLicense_path(),
                                        lend.getContents_path(), this);
                            } else if (service_type == 4) {
                                result = downloader.downloadPreviewFile(
                                        dto.getBook_num(), dto.getSplit_num(),
                                        dto.getPreview_url(), this);
                            }
                            else if( service_type == 5 ||
                                    service_type == 6 ||
                                    service_type == 7 ){
                                result = downloader.downloadBookFile(
                                        dto,
                                        BookPlayer.getInstance().getPreference()
                                                .getDevice_key(), this, this);
                            }
                            // Only a first successful download is recorded: the time and absolute
                            // path go onto the DTO and are saved through the library manager.
                            // Downloading an already downloaded book again updates nothing.
                            if (result != null && !dto.isDownloaded()) {
                                dto.setDownload_time(BookPlayer.dateString(
                                        new Date()));
                                dto.setFile_name(result.getAbsolutePath());
                                mylibraryManager.updateDownloadTimeAndFilePath(dto);
                            }
                            break;
                        case DownloadJob.SERIAL:
                            result = downloader.downloadSerialFile(dto,
                                    seDTO,
                                    BookPlayer.getInstance().getPreference()
                                            .getDevice_key(), this, this);
                            // On a part's first download, the folder that holds the file becomes
                            // the book's file name when it differs from the stored one. Example: a
                            // file saved as folder/part sets the book's file name to folder.
                            if (result != null && !seDTO.isDownloaded()) {
                                seDTO.setDownload_time(BookPlayer.dateString(
                                        new Date()));
                                if( !result.getParent().equals(dto.getFile_name())){
                                    dto.setFile_name(result.getParent());
                                    dto.setDownload_time(seDTO.getDownload_time());
                                    // When the book's user_num is "free", only the in-memory DTOs
                                    // change and the library is not written.
                                    if( !"free".equals(dto.getUser_num())) {
                                        mylibraryManager.updateDownloadTimeAndFilePath(dto);
                                    }
                                }
                                seDTO.setFile_name(result.getAbsolutePath());
                                if( !"free".equals(dto.getUser_num()) ) {
                                    mylibraryManager.updateSerialDownloadTimeAndFilePath(seDTO);
                                }
                            }
                            break;
                        case DownloadJob.SERIES:
                            // Series service types 1, 10, 5, 6 and 7 share one call and type 3
                            // uses the lend package; any other type leaves result null.
                            service_type = seriesDTO.getService_type();
                            if( service_type == 1 ||
                                    service_type == 10 ||
                                    service_type == 5 ||
                                    service_type == 6 ||
                                    service_type == 7 ) {
                                result = downloader.downloadSeriesFile(seriesDTO,
                                        BookPlayer.getInstance().getPreference()
                                                .getDevice_key(), this, this);
                            }
                            else if( service_type == 3){
                                // Unlike the whole-book case, the lend package is looked up with
                                // this series' id.
                                LendDTO lend = mylibraryManager
                                        .findLendPackage(dto.getId(), seriesDTO.getId());
                                if (lend != null && (("".equals(lend.getLicense_path())
                                        || lend.getLicense_path() == null
                                        || "".equals(lend.getContents_path())
                                        || lend.getContents_path() == null))
                                        && lend.getLendinfo_path() != null) {
                                    UpdateLendInfo updateInfo = new UpdateLendInfo(
                                            dto.getId(), seriesDTO.getId());
                                    Thread thread = new Thread(updateInfo,
                                            "UpdateLendInfo");
                                    thread.start();
                                    thread.join();

                                    lend = mylibraryManager.findLendPackage(
                                            dto.getId(), seriesDTO.getId());

                                    if( updateInfo.getExcepiton() != null ){
                                        throw updateInfo.getExcepiton();
                                    }
                                }

                                result = downloader.downloadB2bFile(
                                        seriesDTO.getBook_num(), seriesDTO.getSplit_num(),
                                        seriesDTO.isDownloaded(),
                                        lend.getLicense_path(),
                                        lend.getContents_path(), this);
                            }

                            // Recorded the same way as serial parts: the book's file name follows
                            // the file's parent folder, and "free" books skip the library writes.
                            if (result != null && !seriesDTO.isDownloaded()) {
                                seriesDTO.setDownload_time(BookPlayer.dateString(
                                        new Date()));

                                if( !result.getParent().equals(dto.getFile_name())){
                                    dto.setFile_name(result.getParent());
                                    dto.setDownload_time(seriesDTO.getDownload_time());
                                    if( !"free".equals(dto.getUser_num())) {
                                        mylibraryManager.updateDownloadTimeAndFilePath(dto);
                                    }
                                }
                                seriesDTO.setFile_name(result.getAbsolutePath());
                                if( !"free".equals(dto.getUser_num()) ) {
                                    mylibraryManager.updateSeriesDownloadTimeAndFilePath(seriesDTO);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    // raiseException decides whether the run goes on: true moves on to the next
                    // job and false ends the run. With no receiver, the first error ends it; for
                    // example, with receive null, a failed third job clears isContinue and the
                    // remaining jobs are dropped.
                    if (receive != null ? !receive.raiseException(e) : true) {
                        synchronized (this) {
                            isContinue = false;
                        }
                    }
                }
                if (receive != null)
                    receive.notifyEnd();
                // Advanced whether the job succeeded or failed, so a failed job is not retried in
                // this run.
                jobIndex++;
            } else {
                synchronized (this) {
                    // Checked again under the lock because an add may have appended a job since
                    // the read above; the run ends only if the queue is still exhausted.
                    if (this.jobs.isEmpty() || this.jobIndex >= this.jobs.size()) {
                        isContinue = false;
                        // Emptied under the same lock, so an add after this point starts a new run.
                        this.jobs.clear();
                        this.jobIndex = 0;
                        isRunning = false;
                        cleared = true;
                        break;
                    }
                }
            }
        }
        // Reached when the loop ended because isContinue was cleared, such as after an error the
        // receiver did not handle; any jobs not yet run are discarded here.
        if (!cleared) {
            synchronized (this) {
                this.jobs.clear();
                this.jobIndex = 0;
                isRunning = false;
            }
        }
        // notifyStop comes after the reset on both exit paths.
        if (receive != null) {
            receive.notifyStop();
        }
    }

    /**
     * Forwards progress to the receiver and returns false once isContinue or isRunning is cleared;
     * this is the value handed back to the download call that invoked it.
     */
    @Override
    public boolean setIndicator(long total, long current) {
        if (receive != null) {
            receive.progress(total, current);
        }
        return this.isContinue && this.isRunning;
    }

    /**
     * Stores the expire date from download info only when it is non-null and non-empty; the other
     * two overloads apply the same rule to series and serial parts.
     */
    @Override
    public void onReceivedDownloadInfo(DownloadDTO bookDTO) {
        if( bookDTO.getExpire_date() != null && !"".equals(bookDTO.getExpire_date())){
            this.mylibraryManager.updateExpireDate(bookDTO);
        }
    }

    @Override
    public void onReceivedDownloadInfo(SeriesDTO seriesDTO) {
        if( seriesDTO.getExpire_date() != null && !"".equals(seriesDTO.getExpire_date())){
            this.mylibraryManager.updateExpireDate(seriesDTO);
        }
    }

    @Override
    public void onReceivedDownloadInfo(SerialSplitDTO serialDTO) {
        if( serialDTO.getExpire_date() != null && !"".equals(serialDTO.getExpire_date())){
            this.mylibraryManager.updateExpireDate(serialDTO);
        }
    }
}
