/*
 * Plain mutable holder for a key set, its length, an output path and the ok and error counts, with
 * no logic beyond getters and setters.
 */
package net.brileria.passmobile;

public class SyncReport {
    private String keySet = "";
    /**
     * The value -1 marks the length as not set, the same sentinel SyncStep and SyncRes use; path
     * starts null and both counters start at 0.
     */
    private int keySetLen = -1;
    private String path;
    private int keyOkLen;
    private int keyErrorLen;

    public String getKeySet() {
        return keySet;
    }

    public void setKeySet(String keySet) {
        this.keySet = keySet;
    }

    public int getKeySetLen() {
        return keySetLen;
    }

    public void setKeySetLen(int keySetLen) {
        this.keySetLen = keySetLen;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getKeyOkLen() {
        return keyOkLen;
    }

    public void setKeyOkLen(int keyOkLen) {
        this.keyOkLen = keyOkLen;
    }

    public int getKeyErrorLen() {
        return keyErrorLen;
    }

    public void setKeyErrorLen(int keyErrorLen) {
        this.keyErrorLen = keyErrorLen;
    }
}
