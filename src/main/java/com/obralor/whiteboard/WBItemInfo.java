/*
 * Carries an item's type, user id, object id and a props map across the React Native bridge. An
 * instance is either built from an item through WBItem.info or parsed from an incoming map. Its
 * props can be copied once into a writable map, turned into a dictionary together with the
 * identity fields, or compared with another info by id and contents.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;

public class WBItemInfo {
    private int m_itemType = 0;
    private int m_userId = 0;
    private int m_objectId = 0;
    private ReadableMap m_props = null;
    private WritableMap m_writableProps = null;
    private HashMap<String, Object> m_propsHash = null;

    public WBItemInfo(int itemType, int userId, int objectId, ReadableMap props) {
        m_itemType = itemType;
        m_userId = userId;
        m_objectId = objectId;
        m_props = props;
    }

    /**
     * Reads the identity from the map. A value of the wrong kind stops parsing and leaves the
     * remaining fields at 0; the map is kept either way.
     */
    public WBItemInfo(ReadableMap props) {
        try {
            if (props.hasKey("type")) {
                m_itemType = props.getInt("type");
            }
            if (props.hasKey("uid")) {
                m_userId = props.getInt("uid");
            }
            if (props.hasKey("oid")) {
                m_objectId = props.getInt("oid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        m_props = props;
    }

    public int itemType() {
        return m_itemType;
    }

    public int userId() {
        return m_userId;
    }

    public int objectId() {
        return m_objectId;
    }

    public long itemId() {
        return WBItem.makeItemId(m_userId, m_objectId);
    }

    public ReadableMap props() {
        return m_props;
    }

    /**
     * Copies props into a writable map on the first call and returns that same map afterwards.
     */
    public WritableMap writableProps() {
        if (m_writableProps == null) {
            m_writableProps = Arguments.createMap();
            m_writableProps.merge(m_props);
        }
        return m_writableProps;
    }

    public WritableMap toDict() {
        WritableMap dict = Arguments.createMap();
        // Props are merged first, so these fields always override any type, uid or oid in the map.
        dict.merge(m_props);
        dict.putInt("type", m_itemType);
        dict.putInt("uid", m_userId);
        dict.putInt("oid", m_objectId);
        return dict;
    }

    /**
     * Equal when uid, oid and every props entry match; each side's hash map is built once and then
     * cached. Type is compared only through the props.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof WBItemInfo) {
            WBItemInfo other = (WBItemInfo)o;
            if (m_userId != other.m_userId) {
                return false;
            }
            if (m_objectId != other.m_objectId) {
                return false;
            }
            if (m_propsHash == null) {
                m_propsHash = m_props.toHashMap();
            }
            if (other.m_propsHash == null) {
                other.m_propsHash = other.m_props.toHashMap();
            }
            return m_propsHash.equals(other.m_propsHash);
        }
        return false;
    }
}
