/*
 * Immutable value holder: the constructor sets title, creator and publisher once, and the class
 * offers only getters, so a built instance never changes afterwards.
 */
package com.melveto.epub;

/**
 * The OPF metadata of a book: title, creator and publisher.
 */
public class PublicationMetaData {
    private String title;
    private String creator;
    private String publisher;

    /**
     * Values are stored exactly as passed, with no null or empty check.
     */
    public PublicationMetaData(String title, String creator, String publisher) {
        this.title = title;
        this.creator = creator;
        this.publisher = publisher;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    public String getPublisher() {
        return publisher;
    }
}
