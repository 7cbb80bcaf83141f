/*
 * Turns a WorkflowMilestoneVO into a Parcelable and back. writeToParcel and createFromParcel each
 * create a new IdentityCollection and call the static write and read, which agree on one layout.
 * That layout is an int identity, then itemId and objectId strings, present only when that
 * instance had not yet been written in the same collection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class WorkflowMilestoneVO$$Parcelable
  implements Parcelable, ParcelWrapper<WorkflowMilestoneVO>
{
  public static final Parcelable.Creator<WorkflowMilestoneVO$$Parcelable> CREATOR = new Parcelable.Creator<WorkflowMilestoneVO$$Parcelable>()
  {
    public WorkflowMilestoneVO$$Parcelable createFromParcel(Parcel parcel)
    {
      return new WorkflowMilestoneVO$$Parcelable(WorkflowMilestoneVO$$Parcelable.read(parcel, new IdentityCollection()));
    }
    
    public WorkflowMilestoneVO$$Parcelable[] newArray(int size)
    {
      return new WorkflowMilestoneVO$$Parcelable[size];
    }
  };
  private WorkflowMilestoneVO vo;
  
  public WorkflowMilestoneVO$$Parcelable(WorkflowMilestoneVO milestoneVO)
  {
    this.vo = milestoneVO;
  }
  
  public static WorkflowMilestoneVO read(Parcel parcel, IdentityCollection context)
  {
    int id = parcel.readInt();
    // An identity seen before refers back to an instance already read from this parcel.
    if (context.containsKey(id))
    {
      if (context.isReserved(id)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (WorkflowMilestoneVO)context.get(id);
    }
    // The reserved slot is filled with the new object before its fields are read, so the
    // isReserved check above fires only for a slot that still lacks its object.
    int key = context.reserve();
    WorkflowMilestoneVO milestoneVO = new WorkflowMilestoneVO();
    context.put(key, milestoneVO);
    milestoneVO.setItemId(parcel.readString());
    milestoneVO.setObjectId(parcel.readString());
    context.put(id, milestoneVO);
    return milestoneVO;
  }
  
  public static void write(WorkflowMilestoneVO milestoneVO, Parcel parcel, int flags, IdentityCollection context)
  {
    int id = context.getKey(milestoneVO);
    // A known instance writes only its identity and stops. Example: a milestone referenced twice
    // in one write produces int, string, string, then a lone int.
    if (id != -1)
    {
      parcel.writeInt(id);
      return;
    }
    parcel.writeInt(context.put(milestoneVO));
    parcel.writeString(milestoneVO.getItemId());
    parcel.writeString(milestoneVO.getObjectId());
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    write(this.vo, parcel, flags, new IdentityCollection());
  }
  
  public WorkflowMilestoneVO getParcel()
  {
    return this.vo;
  }
  
  public int describeContents()
  {
    return 0;
  }
}
