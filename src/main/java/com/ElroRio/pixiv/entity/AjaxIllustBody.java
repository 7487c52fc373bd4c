/*
 * Holds the details of one illustration as parsed from a JSON response: private fields, each with
 * a plain getter and setter, with no validation and no copies. @Keep stops code shrinking from
 * removing or renaming the class. It is the base type of PixivSearchIllustItem and
 * PixivSearchResultBody, and PixivRootT bounds its body type to this class.
 */
package com.ElroRio.pixiv.entity;

import android.support.annotation.Keep;

import java.util.Date;
import java.util.List;

@Keep
public class AjaxIllustBody {
    private String alt;
    /**
     * Counters start at 0 until set.
     */
    private int bookmarkCount;
    private int commentCount;
    /**
     * Date is mutable and the getters hand out the held instance, so changes made through it alter
     * this object.
     */
    private Date createDate;
    private String description;
    private int height;
    /**
     * id and illustId are separate string fields, read and written independently.
     */
    private String id;
    private String illustComment;
    private String illustId;
    private String illustTitle;
    private int illustType;
    private boolean isHowto;
    private boolean isOriginal;
    private int likeCount;
    /**
     * likeData is a plain boolean here, while PixivSearchIllustItem keeps bookmarkData as a
     * String.
     */
    private boolean likeData;
    private int pageCount;
    private int responseCount;
    private int restrict;
    private int sl;
    /**
     * The getter returns the held list itself, so callers share it with this object.
     */
    private List<String> storableTags;
    private String title;
    private Date uploadDate;
    /**
     * Nested object for the image links; null until set.
     */
    private AjaxIllustUrls urls;
    private String userAccount;
    private String userId;
    private String userName;
    /**
     * viewCount is the only long counter; the others are int.
     */
    private long viewCount;
    private int width;
    /**
     * xRestrict, restrict and sl are kept as raw ints with no range checks.
     */
    private int xRestrict;

    public String getAlt() { return alt; }
    public int getBookmarkCount() { return bookmarkCount; }
    public int getCommentCount() { return commentCount; }
    public Date getCreateDate() { return createDate; }
    public String getDescription() { return description; }
    public int getHeight() { return height; }
    public String getId() { return id; }
    public String getIllustComment() { return illustComment; }
    public String getIllustId() { return illustId; }
    public String getIllustTitle() { return illustTitle; }
    public int getIllustType() { return illustType; }
    /**
     * Boolean getters keep the Is in their names, as in getIsHowto, instead of the isX form.
     */
    public boolean getIsHowto() { return isHowto; }
    public boolean getIsOriginal() { return isOriginal; }
    public int getLikeCount() { return likeCount; }
    public boolean getLikeData() { return likeData; }
    public int getPageCount() { return pageCount; }
    public int getResponseCount() { return responseCount; }
    public int getRestrict() { return restrict; }
    public int getSl() { return sl; }
    public List<String> getStorableTags() { return storableTags; }
    public String getTitle() { return title; }
    public Date getUploadDate() { return uploadDate; }
    public AjaxIllustUrls getUrls() { return urls; }
    public String getUserAccount() { return userAccount; }
    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public long getViewCount() { return viewCount; }
    public int getWidth() { return width; }
    public int getXRestrict() { return xRestrict; }

    /**
     * Setters assign without checks, so null, negative or zero values are stored as given.
     */
    public void setAlt(String value) { this.alt = value; }
    public void setBookmarkCount(int value) { this.bookmarkCount = value; }
    public void setCommentCount(int value) { this.commentCount = value; }
    public void setCreateDate(Date value) { this.createDate = value; }
    public void setDescription(String value) { this.description = value; }
    public void setHeight(int value) { this.height = value; }
    public void setId(String value) { this.id = value; }
    public void setIllustComment(String value) { this.illustComment = value; }
    public void setIllustId(String value) { this.illustId = value; }
    public void setIllustTitle(String value) { this.illustTitle = value; }
    public void setIllustType(int value) { this.illustType = value; }
    public void setIsHowto(boolean value) { this.isHowto = value; }
    public void setIsOriginal(boolean value) { this.isOriginal = value; }
    public void setLikeCount(int value) { this.likeCount = value; }
    public void setLikeData(boolean value) { this.likeData = value; }
    public void setPageCount(int value) { this.pageCount = value; }
    public void setResponseCount(int value) { this.responseCount = value; }
    public void setRestrict(int value) { this.restrict = value; }
    public void setSl(int value) { this.sl = value; }
    public void setStorableTags(List<String> value) { this.storableTags = value; }
    public void setTitle(String value) { this.title = value; }
    public void setUploadDate(Date value) { this.uploadDate = value; }
    public void setUrls(AjaxIllustUrls value) { this.urls = value; }
    public void setUserAccount(String value) { this.userAccount = value; }
    public void setUserId(String value) { this.userId = value; }
    public void setUserName(String value) { this.userName = value; }
    public void setViewCount(long value) { this.viewCount = value; }
    public void setWidth(int value) { this.width = value; }
    public void setXRestrict(int value) { this.xRestrict = value; }
}
