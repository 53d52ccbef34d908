/*
 * Empty LitePal model class whose save and query methods come from DataSupport.
 */
package com.belvolix.cloud.pojo;

import org.litepal.crud.DataSupport;

public class DeviceLitePal extends DataSupport{
}
