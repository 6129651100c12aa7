/*
 * Immutable holder for one call record, with all four fields kept as strings exactly as given.
 */
package net.zenrevia.ripdialer.data.model;

public class Call {

    private final String mStartTime;
    private final String mDestination;
    private final String mCost;
    private final String mDuration;

    public Call(String starttime, String destination, String cost, String duration) {

        mStartTime = starttime;
        mDestination = destination;
        mCost = cost;
        mDuration = duration;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getCost() {
        return mCost;
    }

    public String getDuration() {
        return mDuration;
    }

    /**
     * Joins the fields with single spaces in the order start time, duration, destination, cost,
     * which differs from the constructor order; ("10:00", "US", "0.05", "3") gives "10:00 3 US
     * 0.05".
     */
    @Override
    public String toString() {
        return mStartTime + " "
                + mDuration + " "
                + mDestination + " "
                + mCost;
    }
}
