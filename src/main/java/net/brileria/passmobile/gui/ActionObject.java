/*
 * Node of a tree of user actions. Each node carries a handle id, a user id, a text value, an
 * optional icon resource id or drawable, and an integer mode. Nodes are linked through add and
 * getChildren, and the mode changes whenever a drawable is set.
 */
package net.brileria.passmobile.gui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ActionObject {
    private ArrayList<ActionObject> children = new ArrayList<>();
    private int handleId;
    private String userId;
    private String value;
    private Integer icon;
    private Drawable iconDrawable;
    private int mode;
    private boolean isOnlyIcon;

    public String PHONE_ICO_STRING =  "Phone";
    public String MAIL_ICO_STRING =   "Mail";
    public String WEB_ICO_STRING =    "Web";

    public ActionObject(int handleId, String userId, String value, Integer icon, int mode) {
        this.handleId = handleId;
        this.userId = userId;
        this.value = value;
        this.icon = icon;
        this.mode = mode;
    }

    /**
     * The child list is created with the object and never replaced, so add is always valid.
     */
    public void add(ActionObject child) {
        children.add(child);
    }

    public ArrayList<ActionObject> getChildren() {
        return children;
    }

    public boolean hasChildren(){
        return children != null && children.size() > 0;
    }

    public int getHandleId() {
        return handleId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * With changeIfEmpty, a null or empty value falls back to the user id in angle brackets. For
     * example, userId "tel" with value "" returns "<tel>". Without it, the raw value comes back
     * and may be null.
     */
    public String getValue(boolean changeIfEmpty) {
        if(changeIfEmpty){
            return value != null && value.length() > 0 ? value : "<" + userId + ">";
        } else {
            return value;
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getIcon() {
        return icon;
    }

    /**
     * Setting a drawable overrides whatever mode the constructor or setMode gave. A non-null
     * drawable switches to mode 2 and icon-only display, and null switches to mode 5 with the flag
     * cleared.
     */
    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
        if(this.iconDrawable != null){
            setMode(2);
            isOnlyIcon = true;
        } else {
            setMode(5);
            isOnlyIcon = false;
        }
    }

    public boolean isOnlyIcon() {
        return isOnlyIcon;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

}
