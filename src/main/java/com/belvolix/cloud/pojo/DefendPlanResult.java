/*
 * Holds a list of DefendPlan records, each with a plan ID, creation time, device id, alias, start
 * and end time strings, and repeat, week and status ints. DefendPlan implements Parcelable so a
 * single plan can travel through an Android Parcel. Its writeToParcel and its CREATOR must handle
 * the nine fields in the same order, because a Parcel stores bare values with no names. The outer
 * wrapper itself is not Parcelable.
 */
package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Kept by reference and null until setDefendPlans runs, so callers should check it before
 * iterating.
 */
public class DefendPlanResult {
    private List<DefendPlan> DefendPlans;

    public List<DefendPlan> getDefendPlans() {
        return DefendPlans;
    }

    public void setDefendPlans(List<DefendPlan> defendPlans) {
        DefendPlans = defendPlans;
    }


    /**
     * Declared static, so it can be built without an enclosing DefendPlanResult; the CREATOR
     * relies on this when it calls new DefendPlan().
     */
    public static class DefendPlan implements Parcelable {
        private int PlanID;                   //计划主键
        private String CreateTime;            //创建时间
        private int Devdbid;
        private String Alias;
        private String StartTime;
        private String EndTime;
        private int Repeat;
        private int Week;
        private int Status;

        /**
         * Returns 0 because no field holds a file descriptor or another special object that needs
         * flagging.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the fields in a fixed order. Any field added, removed or moved here needs the
         * matching change in createFromParcel, or every later value is read into the wrong field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.PlanID);
            dest.writeString(this.CreateTime);
            dest.writeInt(this.Devdbid);
            dest.writeString(this.Alias);
            dest.writeString(this.StartTime);
            dest.writeString(this.EndTime);
            dest.writeInt(this.Repeat);
            dest.writeInt(this.Week);
            dest.writeInt(this.Status);
        }

        public int getPlanID() {
            return PlanID;
        }

        public void setPlanID(int planID) {
            PlanID = planID;
        }

        public String getCreateTime() {
            return CreateTime;
        }

        public void setCreateTime(String createTime) {
            CreateTime = createTime;
        }

        public String getStartTime() {
            return StartTime;
        }

        public void setStartTime(String startTime) {
            StartTime = startTime;
        }

        public String getEndTime() {
            return EndTime;
        }

        public void setEndTime(String endTime) {
            EndTime = endTime;
        }

        public int getWeek() {
            return Week;
        }

        public void setWeek(int week) {
            Week = week;
        }

        public int getDevdbid() {
            return Devdbid;
        }

        public void setDevdbid(int devdbid) {
            Devdbid = devdbid;
        }

        public String getAlias() {
            return Alias;
        }

        public void setAlias(String alias) {
            Alias = alias;
        }

        public int getRepeat() {
            return Repeat;
        }

        public void setRepeat(int repeat) {
            Repeat = repeat;
        }

        public int getStatus() {
            return Status;
        }

        public void setStatus(int status) {
            Status = status;
        }


        /**
         * The Parcelable contract requires this public static field named CREATOR, which is used
         * to rebuild plans from a Parcel.
         */
        public static final Parcelable.Creator<DefendPlan> CREATOR = new Parcelable.Creator<DefendPlan>() {
            @Override
            public DefendPlan createFromParcel(Parcel source) {
                // Uses the implicit no-arg constructor and assigns the private fields directly,
                // which is allowed because this anonymous class is nested inside DefendPlan.
                DefendPlan defendPlan = new DefendPlan();
                // The reads mirror writeToParcel exactly. Both PlanID and Devdbid are plain ints,
                // so swapping these two reads would silently exchange their values with no error.
                defendPlan.PlanID = source.readInt();
                defendPlan.CreateTime = source.readString();
                defendPlan.Devdbid = source.readInt();
                defendPlan.Alias = source.readString();
                defendPlan.StartTime = source.readString();
                defendPlan.EndTime = source.readString();
                defendPlan.Repeat = source.readInt();
                defendPlan.Week = source.readInt();
                defendPlan.Status = source.readInt();
                return defendPlan;


            }

            @Override
            public DefendPlan[] newArray(int size) {
                // Returns an array of the requested size filled with nulls, as the Creator
                // contract expects.
                return new DefendPlan[size];
            }
        };
    }
}
