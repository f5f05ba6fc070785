/*
 * Serializable counter for one statistic ID and its optional data string; count starts at 0 and
 * UserStatistics increments it.
 */
package com.veldefen.datastorage.statistics;

import java.io.Serializable;

public class StatisticProvider implements Serializable {
    private static final long serialVersionUID = -1810990282857763773L;
  
    
    int count;
    short statisticID;    
    String data;

    public StatisticProvider(short statisticID, String data) {
        this.statisticID = statisticID;
        this.data = data;
    }
}
