/*
 * Holds one user's counters for one day: a list of StatisticProvider entries, one per distinct
 * (statistic ID, data) pair, plus token and device fields that go into the uploaded JSON.
 * increment creates the list on first use, looks for a matching entry with findProvider, and adds
 * a new entry with count 0 when none is found before bumping it.
 */
package com.veldefen.datastorage.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserStatistics implements Serializable {
    private static final long serialVersionUID = 3519724656235078120L;

    String user;
    String token;
    List<StatisticProvider> stat;
    public String deviceType;
    public String osVersion;

    public UserStatistics(String user, String token, String deviceType, String osVersion) {
        this.user = user;
        this.token = token;
        this.deviceType = deviceType;
        this.osVersion = osVersion;
    }

    public void increment(short statisticID, String data) {
        if (stat == null)
            stat = new ArrayList<StatisticProvider>();

        StatisticProvider p = findProvider(statisticID, data);
        if (p == null) {
            p = new StatisticProvider(statisticID, data);
            stat.add(p);
        }
        
        p.count++;
    }

    /**
     * Linear scan in which the ID must match exactly and the data matches case-insensitively or
     * when both are null, so "abc" and "ABC" share one count and the spelling stored first is
     * kept. It expects stat to be non-null, which increment ensures.
     */
    StatisticProvider findProvider(short statisticID, String data) {
        for (StatisticProvider sp : stat) {
            if (sp.statisticID != statisticID)
                continue;

            if ((data == null && sp.data == null)
                    || (data != null && data.equalsIgnoreCase(sp.data))) {
                return sp;
            }
        }

        return null;
    }
}
