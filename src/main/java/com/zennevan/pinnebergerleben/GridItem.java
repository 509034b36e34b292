package com.zennevan.pinnebergerleben;

/**
 * One tile of the main screen, as the backend's appKat lists it.
 */
public class GridItem {
    private int id;
    private String title, image, actionTitel, actionUrl, actionQuery, imageBanner, urlBanner;
    private int actionType;
    private int imageWidth;
    private boolean enable;

    public GridItem() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public String getActionTitel() { return actionTitel; }
    public void setActionTitel(String actionTitel) { this.actionTitel = actionTitel; }

    public int getActionType() { return actionType; }
    public void setActionType(int actionType) { this.actionType = actionType; }

    public String getActionUrl() { return actionUrl; }
    public void setActionUrl(String actionUrl) { this.actionUrl = actionUrl; }

    public String getActionQuery() { return actionQuery; }
    public void setActionQuery(String actionQuery) { this.actionQuery = actionQuery; }

    public String getImageBanner() { return imageBanner; }
    public void setImageBanner(String imageBanner) { this.imageBanner = imageBanner; }

    public String getUrlBanner() { return urlBanner; }
    public void setUrlBanner(String urlBanner) { this.urlBanner = urlBanner; }

    public int getImageWidth() { return imageWidth; }
    public void setImageWidth(int imageWidth) { this.imageWidth = imageWidth; }

    public boolean getEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
}
