package org.aldenix.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionPoolHSQLDB
{
	public static int MAXCONS = 3;
	
	private String DBURL;
	private java.util.concurrent.ConcurrentLinkedQueue<Connection> ConList;
	private long NumCons;
	
	public ConnectionPoolHSQLDB(String DBURL)
	{
		this.DBURL = DBURL;
		this.ConList = new java.util.concurrent.ConcurrentLinkedQueue<Connection>();
		this.NumCons = 0;
	}
	
	/**
	 * Counts every connection it creates. Nothing here decrements the count, so closed connections
	 * still count toward MAXCONS.
	 */
	private synchronized Connection getNewCon() throws SQLException
	{
		Connection c = DriverManager.getConnection(DBURL, "SA", "");
		NumCons++;
		return c;
	}
	
	/**
	 * Waits while the pool is exhausted until a returned connection can be taken from the queue.
	 */
	public synchronized Connection getCon() throws SQLException
	{
		Connection c = ConList.poll();
		if (c == null)
		{
			if (NumCons >= MAXCONS)
			{
				// Pool exhausted: wait for a connection to be returned
				while (c == null)
				{
					try { wait(); }
					catch (InterruptedException e) { e.printStackTrace(); }
					c = ConList.poll();
				}
			}
			else
			{
				c = getNewCon();
			}
		}
		
		return c;
	}
	
	public synchronized void done(Connection c)
	{
		// Commits before requeueing, so the next borrower starts without the previous user's
		// pending work. A failed commit is only printed, and the connection is still returned.
		try { c.commit(); }
		catch (Exception e) { e.printStackTrace(); }
		if (ConList.size() > MAXCONS) throw new RuntimeException("This should not happen!");
		ConList.add(c);
		notifyAll();
	}
	
	public synchronized void close()
	{
		Connection c = ConList.poll();
		while (c != null)
		{
			try { c.close(); }
			catch (Exception ig) { }
			c = ConList.poll();
		}
		// Wakes threads waiting in getCon(); they keep waiting until a connection is returned.
		notifyAll();
	}
}
