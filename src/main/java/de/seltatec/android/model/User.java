/*
 * Holds a user's name, password and permission map, each fixed by the constructor; the map is kept
 * as passed, not copied.
 */
package de.seltatec.android.model;

import java.util.Map;

/**
 * The logged-in user.
 */
public class User {

    private final String userName;
    private final String password;
    /**
     * Permission key to value; the value "1" grants the permission.
     */
    private final Map<String, String> permissions;

    public User(String userName, String password, Map<String, String> permissions) {
        this.userName = userName;
        this.password = password;
        this.permissions = permissions;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns that same map, so changes made by the caller who passed it show here too.
     */
    public Map<String, String> getPermissions() {
        return permissions;
    }

    public String getUserName() {
        return userName;
    }
}
