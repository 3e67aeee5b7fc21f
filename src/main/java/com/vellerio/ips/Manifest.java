/*
 * Holds the custom permission name string under a nested permission class.
 */
package com.vellerio.ips;

public final class Manifest {
    public static final class permission {
        public static final String SUPPORT_PERMISSION = "com.vellerio.ips.supportlibclient.SUPPORT_PERMISSION";
    }
}
