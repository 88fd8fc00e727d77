package com.melveto.epubreader;

import java.util.ArrayList;

/**
 * One search hit: for an EPUB its content (file name) and object index, for a PDF its hit
 * rectangles and its order among the hits of its quotation; the page number shown, the quotation
 * and the percentage of the book.
 */
public class SearchResult {
    private String fileName;
    private int pageNum;
    private long objectCount;
    private String qutation;
    private ArrayList<float[]> rectList;
    private int order;
    private String percentage;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public long getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(long objectCount) {
        this.objectCount = objectCount;
    }

    public String getQutation() {
        return qutation;
    }

    public void setQutation(String qutation) {
        this.qutation = qutation;
    }

    public ArrayList<float[]> getRectList() {
        return rectList;
    }

    public void setRectList(ArrayList<float[]> rectList) {
        this.rectList = rectList;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
