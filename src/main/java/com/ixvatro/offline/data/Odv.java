/*
 * Abstract base for the location types Stop and POI, holding an id, name, place id and real
 * coordinates, with -1 and null as unset values; subclasses define the byte layout.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;

public abstract class Odv implements IJPDataSerializable {
    public int id = -1;
    public String name = null;
    public short placeId = -1;
    public int realX = -1;
    public int realY = -1;

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public abstract int deserialize(byte[] b, int index) throws MobileOfflineJPException;

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public abstract int getRequiredBytes();

    @Override // com.ixvatro.offline.data.IJPDataSerializable
    public abstract byte[] serialize();

    /**
     * For role "origin" with realX 10 and realY 20, the result is
     * type_origin=coord&name_origin=10%3A20%3A followed by mapName, where %3A is an encoded colon.
     */
    public String toParameterString(String odvRole, String mapName) {
        String str = "";
        return ((str + "type_" + odvRole + "=coord") + "&") + "name_" + odvRole + "=" + this.realX + "%3A" + this.realY + "%3A" + mapName;
    }

    @Override
    public String toString() {
        return "Odv [id=" + this.id + ", name=" + this.name + ", placeId=" + ((int) this.placeId) + ", realX=" + this.realX + ", realY=" + this.realY + "]";
    }
}
