package com.melveto.audio;

public class Image {
    private long start;
    private String href;

    public long getStart() {
        return start;
    }

    /**
     * 이미지 출력 시작 시간을 설정
     *
     * @param start 이미지 출력 시작시간
     *              "00:00:00.00" 형식으로 설정
     */
    public void setStart(String start) {
        // Parsed by Vibration.parseTime, so a blank or malformed string gives 0 ms.
        this.start = Vibration.parseTime(start);
    }

    public String getHref() {
        return href;
    }

    /**
     * 이미지 파일 hrefs 위치를 설정
     *
     * @param href mab 파일내의 이미지 파일 hrefs 위치
     */
    public void setHref(String href) {
        this.href = href;
    }

    public boolean equals(Object o) {
        if (o instanceof Image) {
            Image i = (Image) o;
            // Images match when start times are equal and hrefs are both null or equal.
            return start == i.start && ((href == null && i.href == null) || (href != null && href.equals(i.href)));
        }
        return false;
    }

    /**
     * The hash is built from the same fields equals compares.
     */
    public int hashCode() {
        return ("start=" + start + ",href=" + href).hashCode();
    }

    public String toString() {
        return "start=" + start + ",href=" + href;
    }
}
