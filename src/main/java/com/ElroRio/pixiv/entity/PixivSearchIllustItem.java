/*
 * Holds one entry of a search result list. Most fields repeat names declared in AjaxIllustBody;
 * these private fields hide the parent's, and the overriding getters and setters here read and
 * write the subclass copies. Parent accessors that are not overridden, such as getBookmarkCount,
 * still use the parent's fields. It adds bookmark data, an ad flag, a profile image link, tags and
 * an image link.
 */
package com.ElroRio.pixiv.entity;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class PixivSearchIllustItem extends AjaxIllustBody{
    private String alt;
    /**
     * Stored as raw text; nothing here parses it.
     */
    private String bookmarkData;
    private String description;
    private int height;
    private String id;
    private String illustId;
    private String illustTitle;
    private int illustType;
    private boolean isAdContainer;
    private boolean isBookmarkable;
    private int pageCount;
    private String profileImageUrl;
    private int restrict;
    private int sl;
    /**
     * tags is a separate list from the parent's storableTags; setTags leaves storableTags
     * untouched.
     */
    private List<String> tags;
    private String title;
    /**
     * url is a single string, while the parent holds links in an AjaxIllustUrls object that this
     * class never sets.
     */
    private String url;
    private String userId;
    private String userName;
    private int width;
    private int xRestrict;

    /**
     * These getters override the parent's, so code holding an AjaxIllustBody reference still gets
     * the values stored here.
     */
    public String getAlt() { return alt; }
    public String getBookmarkData() { return bookmarkData; }
    public String getDescription() { return description; }
    public int getHeight() { return height; }
    public String getId() { return id; }
    public String getIllustId() { return illustId; }
    public String getIllustTitle() { return illustTitle; }
    public int getIllustType() { return illustType; }
    public boolean getIsAdContainer() { return isAdContainer; }
    public boolean getIsBookmarkable() { return isBookmarkable; }
    public int getPageCount() { return pageCount; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public int getRestrict() { return restrict; }
    public int getSl() { return sl; }
    public List<String> getTags() { return tags; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public int getWidth() { return width; }
    public int getXRestrict() { return xRestrict; }

    /**
     * Overriding setters store into the subclass fields, leaving the parent's same-named fields at
     * their defaults.
     */
    public void setAlt(String value) { this.alt = value; }
    public void setBookmarkData(String value) { this.bookmarkData = value; }
    public void setDescription(String value) { this.description = value; }
    public void setHeight(int value) { this.height = value; }
    public void setId(String value) { this.id = value; }
    public void setIllustId(String value) { this.illustId = value; }
    public void setIllustTitle(String value) { this.illustTitle = value; }
    public void setIllustType(int value) { this.illustType = value; }
    public void setIsAdContainer(boolean value) { this.isAdContainer = value; }
    public void setIsBookmarkable(boolean value) { this.isBookmarkable = value; }
    public void setPageCount(int value) { this.pageCount = value; }
    public void setProfileImageUrl(String value) { this.profileImageUrl = value; }
    public void setRestrict(int value) { this.restrict = value; }
    public void setSl(int value) { this.sl = value; }
    public void setTags(List<String> value) { this.tags = value; }
    public void setTitle(String value) { this.title = value; }
    public void setUrl(String value) { this.url = value; }
    public void setUserId(String value) { this.userId = value; }
    public void setUserName(String value) { this.userName = value; }
    public void setWidth(int value) { this.width = value; }
    public void setXRestrict(int value) { this.xRestrict = value; }

}
