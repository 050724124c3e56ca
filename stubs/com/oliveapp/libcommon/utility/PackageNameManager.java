// Stand-in for the ID-card captor SDK's licence binding (com.oliveapp.libcommon): the package name
// the SDK runs under; the captor will not start until one is set.
package com.oliveapp.libcommon.utility;

public class PackageNameManager {
    private static String sPackageName;

    public static boolean isPackageNameSet() {
        return sPackageName != null;
    }

    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public static String getPackageName() {
        return sPackageName;
    }
}
