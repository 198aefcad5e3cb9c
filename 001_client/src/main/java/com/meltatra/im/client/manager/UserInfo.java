/*
 * Tracks one contact's presence, merging the statuses reported by each of its resources into a
 * single current status and message. Each report to setCurrentStatus updates or removes that
 * resource's ResourceInfo in _resources. The resource with the highest priority, and on ties the
 * latest timestamp, then supplies the status and reason. The previous status and message are
 * shifted back before the new ones are stored, and an empty reason is replaced by a localized
 * default from the manager bundle. A watch flag and a cached tooltip are kept alongside, and the
 * tooltip is cleared on every status update.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class UserInfo {
  /**
   * Shared by all instances for the unknown, notfound and default status texts.
   */
  static SafeResourceBundle userInfoBundle = new SafeResourceBundle(
      "com.meltatra.im.client.manager.manager");

  public String curStatus = "CLOSED";

  public String prevStatus = "CLOSED";

  public String curMsg = userInfoBundle.getString("unknown");

  public String prevMsg = userInfoBundle.getString("unknown");

  private String uid = "";

  /**
   * Watch state: 1 means watched on, 2 watched off, 0 no constraint; the initial -1 matches none
   * of these checks.
   */
  private int WATCH = -1;

  private boolean _firstUpdate;

  private String tooltip = null;
    /**
     * Maps a resource uid to its ResourceInfo; a report whose status is the CLOSED or PENDING
     * literal never adds an entry.
     */
    private HashMap _resources = new HashMap();
  /**
   * Snapshot of one resource's last report, updated in place by setCurrentStatus.
   */
  public class ResourceInfo{
    private String _uid;

    private String _status;
    private String _reason;
    private Date _timestamp;
    private float _priority;

    ResourceInfo(String uid, String status, String reason, float priority, Date timestamp){
      _uid = uid;
      _status = status;
      _reason = reason;
      _timestamp = timestamp;
      _priority = priority;
    }

    public String getUID(){
      return _uid;
    }

    public void setStatus(String status){
      _status = status;
    }

    public String getStatus(){
      return _status;
    }

    public void setTimestamp(Date timestamp){
      _timestamp = timestamp;
    }
    public Date getTimestamp(){
      return _timestamp;
    }



    public void setPriority(float priority){
      _priority = priority;
    }

    public float getPriority(){
      return _priority;
    }

    public void setReason(String reason){
      _reason = reason;
    }

    public String getReason(){
      return _reason;
    }
      public String toString(){
          return new StringBuffer().append("UID: ").append(_uid).append(" Status: ").append(_status).append(" Reason: ").append(_reason).append(" Timestamp: ").append(_timestamp).append(" priority: ").append(_priority).toString();
      }
  }

  public UserInfo(String uid, String status, String reason, String prevStatus,
                  String prevReason, float priority) {
    this.uid = uid;
    // setCurrentStatus clears _firstUpdate and shifts the old status into prevStatus, so both are
    // set again afterwards; that order leaves the object marked as a first update with the given
    // previous status.
    setCurrentStatus(uid, status, reason, priority);
    this.prevStatus = prevStatus;
    _firstUpdate = true;

  }

  // picks the resource with the highest priority; on ties, the most recently updated one
  private ResourceInfo getEvalResourceInfo(){
    int size = _resources.size();
      if(size == 0){
            return null;
      }
    Iterator itr = _resources.values().iterator();
      if(size == 1){
        return (ResourceInfo)itr.next();
      }


    // count tracks how many resources share the best priority seen so far and restarts at 1
    // whenever a higher priority appears. For priorities 1, 3, 3 it ends at 2, so the second pass
    // collects both priority-3 entries.
    int count = 1;
    ResourceInfo highPriRes = (ResourceInfo)itr.next();
    ResourceInfo temp = null;
    while(itr.hasNext()){
      temp = (ResourceInfo)itr.next();
      if(temp.getPriority() > highPriRes.getPriority()){
        highPriRes = temp;
        count = 1;
      }else if(temp.getPriority() == highPriRes.getPriority()){
        ++count;
      }
    }

    if(count == 1){
      return highPriRes;
    }
    ResourceInfo[] resInfos = new ResourceInfo[count];
    itr = _resources.values().iterator();
    int i = 0;
    float pri = highPriRes.getPriority();
    while(itr.hasNext()){
      temp = (ResourceInfo)itr.next();
      if(temp.getPriority() == pri){
        resInfos[i++] = temp;
      }
    }
    // The latest timestamp wins; when two timestamps are equal, after() is false, so the later
    // array entry is taken.
    temp = resInfos[0];
    for(i = 1; i < resInfos.length; i++){
      temp = (temp.getTimestamp().after(resInfos[i].getTimestamp()))? temp : resInfos[i];
    }
    return temp;

  }
    public final synchronized void setCurrentStatus(String uid, String status, String reason, float priority) {
    // A null status returns without touching any state, including the tooltip and the first-update
    // flag.
    if(status == null){
      return;
    }
      _firstUpdate = false;
      tooltip = null;
      // A status identical to the CLOSED literal drops this resource's entry; any other status
      // except the PENDING literal updates or adds it, stamped with the current time.
      if(status=="CLOSED"){
          // remove it from _resources
          _resources.remove(uid);
      } else if(status != "PENDING") {
          // update or add the entry in _resources
          ResourceInfo resInfo = (ResourceInfo)_resources.get(uid); 
          if(resInfo != null) {
            resInfo.setPriority(priority);
            resInfo.setStatus(status);
            resInfo.setReason(reason);
            resInfo.setTimestamp(new Date(System.currentTimeMillis()));
          } else {
            _resources.put(uid, new ResourceInfo(uid,status,reason,priority,new Date(System.currentTimeMillis())));
          }
      }

      // When resources remain, the winning resource's status and reason replace the ones passed
      // in; with none left, the passed values are used as they are.
      ResourceInfo r = getEvalResourceInfo();
      if(r != null){
        status = r.getStatus();
        reason = r.getReason();
      }

      // The old values move to prevStatus and prevMsg before curStatus and curMsg are overwritten,
      // so previous always means the state just before this call.
      prevStatus = curStatus;
      prevMsg = curMsg;
      curStatus = status;

      // A reason of notfound, in any case, is swapped for its localized text; an empty or null
      // reason gets the default for the status, and an unrecognized status leaves it as it was.
      if (reason != null && !reason.equals("")) {
          if (reason.equalsIgnoreCase("notfound")) {
              reason = userInfoBundle.getString("notfound");
          }
      } else { // default reasons
          if (status.equals("OPEN")) {
              reason = userInfoBundle.getString("Online");
          } else if (status.equals("AWAY")) {
              reason = userInfoBundle.getString("Away");
          } else if (status.equals("IDLE")) {
              reason = userInfoBundle.getString("Idle");
          } else if (status.equals("CLOSED")) {
              reason = userInfoBundle.getString("Offline");
          } else if (status.equals("PENDING")) {
              reason = userInfoBundle.getString("Pending");
          } else if (status.equals("CHAT")) {
              reason = userInfoBundle.getString("Chat");
          } else if (status.equals("BUSY")) {
              reason = userInfoBundle.getString("Busy");
          }
      }

      curMsg = reason;

      Manager.Out(new StringBuffer().append("Current status = ").append(status)
              .append("Reason = ").append(reason).toString());

  }

  public final void setPrevStatus(String status, String reason) {
    if (status == null) {
      return;
    }

    prevStatus = status;
    prevMsg = reason;

  }

  public String getPrevStatus() {
    return prevStatus;
  }

  public String getPrevStatusMsg() {

    return prevMsg;
  }

  public String getCurrentStatus() {

    return curStatus;
  }

  public boolean isFirstUpdate() {
    return _firstUpdate;
  }

  /**
   * Clears only the per-resource entries; current and previous status keep their values until the
   * next setCurrentStatus.
   */
  public void cleanResources(){
    _resources.clear();
  }
  
  public final CollaborationPrincipal getPrincipal() {
    // Resolves the principal through UserCache each time, so it reflects that cache's current
    // contents.
    return UserCache.getPrincipal(uid);
  }

  public final boolean isAway() {
    return curStatus.equals("AWAY");
  }

  public boolean isOnLine() {
    return curStatus.equals("OPEN");
  }

  public boolean isIdle() {
    return curStatus.equals("IDLE");
  }

  public boolean isBusy() {
    return curStatus.equals("BUSY");
  }

  public boolean isChat() {
    return curStatus.equals("CHAT");
  }

  public boolean isPending() {
    return curStatus.equals("PENDING");
  }

  public final boolean isOffLine() {
    // Offline or Invisible or Forwarded
    return curStatus.equals("CLOSED") ||
        curStatus.equals("FORWARDED") ||
        curStatus.equals("Invisible");
  }

  public final boolean isOffLineFwd() {
    return curStatus.equals("FORWARDED");
  }

  public final boolean isWatchedOn() {
    //WatchedOn for this resource
    return WATCH == 1;
  }

  public final boolean isWatchedOff() {
    //WatchedOff for this resource
    return WATCH == 2;
  }

  public final boolean isWatchedAny() {
    //No constraint set for this resource
    return WATCH == 0;
  }

  public final void setWatched(int n) {
    this.WATCH = n;
  }

  public final String getTooltip() {
    return tooltip;
  }

  public final void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }

  public ResourceInfo getResourceInfo(String uid){
    return (ResourceInfo)_resources.get(uid);
  }

}
