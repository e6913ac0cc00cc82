/*
 * Holds one parsed JSON reply: a command name, an integer result code, a metric flag and a list of
 * named items with value, min/max limit flags and status. parse fills these fields from a JSON
 * string, and getItem and getItemCount read the item list, returning null and 0 until the first
 * parse creates it.
 */
package com.branotix.fenvazo.ui;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardResponse
{
    /**
     * Inner, non-static class, so each instance is tied to a DashboardResponse; parse creates them
     * from inside the instance.
     */
    public class DashboardItem
    {
        public String name;
        public String value;
        public boolean limitMax;
        public boolean limitMin;
        public String status;
        
        public DashboardItem(String name, String value, boolean limitMax, boolean limitMin, String status)
        {
            this.name = name;
            this.value = value;
            this.limitMax = limitMax;
            this.limitMin = limitMin;
            this.status = status;
        }
    }
    
    public static final String[] DASHBOARD_TYPES =
    {
        "DASHBOARD_TYPE_CURRENT_TIME",
        "DASHBOARD_TYPE_TOTAL_TIME",
        "DASHBOARD_TYPE_TARGET",
        "DASHBOARD_TYPE_DISTANCE",
        "DASHBOARD_TYPE_SPEED",
        "DASHBOARD_TYPE_AVG_SPEED",
        "DASHBOARD_TYPE_MAX_SPEED",
        "DASHBOARD_TYPE_CALORIES",
        "DASHBOARD_TYPE_ZONE_HEART_RATE",
        "DASHBOARD_TYPE_ZONE_HEART_RATE",
        "DASHBOARD_TYPE_ALTITUDE",
        "DASHBOARD_TYPE_MAX_ALTITUDE",
        "DASHBOARD_TYPE_PACE",
        "DASHBOARD_TYPE_AVG_PACE",
        "DASHBOARD_TYPE_STEPS",
        "DASHBOARD_TYPE_RUNNING_CADENCE",
        "DASHBOARD_TYPE_RUN_AVG_CADENCE",
        "DASHBOARD_TYPE_CYCLING_CADENCE",
        "DASHBOARD_TYPE_CYCLING_AVG_CADENCE",
        "DASHBOARD_TYPE_LAST_JUMP_HEIGHT",
        "DASHBOARD_TYPE_AVG_JUMP_HEIGHT",
        "DASHBOARD_TYPE_JUMP_COUNT",
    };

    public String cmd;
    /**
     * Stays 99 when the reply has no readable "result" or parsing fails.
     */
    public int result;

    /**
     * Starts true; parse overwrites it only when "cmd" was read successfully.
     */
    public boolean metric;
    /**
     * Created on the first parse and never cleared, so calling parse twice appends the second
     * reply's items after the first's.
     */
    private ArrayList<DashboardItem> items;

    public DashboardResponse()
    {
        metric = true;
        cmd = "unknown";
        result = 99;
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException from the list.
     */
    public DashboardItem getItem(int position)
    {
        if (items != null)
            return (items.get(position));
        else
            return (null);
    }

    public int getItemCount()
    {
        if (items != null)
            return (items.size());
        else
            return (0);
    }

    /**
     * Returns false only when the text is not a JSON object or lacks "cmd" or a boolean "metric";
     * a missing "result" or a bad "data" array still returns true.
     */
    public boolean parse(String data)
    {
        boolean parsed = true;
        // Reset first so a failed parse reports "unknown" and 99; metric is not reset and keeps
        // its previous value.
        cmd = "unknown";
        result = 99;

        if (items == null)
            items = new ArrayList<DashboardItem>();
        
        JSONObject json;
        try
        {
            json = new JSONObject(data);
            cmd = json.getString("cmd");
            metric = json.getBoolean("metric");
        }
        catch (Exception ex)
        {
            parsed = false;
            return (parsed);
        }

        try
        {
            // Optional: a missing or non-integer "result" is ignored and leaves 99.
            result = json.getInt("result");
        }
        catch (Exception ex)
        {
        }

        try
        {
            // A missing "data" key throws here and is swallowed, leaving the items as they were.
            JSONArray jsonArray = json.getJSONArray("data");

            if (jsonArray != null)
            {
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    // An entry lacking any of the five keys throws, so with three entries whose
                    // second lacks "status", only the first is added.
                    JSONObject item = jsonArray.getJSONObject(i);

                    DashboardItem newItem = new DashboardItem(
                        item.getString("name"),
                        item.getString("value"),
                        item.getBoolean("limitMax"),
                        item.getBoolean("limitMin"),
                        item.getString("status")
                    );

                    items.add(newItem);
                }
            }
        }
        catch (Exception ex)
        {
        }

        return (parsed);
    }
}
