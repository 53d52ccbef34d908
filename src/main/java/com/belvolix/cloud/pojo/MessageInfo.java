package com.belvolix.cloud.pojo;

/**
 * Element type of MessageFragment's message list. The fragment only declares and clears that
 * list, so no member is needed here.
 */
public class MessageInfo {
}
