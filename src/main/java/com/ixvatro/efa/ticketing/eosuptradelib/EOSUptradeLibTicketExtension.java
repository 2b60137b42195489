/*
 * Holds EOS-specific data attached to a ticket through TicketExtension: origin stop, tariff level,
 * zones, product name and validity start. These values are exposed through plain getters and
 * setters, and setOriginStop is the only member that changes its input before storing it.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.TicketExtension;

import java.util.ArrayList;
import java.util.List;

public class EOSUptradeLibTicketExtension extends TicketExtension {
    /**
     * Starts as an empty list; setZones replaces the reference, so passing null makes getZones
     * return null.
     */
    protected List<String> zones = new ArrayList<String>();
    protected String originStopId;
    protected String originStopName;
    protected String eosName;
    protected long startValidity;
    protected String tariffLevel;

    public String getTariffLevel() {
        return tariffLevel;
    }

    public void setTariffLevel(String tariffLevel) {
        this.tariffLevel = tariffLevel;
    }

    public String getOriginStopId() {
        return originStopId;
    }

    public String getOriginStopName() {
        return originStopName;
    }

    /**
     * A null stop leaves the stored id and name unchanged. The stop ID must parse as an int,
     * otherwise NumberFormatException escapes. IDs strictly between 1000000 and 2000000 lose the
     * leading million, so 1004711 is stored as "4711", while 1000000 and 2000000 are kept as they
     * are.
     */
    public void setOriginStop(Odv originStop) {
        if (originStop != null) {
            int id = Integer.parseInt(originStop.getID());
            if (id > 1000000 && id < 2000000) {
                id -= 1000000;
            }
            this.originStopId = String.valueOf(id);
            this.originStopName = originStop.getName();
        }
    }

    public void setEOSName(String eosName) {
        this.eosName = eosName;
    }

    public String getEOSName() {
        return eosName;
    }

    public void setStartValidity(long startValidity) {
        this.startValidity = startValidity;
    }

    public long getStartValidity() {
        return startValidity;
    }

    public List<String> getZones() {
        return zones;
    }

    public void setZones(List<String> zones) {
        this.zones = zones;
    }
}
