package com.mitetia.mobileReplay.domain;

/**
 * Event data for a page change: a newly attached activity or a page named by the app.
 */
public class PageChangeEventData extends SessionEventData {

    private String pageName;

    public PageChangeEventData(String pageName) {
        this.pageName = pageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PageChangeEventData)) return false;
        PageChangeEventData that = (PageChangeEventData) o;
        // Two page changes without a name are equal, and hashCode gives both 0.
        return pageName == null ? that.pageName == null : pageName.equals(that.pageName);
    }

    @Override
    public int hashCode() {
        return pageName == null ? 0 : pageName.hashCode();
    }

    @Override
    public String getEventName() {
        // Becomes the type of every container wrapping this data.
        return "pageChange";
    }
}
