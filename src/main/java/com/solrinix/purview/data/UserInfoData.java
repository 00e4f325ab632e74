package com.solrinix.purview.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user as the server describes it at login: a map of user attributes (yhm, xm,
 * qxdh, ..., "moduleClasses", "today") plus the user's rights per module. An administrator has
 * every right on every module.
 */
public class UserInfoData extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** The client's current user (set after login). */
    public static UserInfoData single;

    /** Rights of an administrator. */
    public static final int ALL_RIGHTS = Integer.MAX_VALUE;

    private final Map<String, Purview> purviews = new HashMap<String, Purview>();
    /** module id → module name, used for the rights of an administrator */
    private final Map<String, String> moduleNames = new HashMap<String, String>();
    private boolean administrator;

    public static UserInfoData getInstance() {
        return single;
    }

    public String getYhm() {
        return (String) get("yhm");
    }

    public void setYhm(String yhm) {
        put("yhm", yhm);
    }

    public String getXm() {
        return (String) get("xm");
    }

    public void setXm(String xm) {
        put("xm", xm);
    }

    /** The attribute as a String (null when absent). */
    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    /** Records the name of a module (all modules are known to an administrator). */
    public void putModuleName(String moduleID, String name) {
        moduleNames.put(moduleID, name);
    }

    public void putPurview(Purview p) {
        purviews.put(p.getModuleID(), p);
    }

    /** The user's right on the module, or null when the user has none. */
    public Purview getUserPurview(String moduleID) {
        Purview p = purviews.get(moduleID);
        if (administrator) {
            String name = p != null ? p.getQxName() : moduleNames.get(moduleID);
            return new Purview(moduleID, name != null ? name : moduleID, ALL_RIGHTS);
        }
        return p;
    }

    /** true when the user has any right on the module. */
    public boolean existsUserPurview(String moduleID) {
        Purview p = getUserPurview(moduleID);
        return p != null && p.getQx() != 0;
    }
}
