package googlefit2;

import java.util.ArrayList;

/** One session to write: its name and its data points in time order. */
public class FitRequest {
    private String sessionName;
    private ArrayList<FitDataPoint> dataPoints;

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public ArrayList<FitDataPoint> getDataPoints() {
        return dataPoints;
    }

    public void setDataPoints(ArrayList<FitDataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }
}
