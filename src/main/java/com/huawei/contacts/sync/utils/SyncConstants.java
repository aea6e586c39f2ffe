package com.huawei.contacts.sync.utils;

public final class SyncConstants {

    private SyncConstants() {
    }

    public static final class Constants {

        /**
         * The Contacts app, receiver of the cloud service broadcasts.
         */
        public static final String CONTACTS_PACKAGE_NAME = "com.android.contacts";

        private Constants() {
        }
    }
}
