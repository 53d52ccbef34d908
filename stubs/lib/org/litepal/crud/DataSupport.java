// Stand-in for LitePal's old model base class (org.litepal.crud.DataSupport), which is not served:
// see org/litepal/LitePal.java. Deprecated in favour of LitePalSupport; kept for
// pojo/DeviceLitePal, which still extends it.
package org.litepal.crud;

@Deprecated
public class DataSupport extends LitePalSupport {
}
