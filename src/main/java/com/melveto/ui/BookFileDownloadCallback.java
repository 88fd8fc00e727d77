/*
 * Receives download information for a single book, a series entry or a serial split, with one
 * overload for each kind.
 */
package com.melveto.ui;

import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;

public interface BookFileDownloadCallback {
	public void onReceivedDownloadInfo(DownloadDTO download);
	public void onReceivedDownloadInfo(SeriesDTO series);
	public void onReceivedDownloadInfo(SerialSplitDTO split);
}
