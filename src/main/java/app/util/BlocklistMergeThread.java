/*
 * Runs a single blocklist merge on its own thread: it gives up when the owner's blocklist_thread
 * row already names a URL, otherwise merges the given list and then clears that marker.
 */
package app.util;

import nxd.data.ActiveThreadData;

// prevent concurrency
class BlocklistMergeThread extends Thread {

final int blocklistId;
final BlocklistUpdater owner;

BlocklistMergeThread(BlocklistUpdater updater, int bcId) {
  owner = updater;
  blocklistId = bcId;
}

@Override
public void run() {
  ActiveThreadData atd = owner.getActiveThread();
  if(atd != null) {
    owner.logger.error("BlocklistUpdate.merge, We already have an active thread "
        + "working on {} from {}.", atd.url, atd.getStime());
    return;
  }
  
  owner.mergeBlocklist(blocklistId);
  
  owner.clearActiveThread();
}

}
