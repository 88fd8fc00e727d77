package com.melveto.audio;

public class SubtitleItem {
    protected long start;
    protected long end;
    protected String subtitle;

    /**
     * 시작 시간을 얻는다
     *
     * @return 시작 시간
     */
    public long getStart() {
        return start;
    }

    /**
     * 시작 시간을 설정한다
     *
     * @param start 시작 시간
     */
    public void setStart(String start) {
        // Parsed to milliseconds by Vibration.parseTime. A blank or malformed string gives 0.
        this.start = Vibration.parseTime(start);
    }

    /**
     * 끝 시간을 얻는다
     *
     * @return 끝 시간
     */
    public long getEnd() {
        return end;
    }

    /**
     * 끝 시간을 설정한다
     *
     * @param end 끝 시간
     */
    public void setEnd(String end) {
        this.end = Vibration.parseTime(end);
    }

    /**
     * 자막을 얻는다
     *
     * @return 자막
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * 자막을 설정한다
     *
     * @param subtitle 자막
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean equals(Object o) {
        if (o instanceof SubtitleItem) {
            SubtitleItem s = (SubtitleItem) o;
            // Two null subtitles match, as two null hrefs do in Image.
            return start == s.start && end == s.end && (subtitle == null ? s.subtitle == null : subtitle.equals(s.subtitle));
        }
        return false;
    }

    public int hashCode() {
        // The hash uses the same three fields equals compares, so equal items hash alike.
        return ("start=" + start + ",end=" + end + ",subtitle=" + subtitle).hashCode();
    }

    public String toString() {
        return "start=" + start + ",end=" + end + ",subtitle=" + subtitle;
    }
}
