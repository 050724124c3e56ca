/*
 * Relative endpoint paths for the online upgrade calls, later appended to a server base address.
 */
package com.zaldalia.P84.lib.WebAPI;

abstract public class BaseClass {
    //升级操作
    public String upgrade = "DCOnlineSrv/onlineUgrade/upgrade";
    public String notify = "DCOnlineSrv/onlineUgrade/notify";
    public String check21 = "DCOnlineSrv/onlineUgrade/snKeyVerify";
}
