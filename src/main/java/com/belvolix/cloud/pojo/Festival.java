package com.belvolix.cloud.pojo;

/**
 * One festival/holiday entry of the getFestival reply, filled field by field from org.json and
 * handed to the calendar view. Fields absent from the JSON keep their defaults (0 / null).
 */
public class Festival {
    private int id;
    private String dateday;     // "yyyy-MM-dd"
    private int type;
    private String holiday;     // 节日名称
    private String remark;

    @Override
    public String toString() {
        return "Festival{" +
                "id=" + id +
                ", dateday='" + dateday + '\'' +
                ", type=" + type +
                ", holiday='" + holiday + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDateday() {
        return dateday;
    }

    public void setDateday(String dateday) {
        this.dateday = dateday;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHoliday() {
        return holiday;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
