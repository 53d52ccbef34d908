/*
 * Draws a 5-unit dot in one color under each calendar day found in a fixed set of dates, as the
 * calendar view calls shouldDecorate per day.
 */
package com.belvolix.cloud.utils;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

public class DevRecordMonthDecorator implements DayViewDecorator {

    private int color;
    private HashSet<CalendarDay> dates;

    public DevRecordMonthDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        // Copied into a HashSet, so lookups are constant time and later changes to the caller's
        // collection have no effect.
        this.dates = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(5, color));
    }

}
