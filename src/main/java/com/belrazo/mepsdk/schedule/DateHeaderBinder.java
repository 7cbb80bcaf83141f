/*
 * Colors and fills a date header: bindDate finds the title and subtitle text views in the given
 * layout and colors both by whether the date is today, in the future or in the past. It then
 * writes the formatted date to the title and hides the subtitle.
 */
package com.belrazo.mepsdk.schedule;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.util.AndroidUtils;

import java.util.Calendar;
import java.util.Date;

import app.resources.ColorIds;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;
import app.pdf.form.BinderInfo;

/**
* 将日期数据绑定到视图元素的帮助程序类
 *
*/
public class DateHeaderBinder {

    private Context context;

    public DateHeaderBinder(Context context) {
        this.context = context;
    }

    public DateHeaderViews createViews(View layout) {
        return new DateHeaderViews(layout);
    }

    public void bindDate(final View layout, final BinderInfo b, final int position) {
        // A null BinderInfo leaves the views unchanged.
        if (b == null) {
            return;
        }
        final DateHeaderViews views = createViews(layout);
        Date d = b.getDate();
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        int futureColor = ThemeColors.resolveColor(layout, ColorIds.future_text_color);
        int pastColor = ThemeColors.resolveColor(layout, ColorIds.past_text_color);

        // Today is tested first, so a time later today, say 18:00 when it is now 09:00, takes the
        // today color rather than the future color.
        if (DateUtils.isToday(d.getTime())) {
            final int todayColor = ThemeColors.resolveColor(layout, ColorIds.today_text_color);
            views.title.setTextColor(todayColor);
            views.subtitle.setTextColor(todayColor);
        } else {
            final long now = new Date().getTime();
            // Any other day after now is future, and any earlier day is past.
            if (d.getTime() > now) {
                views.title.setTextColor(futureColor);
                views.subtitle.setTextColor(futureColor);
            } else {
                views.title.setTextColor(pastColor);
                views.subtitle.setTextColor(pastColor);
            }
        }

        long date = d.getTime();

        String month;
        String timeStr;

        // 1 判断date是否为今天
        if (DateUtils.isToday(date)) {
            // Today's title is the today_prefix string, a space, then the date and year with no
            // weekday.
            month = context.getResources().getString(StringRes.today_prefix) + " ";
            int flag = DateUtils.FORMAT_CAP_AMPM;
            flag |= DateUtils.FORMAT_SHOW_DATE;
            flag |= DateUtils.FORMAT_SHOW_YEAR;

            flag |= AndroidUtils.getTimeFormatFlag(context);
            timeStr = DateUtils.formatDateTime(context, date, flag);
        } else {
            month = "";
            //显示星期和年月日
            int flag = DateUtils.FORMAT_CAP_AMPM;
            flag |= DateUtils.FORMAT_SHOW_DATE;
            // Other days also show the weekday and get no prefix, and the time-format flag comes
            // from AndroidUtils in both branches.
            flag |= DateUtils.FORMAT_SHOW_WEEKDAY;
            flag |= DateUtils.FORMAT_SHOW_YEAR;
            flag |= AndroidUtils.getTimeFormatFlag(context);
            timeStr = DateUtils.formatDateTime(context, date, flag);
        }

        timeStr = month + timeStr;
        views.title.setText(timeStr);

        // The subtitle is hidden after every bind, so only the title carries the date.
        views.subtitle.setVisibility(View.GONE);
    }

    static class DateHeaderViews {
        TextView title;
        TextView subtitle;

        /**
         * A new holder is built on every bindDate call, so both findViewById lookups run each
         * time, and the layout must contain date_title and date_subtitle.
         */
        public DateHeaderViews(View layout) {
            title = layout.findViewById(ViewIds.date_title);
            subtitle = layout.findViewById(ViewIds.date_subtitle);
        }
    }

}
