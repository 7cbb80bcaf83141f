package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import java.util.Date;
import java.util.List;

/**
 * A meeting's repeat settings as the repeat screens edit them and app.recurrence's
 * RepeatRuleConverter turns them into an RRULE: frequency type (0 none, 1 daily, 2 weekly,
 * 3 monthly), interval, the selected week days or month days, and how the series ends (end type 4
 * never, 5 on endDate).
 */
@Parcel
public class RepeatEntity {
    int freqType;
    int interval = 1;
    List<String> selectDays;
    int endType;
    Date endDate;

    public RepeatEntity() {
    }

    public RepeatEntity(int freqType, int endType) {
        this.freqType = freqType;
        this.endType = endType;
    }

    public int getFreqType() {
        return freqType;
    }

    public void setFreqType(int freqType) {
        this.freqType = freqType;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public List<String> getSelectDays() {
        return selectDays;
    }

    public void setSelectDays(List<String> selectDays) {
        this.selectDays = selectDays;
    }

    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Back to the defaults of a new frequency: interval 1 and no selected days. The frequency and
     * the end of the series stay.
     */
    public void clear() {
        interval = 1;
        selectDays = null;
    }
}
