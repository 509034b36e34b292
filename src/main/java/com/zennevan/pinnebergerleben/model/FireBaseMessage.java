package com.zennevan.pinnebergerleben.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One report of the reports board, as it is stored under the day's node of the database.
 */
public class FireBaseMessage {
    private String key, appID, author, content, newsDate;
    private String thumbnailUrl, userpicUrl, userpicName, mappicture;
    private double lat, lon;
    private boolean showMap;
    private Date createDate;

    public FireBaseMessage() {
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getAppID() { return appID; }
    public void setAppID(String appID) { this.appID = appID; }

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getNewsDate() { return newsDate; }
    public void setNewsDate(String newsDate) { this.newsDate = newsDate; }

    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public String getUserpicUrl() { return userpicUrl; }
    public void setUserpicUrl(String userpicUrl) { this.userpicUrl = userpicUrl; }

    public String getUserpicName() { return userpicName; }
    public void setUserpicName(String userpicName) { this.userpicName = userpicName; }

    public String getMappicture() { return mappicture; }
    public void setMappicture(String mappicture) { this.mappicture = mappicture; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public boolean isShowMap() { return showMap; }
    public void setShowMap(boolean showMap) { this.showMap = showMap; }

    public Date getCreateDate() { return createDate; }
    public void setCreateDate(Date createDate) { this.createDate = createDate; }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("appID", appID);
        result.put("author", author);
        result.put("content", content);
        result.put("newsDate", newsDate);
        result.put("thumbnailUrl", thumbnailUrl);
        result.put("userpicUrl", userpicUrl);
        result.put("userpicName", userpicName);
        result.put("mappicture", mappicture);
        result.put("lat", lat);
        result.put("lon", lon);
        result.put("showMap", showMap);
        result.put("createDate", createDate);
        return result;
    }
}
