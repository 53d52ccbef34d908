package com.belvolix.cloud.stubs;

/**
 * Stand-in for the linkage side of the htcloud cloud (not to be had here): each account's linkage rules and the devices' capacities.
 */
public class CloudLinks {

    static int getEventLink() {
        CloudStandIn.requests.add("getEventLink");
        return 1;
    }

    static int deleteEventLink(int id) {
        CloudStandIn.requests.add("deleteEventLink");
        return 1;
    }

    static int saveEventLink(int id, String entname, int type, int devdbid, int chan, String url, int errlv, String env) {
        CloudStandIn.requests.add("saveEventLink");
        return 1;
    }

    static int updateEventLink(int id, int enable, String by, int create, int update, int errlv, String parenv, String prienv) {
        CloudStandIn.requests.add("updateEventLink");
        return 1;
    }

    static int toggleEventLink(int id, int index) {
        CloudStandIn.requests.add("toggleEventLink");
        return 1;
    }

    static int getDevCapacityAction(int devdbid, int version) {
        CloudStandIn.requests.add("getDevCapacityAction");
        return 1;
    }

    static int getDevCapacityEvent(int devdbid, int version) {
        CloudStandIn.requests.add("getDevCapacityEvent");
        return 1;
    }
}
