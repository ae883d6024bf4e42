package com.eldenia.voicerecorder.model;

import java.util.Date;

/**
 * One recording file: its name without ".mp3", its path, the duration text shown under the name
 * and the file's date.
 */
public class Recording {
    /**
     * Name and path have setters so the same object can follow a renamed file; subtitle and date
     * stay fixed.
     */
    private String name;
    private String path;
    private final String subtitle;
    private final Date date;

    /**
     * The name carries no ".mp3"; the path is the full file path.
     */
    public Recording(String name, String path, String subtitle, Date date) {
        this.name = name;
        this.path = path;
        this.subtitle = subtitle;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Date getDate() {
        return date;
    }
}
