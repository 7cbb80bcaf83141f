package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

// Generated code from Parceler - DO NOT EDIT!
public class WorkflowStepVO$$Parcelable
        implements Parcelable , ParcelWrapper<com.belrazo.binder.ui.vo.WorkflowStepVO>
{

    private com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$0;

    public WorkflowStepVO$$Parcelable(com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$2) {
        workflowStepVO$$0 = workflowStepVO$$2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        com.belrazo.binder.ui.vo.WorkflowStepVO$$Parcelable.write(workflowStepVO$$0, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection parcelContext$$0) {
        int workflowStepVOId$$0 = parcelContext$$0.getKey(workflowStepVO$$1);
        if (workflowStepVOId$$0 != -1) {
            parcel$$1.writeInt(workflowStepVOId$$0);
        } else {
            int workflowStepVOId$$1 = parcelContext$$0.put(workflowStepVO$$1);
            parcel$$1 .writeInt(workflowStepVOId$$1);
            parcel$$1 .writeString(workflowStepVO$$1 .getItemId());
            parcel$$1 .writeString(workflowStepVO$$1 .getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.WorkflowStepVO read(android.os.Parcel parcel$$2, IdentityCollection parcelContext$$1) {
        int workflowStepVOId$$2 = parcel$$2.readInt();
        if (parcelContext$$1.containsKey(workflowStepVOId$$2)) {
            if (parcelContext$$1.isReserved(workflowStepVOId$$2)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((com.belrazo.binder.ui.vo.WorkflowStepVO) parcelContext$$1 .get(workflowStepVOId$$2));
        }
        int workflowStepVOId$$3 = parcelContext$$1.reserve();
        com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$3 = new com.belrazo.binder.ui.vo.WorkflowStepVO();
        parcelContext$$1 .put(workflowStepVOId$$3, workflowStepVO$$3);
        workflowStepVO$$3 .setItemId(parcel$$2 .readString());
        workflowStepVO$$3 .setObjectId(parcel$$2 .readString());
        parcelContext$$1 .put(workflowStepVOId$$2, workflowStepVO$$3);
        return workflowStepVO$$3;
    }

    public final static android.os.Parcelable.Creator<WorkflowStepVO$$Parcelable> CREATOR = new Creator<WorkflowStepVO$$Parcelable>() {


        @Override
        public WorkflowStepVO$$Parcelable[] newArray(int size) {
            return new WorkflowStepVO$$Parcelable[size] ;
        }

        @Override
        public WorkflowStepVO$$Parcelable createFromParcel(Parcel src) {
            return new WorkflowStepVO$$Parcelable(com.belrazo.binder.ui.vo.WorkflowStepVO$$Parcelable.read(src, new IdentityCollection()));
        }

    };

    @Override
    public com.belrazo.binder.ui.vo.WorkflowStepVO getParcel() {
        return workflowStepVO$$0;
    }

}
