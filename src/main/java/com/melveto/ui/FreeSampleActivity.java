/*
 * Downloads the free sample books, then their book images, on a background thread behind a
 * progress screen that cannot be cancelled. On success the activity ends with result 11 when no
 * sample was returned and 3 otherwise; on failure it shows the collected error messages instead.
 */
package com.melveto.ui;

import android.os.Bundle;
import android.view.View;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.DeviceCountException;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.BookImgDownload;
import com.melveto.hyoyeon.job.FreeSampleDownload;
import com.melveto.mylibrary.dto.DownloadDTO;

import java.util.ArrayList;

public class FreeSampleActivity extends AbstractProgressReceiveActivity{
	/**
	 * Created once so that a repeated onStart does not launch a second download thread.
	 */
	private Process process = null;
	
	ArrayList<DownloadDTO> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hidden, and onClickedCancelBtn is empty, so the download always runs to its end.
		cancelBtn.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		progressMessage.setText(getString(R.string.free_sample_book)+" 다운로드 중입니다.");
		
		exceptionList.clear();
		
		if(process == null){
			process = new Process();
			new Thread(process, "FreeSample download").start();
		}
	}
	
	@Override
	protected void onClickedCancelBtn(){
	}
	
	@Override
	public void notifyStop(){
		super.notifyStop();

		// A DeviceCountException shows only its own message; any other errors are joined one per
		// line, from first to last.
		if(!exceptionList.isEmpty()){
			Throwable exception = exceptionList.get(0);

			if(exception instanceof DeviceCountException){
				showDownloadErrorMessage(exception.getMessage());
			}else{
				String message = exception.getMessage();
				for(int i=1;i<exceptionList.size();i++){
					message += "\n" + exceptionList.get(i).getMessage();
				}
				showDownloadErrorMessage(message);
			}

			exceptionList.clear();
		} else {
			if (list.size() == 0) {
				setResult(11);
			} else {
				setResult(3);
			}
			finish();
		}
	}
	
	private class Process implements Runnable{
		@Override
		public void run(){
			 try{
				 FreeSampleDownload download = new FreeSampleDownload(BookPlayer.getInstance().getMyLibraryManager());
				 list = download.doProcess();
				 BookImgDownload bookImgDownload = new BookImgDownload(list);
				 bookImgDownload.doProcess(FreeSampleActivity.this);
			 }catch(final Throwable t){
				 // Failures are posted to postHandler so that errorStop runs on the handler's
				 // thread rather than on the download thread.
				 postHandler.post(new Runnable() {
					 @Override
					 public void run() {
						 errorStop("다운로드 실패", t.getMessage());
					 }
				 });

			 }
		}
	}
}
