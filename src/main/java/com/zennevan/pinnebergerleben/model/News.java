package com.zennevan.pinnebergerleben.model;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;

/**
 * One entry of a list: a news post, a place, an event, an offer, a category or a QR code.
 */
public class News {
    private int id;
    private String dbID;
    private String title, content, author, url, urlYumpu, thumbnailUrl, mapIcon;
    private String email, phone;
    private String urlBanner, urlBannerLink, urlBannerTitle, urlSearch, nextGroup;
    private double lat, lon, distance;
    private boolean favorite, markerInMap;
    private Date newsDate;
    private MarkerOptions mOptions;

    public News() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getDbID() { return dbID; }
    public void setDbID(String dbID) { this.dbID = dbID; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getUrlYumpu() { return urlYumpu; }
    public void setUrlYumpu(String urlYumpu) { this.urlYumpu = urlYumpu; }

    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public String getMapIcon() { return mapIcon; }
    public void setMapIcon(String mapIcon) { this.mapIcon = mapIcon; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getUrlBanner() { return urlBanner; }
    public void setUrlBanner(String urlBanner) { this.urlBanner = urlBanner; }

    public String getUrlBannerLink() { return urlBannerLink; }
    public void setUrlBannerLink(String urlBannerLink) { this.urlBannerLink = urlBannerLink; }

    public String getUrlBannerTitle() { return urlBannerTitle; }
    public void setUrlBannerTitle(String urlBannerTitle) { this.urlBannerTitle = urlBannerTitle; }

    public String getUrlSearch() { return urlSearch; }
    public void setUrlSearch(String urlSearch) { this.urlSearch = urlSearch; }

    public String getNextGroup() { return nextGroup; }
    public void setNextGroup(String nextGroup) { this.nextGroup = nextGroup; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public boolean isMarkerInMap() { return markerInMap; }
    public void setMarkerInMap(boolean markerInMap) { this.markerInMap = markerInMap; }

    public Date getNewsDate() { return newsDate; }
    public void setNewsDate(Date newsDate) { this.newsDate = newsDate; }

    public MarkerOptions getmOptions() { return mOptions; }
    public void setmOptions(MarkerOptions mOptions) { this.mOptions = mOptions; }
}
