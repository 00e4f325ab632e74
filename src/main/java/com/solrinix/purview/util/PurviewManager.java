package com.solrinix.purview.util;

import com.solrinix.purview.data.Purview;
import com.solrinix.purview.data.UserInfoData;

/**
 * Right checks of the client's logged-in user.
 */
public class PurviewManager {
    public static PurviewManager single;

    private final UserInfoData user;

    public PurviewManager(UserInfoData user) {
        this.user = user;
    }

    public static PurviewManager getSingleInstance() {
        return single;
    }

    public static void setSingleInstance(UserInfoData uid) {
        single = new PurviewManager(uid);
    }

    public UserInfoData getUser() {
        return user;
    }

    public Purview getPurview(String moduleID) {
        return user.getUserPurview(moduleID);
    }

    /** true when the user's right on the module has any of the given bits. */
    public boolean existsPurview(String moduleID, int bits) {
        Purview p = user.getUserPurview(moduleID);
        return p != null && (p.getQx() & bits) != 0;
    }
}
