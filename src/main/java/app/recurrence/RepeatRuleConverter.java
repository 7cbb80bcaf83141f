/*
 * Converts between the app's RepeatEntity and iCalendar RRULE text without the "RRULE:" prefix,
 * going through the library's RRule type. toRRule fills an RRule in buildRule: freq types 1, 2 and
 * 3 become daily, weekly and monthly, selected days become BYDAY weekdays or BYMONTHDAY numbers,
 * and end type 5 becomes an UNTIL in UTC. fromRRule parses text back along the same mapping and
 * uses end type 4 when there is no UNTIL. Weekdays travel as the names from
 * AndroidUtils.getWeekdayName, so both directions depend on it returning the same names each time.
 */
package app.recurrence;

import android.text.TextUtils;

import app.RepeatConverter;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateValue;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

/**
 * RepeatRuleConverter converts between RepeatEntity and recurrence rule strings.
 */

public class RepeatRuleConverter implements RepeatConverter {
    /**
     * Removed from toRRule output and added to fromRRule input when absent, before parsing.
     */
    private final String RRULE_PREFIX = "RRULE:";

    private List<String> toStringList(int[] values) {
        List<String> list = new ArrayList<String>();
        if (values == null) {
            return list;
        }

        for (int v : values) {
            list.add(String.valueOf(v));
        }
        return list;
    }

    /**
     * Each string must parse as an int, otherwise parseInt throws NumberFormatException; for
     * monthly rules the strings are day-of-month numbers.
     */
    private int[] toIntArray(List<String> list) {
        int[] bymonthday = new int[list.size()];
        int index = 0;
        for (String value : list) {
            bymonthday[index++] = Integer.parseInt(value);
        }
        return bymonthday;
    }

    private List<WeekdayNum> toWeekdayRules(List<String> names) {
        List<WeekdayNum> rules = new ArrayList<WeekdayNum>();
        for (String name : names) {
            // Ordinal 0 means every such weekday in the period, as in BYDAY=MO, rather than a
            // numbered one such as the second Monday.
            rules.add(new WeekdayNum(0, parseWeekday(name)));
        }

        return rules;
    }

    private RRule buildRule(RepeatEntity repeat) {
        RRule rule = new RRule();
        rule.setWkSt(Weekday.SU);
        if (repeat.getFreqType() == 1) { // daily
            rule.setFreq(Frequency.DAILY);
            rule.setInterval(repeat.getInterval());
        } else if (repeat.getFreqType() == 2) { // weekly
            rule.setFreq(Frequency.WEEKLY);
            rule.setInterval(repeat.getInterval());
            rule.setByDay(toWeekdayRules(repeat.getSelectDays()));
        } else if (repeat.getFreqType() == 3) { // monthly
            rule.setFreq(Frequency.MONTHLY);
            rule.setByMonthDay(toIntArray(repeat.getSelectDays()));
        }

        if (repeat.getEndType() == 5) { // ends on a date
            // The end date is split into fields in UTC so UNTIL names the same instant; for
            // example 09:00 at UTC+8 becomes 01:00 UTC.
            Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // Use UTC
            date.setTimeInMillis(repeat.getEndDate().getTime());
            DateTimeValueImpl dateTime = new DateTimeValueImpl(date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH) + 1,
                    date.get(Calendar.DAY_OF_MONTH),
                    date.get(Calendar.HOUR_OF_DAY),
                    date.get(Calendar.MINUTE),
                    date.get(Calendar.SECOND));
            rule.setUntil(dateTime);
        } else {
            rule.setUntil(null);
        }

