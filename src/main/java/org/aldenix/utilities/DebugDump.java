/*
 * Prints to standard output, between separator lines, every post the database holds for each local
 * peer in each network returned by getAllNetworksForUpgrade, as a debugging aid.
 */
package org.aldenix.utilities;

import java.util.List;

import org.aldenix.db.DataBaseCoreInterface;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.Post;

public class DebugDump
{
  public static void printPosts(DataBaseCoreInterface db)
  {
    System.out.println("====================================================================");
    BBytes myid=db.getMyPeerData().getPeer().getPeer().getIdentity();
    // Identities are shown as their first ten hex characters; a hex string shorter than that would
    // make substring throw.
    System.out.println("POSTS THAT PEER "+myid.toHexString().substring(0,10)+" HAS.");

    List<BBytes> netwrklst=db.getAllNetworksForUpgrade();
    List<LocalPeer> peerlst=db.getLocalPeers();
    for(LocalPeer lp:peerlst) {
      BBytes pid=lp.getPeer().getIdentity();
      for(BBytes netid:netwrklst) {
        // The range 0 to Long.MAX_VALUE asks for every post number.
        List<Post> pstlst=db.getPosts(pid, netid,0L,Long.MAX_VALUE);
        for(Post p:pstlst) {
          System.out.println("Pid: "+pid.toHexString().substring(0,10)+" Net: "+netid.toHexString().substring(0,10)+" Num: "+p.getPostNumber());
        }
      }
    }
    System.out.println("====================================================================");
  }
}
