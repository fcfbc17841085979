/*
 * Fans each event out to a list of EventInterface listeners, while itself acting as one
 * EventInterface. Registration and the per-event snapshot both lock the list, but listeners are
 * called outside the lock. So a listener may register others during a callback, and a listener
 * added mid-dispatch first hears the next event.
 */
package org.aldenix.core;

import java.util.LinkedList;
import java.util.List;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.Peer;

public class EventDispatcher implements EventInterface {
	
	public EventDispatcher() {
		Events = new LinkedList<EventInterface>();
	}
	
    /**
     * A LinkedList guarded by its own monitor. Nothing rejects null or duplicates, and a listener
     * added twice is called twice per event.
     */
    private List<EventInterface> Events;
    
    public void addEventListener(EventInterface e) {
        synchronized (Events) {
            Events.add(e);
        }
    }
    
    /**
     * Copies the list under the lock, so callers iterate a private snapshot without holding the
     * lock.
     */
    private List<EventInterface> getEventList() {
        List<EventInterface> r = new LinkedList<EventInterface>();
        synchronized (Events) {
            r.addAll(Events);
        }
        return r;
    }
    
    public void newPostReceived(LocalPost post) {
        List<EventInterface> r = getEventList();
        // Listeners run in registration order on the caller's thread; an exception from one
        // propagates, and the rest of the snapshot is skipped.
        for (EventInterface e : r) {
            e.newPostReceived(post);
        }
    }
    
    public void newPublicPostReceived(LocalPublicPost post) {
        List<EventInterface> r = getEventList();
        for (EventInterface e : r) {
            e.newPublicPostReceived(post);
        }   
    }

    
    public void newNetworkReceived(LocalNetwork network) {
        List<EventInterface> r = getEventList();
        for (EventInterface e : r) {
            e.newNetworkReceived(network);
        }   
    }
    
    public void newNetworkAuthReceived(LocalNetworkAuthorization auth) {
        List<EventInterface> r = getEventList();
        for (EventInterface e : r) {
            e.newNetworkAuthReceived(auth);
        }   
    }
    
    public void newPeerReceived(LocalPeer peer) {
        List<EventInterface> r = getEventList();
        for (EventInterface e : r) {
            e.newPeerReceived(peer);
        }   
    }
    
    public void newFileDownloaded(FileReference filelist) {
        List<EventInterface> r = getEventList();
        for (EventInterface e : r) {
            e.newFileDownloaded(filelist);
        }   
    }
    
    public void downloadFailed(Object dig) {
        List<EventInterface> r = getEventList();
        for (EventInterface e : r) {
            e.downloadFailed(dig);
        }   
    }

    public void connectionEvent(ConnectionUpdateInterface con) {
        List<EventInterface> r = getEventList();
        for (EventInterface e : r) {
            e.connectionEvent(con);
        }  
    }

    public void connectionFailure(Peer p) {
        List<EventInterface> r = getEventList();
        for (EventInterface e : r) {
            e.connectionFailure(p);
        } 
    }

    /**
     * Copies the current listeners onto the connection while holding the lock; listeners
     * registered later are not added to connections handled earlier.
     */
    public void addConnectionListeners(ConnectionUpdateInterface c)
    {
        synchronized (Events)
        {
            for (EventInterface e : Events)
            {
                c.addEventInterface(e);
            }
        }
        
    }

};
