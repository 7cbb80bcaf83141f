package schedule;

/**
 * Office hours of one day of the week, from an org's "weekdays" office-hour entries. The day of the
 * week is kept as given ("0" for Sunday through "6").
 */
public class WeekdaySetting {
    private String dayOfWeek;
    private boolean closed;
    private String startTime;
    private String endTime;

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getDayIndex() {
        return dayOfWeek;
    }

    public String getValue() {
        return dayOfWeek;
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
