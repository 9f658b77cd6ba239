package com.prisator;

/**
 * Base for counters that record a start and an end value and
 * can be switched on or off.
 */
public abstract class TimedCounter implements RowSetHandler{
    /** Whether Timed calculator is active or not */
    Boolean enabled = false;
    /** Start time value recorded */
    Long startTime = null;
    /** End time value recorded */
    Long endTime = null;


    /** Subclasses should implement this method */
    @Override
    public abstract void execute();

    /** Subclasses should implement this method */
    @Override
    public abstract void abort();

    @Override
    public void setActive(Boolean status){
        enabled = status;
    }

    @Override
    public Boolean isActive() {
        return enabled;
    }

    /**
     * getStartTime reports startTime and getEndTime reports endTime.
     */
    @Override
    public Long getStartTime() {
        return this.startTime;
    }

    @Override
    public Long getEndTime() {
        return this.endTime;
    }

    @Override
    public void clearTimes() {
        // After clearTimes both read 0, whereas before any value is recorded they are null.
        this.startTime = 0L;
        this.endTime = 0L;
    }


}
