/*
 * Holds Android permission names as string constants in a nested permission class, for code that
 * checks or requests them by name.
 */
package welvilin.game.com;

public final class Manifest {

    public static final class permission {
        public static final String CHANGE_CONFIGURATION = "android.permission.CHANGE_CONFIGURATION";
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String MOUNT_UNMOUNT_FILESYSTEMS = "android.permission.MOUNT_UNMOUNT_FILESYSTEMS";


        public static final String READ_LOGS = "android.permission.READ_LOGS";
        public static final String WRITE_SETTINGS = "android.permission.WRITE_SETTINGS";

        public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    }
}
