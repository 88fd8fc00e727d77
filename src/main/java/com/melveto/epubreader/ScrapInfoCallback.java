package com.melveto.epubreader;

import com.melveto.mylibrary.dto.ReadInfoDTO;

import java.util.ArrayList;

/**
 * Told when the page count of the whole book is known, and when the pages of a content's scraps
 * have been worked out.
 */
public interface ScrapInfoCallback {
    public void onFinishedCalcTotalPage();

    public void onFinishedCalcScrapPage(String content, ArrayList<ReadInfoDTO> list);
}
