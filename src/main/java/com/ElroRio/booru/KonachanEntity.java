/*
 * Holds one konachan post as decoded from post.json by LegacyJsonParser.fromJsonList, which
 * KonachanSite.parseList calls with this class. Each field has a plain getter and setter whose
 * names keep the field's snake_case spelling. KonachanSite reads only preview_url and file_url;
 * the other fields are carried but not used by the code here. Unset primitive fields stay at 0 or
 * false and unset object fields stay null, so a post lacking a key gives a default value rather
 * than a failure.
 */
package com.ElroRio.booru;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class KonachanEntity {

    private long id;
    private String tags;
    private long created_at;
    private int creator_id;
    private String author;
    private long change;
    private String source;
    private int score;
    private String md5;
    private long file_size;
    /**
     * Becomes both the download URL and the share URL in KonachanSite.parseList; the share URL
     * keeps it unnormalized.
     */
    private String file_url;
    private boolean is_shown_in_index;
    /**
     * Source of the ImageInfo built in KonachanSite.parseList, and so of the thumbnail and save
     * file names.
     */
    private String preview_url;
    private int preview_width;
    private int preview_height;
    private int actual_preview_width;
    private int actual_preview_height;
    private String sample_url;
    private int sample_width;
    private int sample_height;
    private long sample_file_size;
    private String jpeg_url;
    private int jpeg_width;
    private int jpeg_height;
    private int jpeg_file_size;
    private String rating;
    private boolean has_children;
    private String parent_id;
    private String status;
    private int width;
    private int height;
    private String frames_pending_string;
    private String frames_string;
    private boolean is_held;
    /**
     * Stored and returned as the same list reference, so a caller changing the returned list
     * changes this entity's list.
     */
    private List<String> frames_pending;
    private List<String> frames;

    public long getId() {
        return id;
    }

    public String getTags() {
        return tags;
    }

    public long getCreated_at() {
        return created_at;
    }

    public int getCreator_id() {
        return creator_id;
    }

    public String getAuthor() {
        return author;
    }

    public long getChange() {
        return change;
    }

    public String getSource() {
        return source;
    }

    public int getScore() {
        return score;
    }

    public String getMd5() {
        return md5;
    }

    public long getFile_size() {
        return file_size;
    }

    public String getFile_url() {
        return file_url;
    }

    public boolean getIs_shown_in_index() {
        return is_shown_in_index;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public int getPreview_width() {
        return preview_width;
    }

    public int getPreview_height() {
        return preview_height;
    }

    public int getActual_preview_width() {
        return actual_preview_width;
    }

    public int getActual_preview_height() {
        return actual_preview_height;
    }

    public String getSample_url() {
        return sample_url;
    }

    public int getSample_width() {
        return sample_width;
    }

    public int getSample_height() {
        return sample_height;
    }

    public long getSample_file_size() {
        return sample_file_size;
    }

    public String getJpeg_url() {
        return jpeg_url;
    }

    public int getJpeg_width() {
        return jpeg_width;
    }

    public int getJpeg_height() {
        return jpeg_height;
    }

    public int getJpeg_file_size() {
        return jpeg_file_size;
    }

    public String getRating() {
        return rating;
    }

    public boolean getHas_children() {
        return has_children;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getStatus() {
        return status;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFrames_pending_string() {
        return frames_pending_string;
    }

    public String getFrames_string() {
        return frames_string;
    }

    public boolean getIs_held() {
        return is_held;
    }

    public List<String> getFrames_pending() {
        return frames_pending;
    }

    public List<String> getFrames() {
        return frames;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setCreator_id(int creator_id) {
        this.creator_id = creator_id;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setChange(long change) {
        this.change = change;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public void setIs_shown_in_index(boolean is_shown_in_index) {
        this.is_shown_in_index = is_shown_in_index;
    }

    public void setPreview_url(String preview_url) {
        this.preview_url = preview_url;
    }

    public void setPreview_width(int preview_width) {
        this.preview_width = preview_width;
    }

    public void setPreview_height(int preview_height) {
        this.preview_height = preview_height;
    }

    public void setActual_preview_width(int actual_preview_width) {
        this.actual_preview_width = actual_preview_width;
    }

    public void setActual_preview_height(int actual_preview_height) {
        this.actual_preview_height = actual_preview_height;
    }

    public void setSample_url(String sample_url) {
        this.sample_url = sample_url;
    }

    public void setSample_width(int sample_width) {
        this.sample_width = sample_width;
    }

    public void setSample_height(int sample_height) {
        this.sample_height = sample_height;
    }

    public void setSample_file_size(long sample_file_size) {
        this.sample_file_size = sample_file_size;
    }

    public void setJpeg_url(String jpeg_url) {
        this.jpeg_url = jpeg_url;
    }

    public void setJpeg_width(int jpeg_width) {
        this.jpeg_width = jpeg_width;
    }

    public void setJpeg_height(int jpeg_height) {
        this.jpeg_height = jpeg_height;
    }

    public void setJpeg_file_size(int jpeg_file_size) {
        this.jpeg_file_size = jpeg_file_size;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setHas_children(boolean has_children) {
        this.has_children = has_children;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrames_pending_string(String frames_pending_string) {
        this.frames_pending_string = frames_pending_string;
    }

    public void setFrames_string(String frames_string) {
        this.frames_string = frames_string;
    }

    public void setIs_held(boolean is_held) {
        this.is_held = is_held;
    }

    public void setFrames_pending(List<String> frames_pending) {
        this.frames_pending = frames_pending;
    }

    public void setFrames(List<String> frames) {
        this.frames = frames;
    }
}
