package com.ibm.jc;

/**
 * The {@link AppletKeys} specifies an array of {@link OPKey}.
 */
public class AppletKeys {
    
    /**
     * Null entries are free slots that findKeyIndex reuses before the array grows. The array is
     * held and returned by reference, not copied.
     */
    protected OPKey[] keys;

    public AppletKeys(OPKey[] keys) {
        this.keys = keys;
    }

    public OPKey getKey(int keySet, int keyId) {
        int ki = findKeyIndex(keySet, keyId);
        // No match, or a match whose keyType is negative, both fail here.
        if (ki < 0) throw new JCException(-8, null, "No such key: " + keySet + "/" + keyId);
        return keys[ki];
    }

    public OPKey[] getKeys() {
        return keys;
    }

    public OPKey deleteKey(int keySet, int keyId) {
        int ki = findKeyIndex(keySet, keyId);
        if (ki >= 0) {
            OPKey key = keys[ki];
            keys[ki] = null;
            return key;
        }
        return null;
    }
    
    public OPKey setKey(OPKey key) {
        int ki = findKeyIndex(key.getKeySet(), key.getKeyId());
        if (ki < 0) {
            // Undoes the complement to get the free slot. If that slot equals keys.length there is
            // no free slot, so the array grows by one.
            ki = ~ki;
            if (ki == keys.length) {
                OPKey[] newkeys = new OPKey[ki + 1];
                System.arraycopy(keys, 0, newkeys, 0, ki);
                keys = newkeys;
            }
            keys[ki] = key;
            return key;
        } else {
            OPKey oldkey = keys[ki];
            keys[ki] = key;
            return oldkey;
        }
    }

    /**
     * Returns the index of the matching key, or the complement of a free slot
     * (or of the array length) if none matches or the match has a negative key type.
     */
    private int findKeyIndex(int keySet, int keyId) {
        int firstEmpty = ~keys.length;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null) {
                firstEmpty = ~i;
                continue;
            }
            if (keys[i].keySet != keySet) continue;
            if (keys[i].keyId != keyId) continue;
            // A matching entry with a negative keyType is treated as absent, and its own index is
            // offered as the slot, so setKey overwrites it in place.
            if (keys[i].keyType >= 0) {
                return i;
            }
            else {
                return ~i;
            }
        }
        // If several slots are null, the last one seen is returned. With no nulls the result is
        // ~keys.length, which tells setKey to append.
        return firstEmpty;
    }
}
