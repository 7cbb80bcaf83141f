package schedule;

/**
 * Office hours of one dated day, from an org's "special_days" office-hour entries; it overrides
 * the weekday setting of that date.
 */
public class TimeSlotSetting {
    private String date;
    private boolean closed;
    private String startTime;
    private String endTime;

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
