package com.belvolix.cloud.stubs;

import com.belvolix.cloud.pojo.DefendPlanResult;

/**
 * Stand-in for the arming side of the htcloud cloud (not to be had here): each device's arming plans, each account's custom days, the holidays.
 */
public class CloudPlans {

    static int getFestival() {
        CloudStandIn.requests.add("getFestival");
        return 1;
    }

    static int getCustomDefendDays() {
        CloudStandIn.requests.add("getCustomDefendDays");
        return 1;
    }

    static int addCustomDefendDay(String type, int days, byte[] name) {
        CloudStandIn.requests.add("addCustomDefendDay");
        return 1;
    }

    static int modifyCustomDefendDay(int id, int days, byte[] name) {
        CloudStandIn.requests.add("modifyCustomDefendDay");
        return 1;
    }

    static int deleteCustomDefendDay(int id) {
        CloudStandIn.requests.add("deleteCustomDefendDay");
        return 1;
    }

    static int getDefendPlans(int devdbid) {
        CloudStandIn.requests.add("getDefendPlans");
        return 1;
    }

    static int addDefendPlans(DefendPlanResult.DefendPlan data, byte[] name) {
        CloudStandIn.requests.add("addDefendPlans");
        return 1;
    }

    static int modifyDefendPlan(DefendPlanResult.DefendPlan data, byte[] name) {
        CloudStandIn.requests.add("modifyDefendPlan");
        return 1;
    }

    static int deleteDefendPlan(int id) {
        CloudStandIn.requests.add("deleteDefendPlan");
        return 1;
    }

    static int switchDefendPlan(int id, int enable) {
        CloudStandIn.requests.add("switchDefendPlan");
        return 1;
    }

    static int getOneMonthDays() {
        CloudStandIn.requests.add("getOneMonthDays");
        return 1;
    }
}
