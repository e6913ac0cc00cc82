// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.Map;

public class DataReadResult extends DataReadResponse {
    public DataReadResult(Map<DataType, DataSet> sets) {
        super(sets);
    }
}
