package com.melveto.epub;

/**
 * A navigation point of the book's table of contents: its id, its label and the content (href with
 * an optional fragment) it points to.
 */
public class NavPoint {
    private String id;
    private String label;
    private String content;

    public NavPoint(String id, String label, String content) {
        this.id = id;
        this.label = label;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getContent() {
        return content;
    }
}
