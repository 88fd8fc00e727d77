/*
 * Carries one management job between the table, the queue in ManagementServer and callers, along
 * with result fields. The flag fields are held as "Y"/"N" strings to match the one-character
 * columns. The boolean setters write those strings and the is-getters read them, so any other
 * value, including null, reads as false. The string getters return the raw value, which insert
 * binds as text or as null.
 */
package com.melveto.hyoyeon.manage;

public class ManagementDTO {
	/**
	 * Values for system, which ManagementServer.run matches to choose a download or an upload job.
	 */
	public static final int DOWNLOAD_READINFO = 0;
	public static final int UPLOAD_READINFO = 1;
	/**
	 * Values for schedule_mode, which insert binds as a number into the schedule_mode column.
	 */
	public static final int AS_POSSIBLE = 0;
	public static final int SCHEDULE = 1;
	/**
	 * Row id assigned by ManagementDAO.insert and used by delete; it stays 0 until the job is
	 * inserted.
	 */
	private long id;
	private String insert_time;
	private String will_be_time;
	private int schedule_mode;
	private int system;
	private long job_id;
	/**
	 * A value of 0 means no sub id: insert stores it as null, and the filtered select ignores it.
	 */
	private long sub_id;
	private String background;
	private String wait_finished;
	private String cancel_all_job;
	/**
	 * ManagementDAO.insert does not write these result fields, so they exist only in memory.
	 */
	private boolean isSuccess;
	private int errorCode;
	private String error;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getInsert_time() {
		return insert_time;
	}
	public void setInsert_time(String insert_time) {
		this.insert_time = insert_time;
	}
	public String getWill_be_time() {
		return will_be_time;
	}
	public void setWill_be_time(String will_be_time) {
		this.will_be_time = will_be_time;
	}
	public int getSchedule_mode() {
		return schedule_mode;
	}
	public void setSchedule_mode(int schedule_mode) {
		this.schedule_mode = schedule_mode;
	}
	public int getSystem() {
		return system;
	}
	public void setSystem(int system) {
		this.system = system;
	}
	public long getJob_id() {
		return job_id;
	}
	public void setJob_id(long job_id) {
		this.job_id = job_id;
	}
	public long getSub_id() {
		return sub_id;
	}
	public void setSub_id(long sub_id) {
		this.sub_id = sub_id;
	}
	
	/**
	 * Example: a background of "N" or null gives false, and "Y" gives true.
	 */
	public boolean isBackground() {
		return "Y".equals(this.background);
	}
	public String getBackground() {
		return background;
	}
	public void setBackground(String background) {
		this.background = background;
	}
	public String getWait_finished() {
		return wait_finished;
	}
	public void setWait_finished(String wait_finished) {
		this.wait_finished = wait_finished;
	}
	public String getCancel_all_job() {
		return cancel_all_job;
	}
	public void setCancel_all_job(String cancel_all_job) {
		this.cancel_all_job = cancel_all_job;
	}
	
	public void setBackground(boolean background) {
		if(background){
			this.background = "Y";
		}else{
			this.background = "N";
		}			
	}
	public boolean isWait_finished() {
		return "Y".equals(this.wait_finished);
	}
	public void setWait_finished(boolean wait_finished) {
		if(wait_finished){
			this.wait_finished = "Y";
		}else{
			this.wait_finished = "N";
		}		
	}
	public boolean isCancel_all_job() {
		return "Y".equals(this.cancel_all_job);
	}
	public void setCancel_all_job(boolean cancel_all_job) {
		if(cancel_all_job){
			this.cancel_all_job = "Y";
		}else{
			this.cancel_all_job = "N";
		}		
	}
	public boolean isSuccess() {
		return isSuccess;
	}
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	
}
