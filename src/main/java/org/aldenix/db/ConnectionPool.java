/*
 * Pools JDBC connections to one database URL: getCon hands out a ConnectionStatements and done
 * takes it back, with at most MAXCONS opened. Idle connections wait in a concurrent queue. getCon
 * takes one from there, opens a new one while NumCons is under the cap, or else waits on the pool
 * monitor until done or close calls notifyAll. Each handout is logged in TimeOutList with the time
 * and the caller's stack, and done removes the entry again.
 */
package org.aldenix.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionPool {
  /**
   * Static and public, so one cap is shared by every pool and can be changed at runtime.
   */
  static public int MAXCONS = 5;
  private String DBURL;
  private ConcurrentLinkedQueue<ConnectionStatements> ConList;
  /**
   * Counts connections opened; nothing decreases it, not even close.
   */
  private long NumCons;

  /**
   * Guarded by its own lock rather than the pool's, so printState can read it while another thread
   * holds the pool monitor in getCon or done.
   */
  private List<ConnectionTime> TimeOutList = new LinkedList<ConnectionTime>();

  private class ConnectionTime {
    public long TimeGot;
    public ConnectionStatements Con;
    public Object StackTrace;
  }

  private void connectionOut(ConnectionStatements con) {
    ConnectionTime t = new ConnectionTime();
    t.Con = con;
    t.TimeGot = (new Date()).getTime();
    StringBuilder sb = new StringBuilder();
    StackTraceElement[] stl = Thread.currentThread().getStackTrace();
    for (StackTraceElement se : stl) {
      sb.append(se.toString());
      sb.append("\n");
    }
    t.StackTrace = sb.toString();
    synchronized (TimeOutList) {
      TimeOutList.add(t);
    }
  }

  private void connectionBack(ConnectionStatements con) {
    synchronized (TimeOutList) {
      Iterator<ConnectionTime> i = TimeOutList.iterator();
      while (i.hasNext()) {
        ConnectionTime t = i.next();
        // Compares by identity and keeps scanning, so every entry for this connection is dropped.
        if (t.Con == con) {
          i.remove();
        }
      }
    }
  }

  public ConnectionPool(String url) {
    DBURL = url;
    ConList = new ConcurrentLinkedQueue<ConnectionStatements>();
    NumCons = 0;
  }

  private synchronized ConnectionStatements getNewCon() throws SQLException {
    Connection c = java.sql.DriverManager.getConnection(DBURL, "sa", "");
    NumCons++;
    ConnectionStatements cs = new ConnectionStatements();
    cs.Con = c;
    return cs;
  }

  /**
   * Reuses an idle connection first. Otherwise it opens a new one while under MAXCONS, or waits
   * until done returns a connection or close is called.
   */
  public synchronized ConnectionStatements getCon() throws SQLException {
    ConnectionStatements con = ConList.poll();
    if (con == null) {
      if (NumCons >= MAXCONS) {
        // wait releases the monitor so done can run. The queue is polled again after each wake-up
        // because notifyAll wakes every waiter and another may take the connection first. If close
        // ends the wait while the queue is empty, null is returned.
        while (con == null && !Closed) {
          try {
            wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          con = ConList.poll();
        }
      } else {
        con = getNewCon();
      }
    }
    connectionOut(con);
    return con;
  }

  private void printState() {
    long curtime = (new Date()).getTime();
    // The cutoff is five seconds before now: at now = 20000 ms, an entry taken at 15000 is printed
    // and one taken at 15001 is not.
    long cuttime = curtime - ((long) 5 * (long) 1000);
    synchronized (TimeOutList) {
      for (ConnectionTime t : TimeOutList) {
        if (t.TimeGot <= cuttime) {
          System.out
              .println("000000000000000000000000000000000000000000000000000000000000");
          System.out.println(t.StackTrace);
          System.out
              .println("000000000000000000000000000000000000000000000000000000000000");
        }
      }
    }
  }

  private boolean Closed = false;

  class StatusPrint implements Runnable {
    @Override
    public void run() {
      // Sleeps before each check, so one more print can follow close.
      while (!Closed) {
        try {
          Thread.sleep((long) 5 * (long) 1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        printState();
      }
    }
  }

  public synchronized void done(ConnectionStatements c) {
    try {
      // Commits before queueing, so work done on the connection is committed before another caller
      // can take it; a commit failure is ignored.
      c.Con.commit();
    } catch (Exception e) {
    }
    if (ConList.size() > MAXCONS)
      throw new RuntimeException("This should not happen!");
    ConList.add(c);
    connectionBack(c);
    notifyAll();
  }

  public synchronized void close() {
    Closed = true;
    // Closes only idle connections; connections still handed out stay open, and a later done still
    // queues them.
    ConnectionStatements c = ConList.poll();
    while (c != null) {
      try {
        c.Con.close();
      } catch (Exception e) {
      }
      c = ConList.poll();
    }
    notifyAll();
  }

  public ConnectionPool() {

  }
}
