/*
 * A background sender that drains string status entries from a shared list and posts each batch
 * through SwingHTTPUtilities.sendRequestToUrl as one SetStateByColorSource command. Producers must
 * add to queue while synchronized on it. A notify on queue wakes the loop early; otherwise it
 * rechecks every second, so requestStop takes effect within about one second.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.app.common.swing.SwingHTTPUtilities;

import java.util.List;
import java.util.logging.Logger;

public class StatusUpdateThread extends Thread
{
  final List<String> queue;
  /**
   * volatile so that a requestStop call from another thread is seen by run.
   */
  volatile Boolean stopped = false;
  // These are the fields the communications thread will need to push the information to the server.
  String serverAddress;
  String userName;
  String password;
  Logger logger;

  public StatusUpdateThread(List<String> queue, 
                            String serverAddress, 
                            String userName, 
                            String password, 
                            Logger logger)
  {
    this.queue = queue;
    this.serverAddress = serverAddress;
    this.userName = userName;
    this.password = password;
    this.logger = logger;
  }

  @Override
  public void run()
  {
    while (!stopped)
    {
      StringBuffer pendingUpdates = new StringBuffer(); 
      //Drain the queue
      synchronized (queue)
      {
        while (!stopped && queue.isEmpty())
        {
          try
          {
            queue.wait(1000);
          }
          catch (InterruptedException e)
          {
          }
          catch (Throwable t)
          {
            ExceptionFormatter.logTrace(t, logger);
          }
        }

        if (!stopped)
        {
          // Entries are joined as-is while the lock is held, and the lock is released before the
          // HTTP call, so producers are not blocked during a send. Drained entries are not put
          // back when credentials are missing or the send fails.
          while(!queue.isEmpty())
            pendingUpdates.append(queue.remove(0));
        }
      }

      if (!stopped)
      {
        try
        {
          if (pendingUpdates.length() > 0 && !StringUtils.isBlank(pendingUpdates.toString()))
          {
            String requestPayload = 
              "<Root>" +
              "\t<strCommand>SetStateByColorSource</strCommand>" +
              "\t<strData><![CDATA[<Entries>" + pendingUpdates.toString() + "</Entries>]]></strData>" +
              "</Root>";

              if (serverAddress != null && userName != null && (password != null))
                SwingHTTPUtilities.sendRequestToUrl(serverAddress, userName, password, requestPayload, logger, false);
          }
        }
        catch (Throwable t)
        {
          // Any Throwable from building or sending the request ends the thread for good, and the
          // current batch is lost.
          stopped = true;
          // On error close the thread.
          ExceptionFormatter.logTrace(t, logger);
        }
      }
    }
  }

  public void requestStop()
  {
    stopped = true;
  }
}
