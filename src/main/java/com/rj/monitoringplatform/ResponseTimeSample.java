/*
 * Holds one sent/received time pair and computes statistics over a list of them, in whatever time
 * unit the stored values use. Durations are recomputed on demand by computeDuration, and an end
 * time of -1 marks a reply that never came.
 */
package com.rj.monitoringplatform;

import com.prisator.EvenChecker;

import java.util.ArrayList;
import java.util.Arrays;

public class ResponseTimeSample
{
  Long startTime = null;
  Long endTime = null;
  Long duration = null;

  public ResponseTimeSample()
  {
  }
  
  /**
   * Parses the "start,end" form that encode writes; duration stays null until computeDuration
   * runs.
   */
  public ResponseTimeSample(String strTimes)
  {
    String timeVals[] = strTimes.split(",");
    startTime = Long.parseLong(timeVals[0]);
    endTime = Long.parseLong(timeVals[1]);
  }

  public ResponseTimeSample(Long startTime)
  {
    this.startTime = startTime;
  }

  public ResponseTimeSample(Long startTime, Long endTime)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    computeDuration();
  }

  public void setEndTime(Long endTime)
  {
    this.endTime = endTime;
    computeDuration();
  }

  private long computeDuration()
  {
    // Start 100 and end 130 give 30; an end of -1 gives -1 whatever the start is.
    if (endTime.compareTo(-1L) == 0)
      duration = -1L;
    else
    duration = endTime - startTime;
    return(duration);
  }

  public String encode()
  {
    return(startTime.toString() + "," + endTime.toString());
  }

  public static Long average(ArrayList<ResponseTimeSample> samples)
  {
    Long sum = 0L;

    for (ResponseTimeSample sample : samples)
    {
      sum = sum + sample.computeDuration();
    }

    // Integer division truncates, and an empty list throws ArithmeticException.
    return(sum/samples.size());
  }

  public static Long max(ArrayList<ResponseTimeSample> samples)
  {
    Integer medianRecord = samples.size()/2 + 1;
    if (EvenChecker.isEven(samples.size()))
      medianRecord = samples.size()/2;

    long durations[] = new long[samples.size()];
    Integer count = 0;
    for (ResponseTimeSample sample : samples)
    {
      durations[count] = sample.computeDuration();
      count += 1;
    }

    Arrays.sort(durations);

    return(durations[durations.length - 1]);
  }

  public static Long median(ArrayList<ResponseTimeSample> samples)
  {
    // medianRecord is a one-based position: five samples pick the 3rd sorted duration, and four
    // pick the 2nd, which is the lower of the two middle values.
    Integer medianRecord = samples.size()/2 + 1;
    if (EvenChecker.isEven(samples.size()))
      medianRecord = samples.size()/2;

    long durations[] = new long[samples.size()];
    Integer count = 0;
    for (ResponseTimeSample sample : samples)
    {
      durations[count] = sample.computeDuration();
      count += 1;
    }

    Arrays.sort(durations);

    return(durations[medianRecord - 1]);
  }

  public static Long standardDeviation(ArrayList<ResponseTimeSample> samples)
  {
    Long mean = ResponseTimeSample.average(samples);
    Double stdDev = 0.0;
    for (ResponseTimeSample sample : samples)
    {
      stdDev += Math.pow(new Double(mean) - new Double(sample.computeDuration()), 2);
    }
    // Computes the population deviation around the truncated mean, then truncates the result to a
    // whole number.
    return(new Double(Math.sqrt(stdDev/samples.size())).longValue());
  }

  public static Long getLastStartTime(ArrayList<ResponseTimeSample> samples)
  {
    return((samples.get(samples.size()-1)).startTime);
  }
}
