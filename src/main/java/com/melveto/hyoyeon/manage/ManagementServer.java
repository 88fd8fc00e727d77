/*
 * Runs queued management jobs on a single background worker thread. Jobs come from the management
 * table at construction and from addManagejob, which also writes them to the table. The worker
 * takes jobs from the in-memory list in order, runs a read-info download or upload, and deletes
 * the row only if the job succeeds. The list, current and isContinue are shared between callers
 * and the worker under this object's monitor, and each notifyAll wakes a worker waiting for work.
 * Nothing starts unless the preference enables read-info sync.
 */
package com.melveto.hyoyeon.manage;

import android.content.Context;

import com.melveto.bookplayer.Preference;

import java.util.ArrayList;

public class ManagementServer implements Runnable {
	private boolean isContinue = false;
	private ManagementDAO dao;
	private ArrayList<ManagementDTO> list;
	private ManagementDTO current;
	private Thread thread;
	private Preference pre;
	
	public ManagementServer(Context context, Preference pre) {
		this.dao = new ManagementDAO(context, null);
		this.list = new ArrayList<ManagementDTO>();
		this.thread = null;
		this.pre = pre;
		// Queues any rows left in the table by earlier runs before the worker starts.
		loadding();
		startManagement();
	}
	private void startManagement() {
		// A worker that is still alive is told to continue instead of being replaced, so only one
		// worker runs at a time.
		if (thread != null) {
			if (pre.isUseSyncReadInfo()) {
				isContinue = true;
			}
			return;
		}
		if (pre.isUseSyncReadInfo() && !isContinue) {
			isContinue = true;
			thread = new Thread(this, "management");
			thread.start();
		}
	}
	public synchronized void runManagement(){
		// Reloads from the table only when the in-memory queue is empty and no job is in process,
		// so listed or running rows are not added twice.
		if(list.isEmpty() && current == null){
			loadding();
		}
		startManagement();
		notifyAll();
	}
	public synchronized void stopManagement(){
		isContinue = false;
		notifyAll();
	}
	/**
	 * A job already in the table for the same system, job_id and sub_id is not stored or queued
	 * again, but the worker is still woken.
	 */
	public synchronized void addManagejob(ManagementDTO dto){
		if (dto != null 
				&& !dao.exists(dto.getSystem(), dto.getJob_id(), dto.getSub_id())) {
			dao.insert(dto);
			list.add(dto);
		}
		startManagement();
		notifyAll();
	}
	private void loadding() {
		ArrayList<ManagementDTO> loaddingList = dao.selectList();
		if (loaddingList != null) {
			list.addAll(loaddingList);
		}
	}
	/**
	 * Clearing thread when the worker stops lets a later startManagement create a new worker.
	 */
	private synchronized boolean keepRunning() {
		if (!isContinue) {
			thread = null;
		}
		return isContinue;
	}
	@Override
	public void run() {
		ManagementDTO dto;
		DownloadReadInfo download;
		UploadReadInfo upload;
		while (keepRunning()) {
			synchronized (this) {
				if (list.isEmpty()){
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						isContinue = false;
						thread = null;
						return;
					}
					continue;
				}
				// current marks the job as in process, so runManagement does not reload rows while
				// it runs.
				current = list.remove(0);
				dto = current;
			}
			
			if(dto == null){
				continue;
			}
			switch (dto.getSystem()) 
			{
			case ManagementDTO.DOWNLOAD_READINFO:
				download = new DownloadReadInfo(dto.getJob_id(), dto.getSub_id());
				download.process();
				if(download.isSuccess()){
					// A failed job keeps its row in the table. It has already been removed from
					// the list, so it is queued again only by a later reload.
					dao.delete(dto.getId());
				}
				break;
			case ManagementDTO.UPLOAD_READINFO:
				upload = new UploadReadInfo( dto.getJob_id() , dto.getSub_id());
				upload.process();
				if(upload.isSuccess()){
					dao.delete(dto.getId());
				}
				break;
			}
			synchronized (this) {
				current = null;
			}
		}
	}
}
