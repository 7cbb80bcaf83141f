package com.belrazo.mepsdk.social;

/**
 * The channel fragment implements this. The activity registers itself as the listener and calls
 * submit from Done.
 */
public interface ChannelSelector {
    /**
     * Sets the listener that is told about selection and loading changes.
     */
    void setListener(ChannelSelectorListener listener);

    /**
     * Submits the current selection.
     */
    void submit();

    interface ChannelSelectorListener {
        void setDoneEnabled(boolean enable);

        /**
         * Invoked when contact item selection status changed, used to control done button enable status.
         */
        void onSelectionChanged(ContactInputAdapter.ContactItem item);

        void setLoading(boolean isLoading);
    }

}