        return rule;
    }

    /**
     * Compares against the name getWeekdayName returns for each Calendar day constant; a name
     * matching none of them is treated as Sunday.
     */
    private Weekday parseWeekday(String name) {
        if (AndroidUtils.getWeekdayName(Calendar.SUNDAY).equals(name)) {
            return Weekday.SU;
        } else if (AndroidUtils.getWeekdayName(Calendar.MONDAY).equals(name)) {
            return Weekday.MO;
        } else if (AndroidUtils.getWeekdayName(Calendar.TUESDAY).equals(name)) {
            return Weekday.TU;
        } else if (AndroidUtils.getWeekdayName(Calendar.WEDNESDAY).equals(name)) {
            return Weekday.WE;
        } else if (AndroidUtils.getWeekdayName(Calendar.THURSDAY).equals(name)) {
            return Weekday.TH;
        } else if (AndroidUtils.getWeekdayName(Calendar.FRIDAY).equals(name)) {
            return Weekday.FR;
        } else if (AndroidUtils.getWeekdayName(Calendar.SATURDAY).equals(name)) {
            return Weekday.SA;
        }

        // Default Sunday
        return Weekday.SU;
    }

    /**
     * Null entries are skipped and the ordinal in each WeekdayNum is dropped, so a rule such as
     * 2MO reads back as a plain Monday.
     */
    private List<String> toWeekdayNames(List<WeekdayNum> rules) {
        List<String> names = new ArrayList<String>();

        if (rules == null) {
            return names;
        }

        for (WeekdayNum rule : rules) {
            if (rule == null) {
                continue;
            }

            if (Weekday.SU == rule.wday){
                names.add(AndroidUtils.getWeekdayName(Calendar.SUNDAY));
            } else if (Weekday.MO == rule.wday){
                names.add(AndroidUtils.getWeekdayName(Calendar.MONDAY));
            } else if (Weekday.TU == rule.wday){
                names.add(AndroidUtils.getWeekdayName(Calendar.TUESDAY));
            } else if (Weekday.WE == rule.wday){
                names.add(AndroidUtils.getWeekdayName(Calendar.WEDNESDAY));
            } else if (Weekday.TH == rule.wday){
                names.add(AndroidUtils.getWeekdayName(Calendar.THURSDAY));
            } else if (Weekday.FR == rule.wday){
                names.add(AndroidUtils.getWeekdayName(Calendar.FRIDAY));
            } else if (Weekday.SA == rule.wday){
                names.add(AndroidUtils.getWeekdayName(Calendar.SATURDAY));
            } else { // Default Sunday
                names.add(AndroidUtils.getWeekdayName(Calendar.SUNDAY));
            }
        }

        return names;
    }

    @Override
    public String toRRule(RepeatEntity entity) {
        // Freq type 0 means no repetition and gives an empty string, which fromRRule reads back as
        // freq type 0.
        if (entity == null || entity.getFreqType() == 0) {
            return "";
        }
        // Convert entity to RRULE in string.
        return buildRule(entity).toIcal().replace(RRULE_PREFIX, "");
    }

    @Override
    public RepeatEntity fromRRule(String rrule) {
        String prefixedRRule = rrule;
        // A ParseException is thrown before any field is set here, so a rule that fails to parse
        // returns the entity as constructed on this line.
        RepeatEntity repeat = new RepeatEntity(0, 4);

        if (TextUtils.isEmpty(rrule)) {
            repeat.setFreqType(0);
        } else {
            try {
                // Convert RRULE in String to entity.
                if(!rrule.contains(RRULE_PREFIX)){
                    prefixedRRule = RRULE_PREFIX + rrule;
                }
                RRule rule = new RRule(prefixedRRule);
                // Cleared first so that daily rules and frequencies other than the three handled
                // end with no selected days.
                repeat.setSelectDays(null);
                Frequency freq = rule.getFreq();
                if (freq == Frequency.DAILY) {
                    repeat.setFreqType(1);
                    repeat.setInterval(rule.getInterval());
                } else if (freq == Frequency.WEEKLY) {
                    repeat.setFreqType(2);
                    repeat.setSelectDays(toWeekdayNames(rule.getByDay()));
                    repeat.setInterval(rule.getInterval());
                } else if (freq == Frequency.MONTHLY) {
                    repeat.setFreqType(3);
                    repeat.setSelectDays(toStringList(rule.getByMonthDay()));
                }

                // A plain date UNTIL is read as midnight UTC of that day.
                DateValue until = rule.getUntil();
                DateTimeValue untilDateTime = until == null || until instanceof DateTimeValue
                        ? (DateTimeValue) until
                        : new DateTimeValueImpl(until.year(), until.month(), until.day(), 0, 0, 0);
                if (untilDateTime != null) {
                    repeat.setEndType(5);
                    // A new GregorianCalendar starts at the current time, so every field down to
                    // milliseconds is set explicitly to keep no trace of it.
                    Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    date.set(Calendar.YEAR, untilDateTime.year());
                    date.set(Calendar.MONTH, untilDateTime.month() - 1);
                    date.set(Calendar.DAY_OF_MONTH, untilDateTime.day());
                    date.set(Calendar.HOUR_OF_DAY, untilDateTime.hour());
                    date.set(Calendar.MINUTE, untilDateTime.minute());
                    date.set(Calendar.SECOND, untilDateTime.second());
                    date.set(Calendar.MILLISECOND, 0);
                    // Reading the fields as UTC undoes buildRule: UTC 01:00 reads as local 09:00
                    // at UTC+8.
                    repeat.setEndDate(new Date(date.getTimeInMillis()));
                } else {
                    // Without an UNTIL the rule is given end type 4 and no end date.
                    repeat.setEndType(4);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return repeat;
    }
}
