package com.belvolix.cloud.pojo;

import java.util.List;

/**
 * Reply of getEventLink, parsed with Gson: {"links":[EventLink...]}.
 */
public class EventLinkList {
    private List<EventLink> links;

    public List<EventLink> getLinks() {
        return links;
    }
}
