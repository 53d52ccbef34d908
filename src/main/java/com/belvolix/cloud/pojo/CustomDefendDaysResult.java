package com.belvolix.cloud.pojo;

import java.util.List;

/**
 * Reply of getCustomDefendDays, parsed with Gson. Field names are the JSON keys, capitalized like
 * the other defend replies (DefendPlanResult, OneMonthResult):
 * {"CustomDefendDay":[{"ID":1,"CustomDay":"yyyy-MM-dd","Type":1,"Remark":"..."}]}.
 */
public class CustomDefendDaysResult {
    private List<CustomDefendDay> CustomDefendDay;

    public List<CustomDefendDay> getCustomDefendDay() {
        return CustomDefendDay;
    }

    /**
     * One custom day. Type 1 is overtime (加班), 2 is a day off (调休), 0 none. ID is assigned by
     * the server; a day built on the client keeps 0 until the list is fetched again.
     */
    public static class CustomDefendDay {
        private int ID;
        private String CustomDay;   // "yyyy-MM-dd"
        private int Type;
        private String Remark;

        @Override
        public String toString() {
            return "CustomDefendDay{" +
                    "ID=" + ID +
                    ", CustomDay='" + CustomDay + '\'' +
                    ", Type=" + Type +
                    ", Remark='" + Remark + '\'' +
                    '}';
        }

        public int getID() {
            return ID;
        }

        public String getCustomDay() {
            return CustomDay;
        }

        public void setCustomDay(String customDay) {
            CustomDay = customDay;
        }

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

        public String getRemark() {
            return Remark;
        }

        public void setRemark(String remark) {
            Remark = remark;
        }
    }
}
