package com.belvolix.cloud.utils;

/**
 * Declares a public class with no fields or methods.
 */
public class NetHelper {
}
