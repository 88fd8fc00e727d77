package com.melveto.epubreader;

/**
 * One sentence to be read aloud: its text, the content (href) it is in, its start and end object
 * indexes, the page its end falls on, and whether it ends the page's last line.
 */
public class SentenceText {
    private String content;
    private String text;
    private long start;
    private long end;
    private int endPage;
    private boolean lastLine;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public boolean isLastLine() {
        return lastLine;
    }

    public void setLastLine(boolean lastLine) {
        this.lastLine = lastLine;
    }
}
