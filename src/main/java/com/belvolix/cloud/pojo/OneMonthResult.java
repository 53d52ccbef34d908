/*
 * Holds one month's holiday and custom-day lists. Each list entry is a nested wrapper around a
 * single string, and nothing here parses those strings into dates. Both lists are null until set.
 * As in the other holders, the fields are capitalized while the accessors use bean casing.
 */
package com.belvolix.cloud.pojo;

import java.util.List;

public class OneMonthResult {
    private List<Holiday> Holidays;
    private List<CustomDay> CustomDays;

    public List<CustomDay> getCustomDays() {
        return CustomDays;
    }

    public void setCustomDays(List<CustomDay> customDays) {
        CustomDays = customDays;
    }

    public List<Holiday> getHolidays() {
        return Holidays;
    }

    public void setHolidays(List<Holiday> holidays) {
        Holidays = holidays;
    }

    /**
     * A one-field wrapper, so each holiday is one object carrying one string.
     */
    public static class Holiday {
        private String holiday;

        public String getHoliday() {
            return holiday;
        }

        public void setHoliday(String holiday) {
            this.holiday = holiday;
        }
    }

    /**
     * Has the same shape as Holiday but is kept as a separate type so that the two lists stay
     * distinct.
     */
    public static class CustomDay {
        private String customday;

        public String getCustomday() {
            return customday;
        }

        public void setCustomday(String customday) {
            this.customday = customday;
        }
    }

}
