/*
 * Downloads cover images for a list of books, using the serial cover call for service type 2 and
 * the book cover call otherwise, at a size picked from the screen density. One doProcess reports
 * each item's begin, end and errors to a ProgressReceive and lets it decide whether to continue
 * after a failure. The other doProcess has no receiver and stops at the first IOException, passing
 * it up.
 */
package com.melveto.hyoyeon.job;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.ui.ProgressReceive;
import com.melveto.util.CallbackIndicator;

import java.io.IOException;
import java.util.ArrayList;

public class BookImgDownload implements CallbackIndicator {
	private String name = "BookImgDownload";
	private ArrayList<DownloadDTO> list = null;
	private BookImgDownloader bookimgDownloader = null;
	private ProgressReceive receive;
	private String title;
	private String errorMessage;
	
	/**
	 * name is fixed and never reassigned, so every instance equals every other one and all share
	 * one hash code.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof BookImgDownload && this.name.equals(((BookImgDownload) o).name);
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	public String getName() {
		return name;
	}

	/**
	 * Always returns true, so progress reporting never asks the download to stop.
	 */
	@Override
	public boolean setIndicator(long total, long current) {
        if (receive != null) {
            receive.progress(total, current);
        }
		return true;
	}
	
	/**
	 * Images are saved to the app's default book image path. A null list makes both doProcess
	 * loops run zero times.
	 */
	public BookImgDownload(ArrayList<DownloadDTO> list){
		this.list = list;
		this.bookimgDownloader = new BookImgDownloader(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath());
	}
	
	/**
	 * notifyEnd follows only a successful item. On IOException, a true result from raiseException
	 * moves on to the next item; anything else, including having no receiver, stops the loop.
	 * notifyStart and notifyStop are sent even for an empty list.
	 */
	public void doProcess(ProgressReceive receive) {
		this.receive = receive;
		if (receive != null)
			receive.notifyStart();
		float density = BookPlayer.getDensity();
		for (int i = 0; this.list != null && i < this.list.size(); i++) {
            DownloadDTO dto = this.list.get(i);
            if (receive != null)
                receive.notifyBegin(dto.getTitle());
			try {
                if( dto.getService_type() == 2 ){
                    bookimgDownloader.downloadSerialImg(dto.getBook_num(), density, this);
                }
                else{
                    bookimgDownloader.downloadBookImg(dto.getBook_num(), density, this);
                }
                if (receive != null)
                    receive.notifyEnd();
			} catch (IOException e) {
				if (receive != null ? receive.raiseException(e) : false) {
					continue;
				}
				break;
			}
		}
		if (receive != null)
			receive.notifyStop();
	}
	
	/**
	 * Stops at the first IOException and rethrows it, leaving later items unprocessed; progress
	 * still reaches a receiver set by an earlier call to the other doProcess.
	 */
	public void doProcess() throws IOException{
		float density = BookPlayer.getDensity();
		for (int i = 0; this.list != null && i < this.list.size(); i++) {
            DownloadDTO dto = this.list.get(i);
            if( dto.getService_type() == 2 ){
                bookimgDownloader.downloadSerialImg(dto.getBook_num(), density, this);
            }
            else{
                bookimgDownloader.downloadBookImg(dto.getBook_num(), density, this);
            }
		}
	}
}
