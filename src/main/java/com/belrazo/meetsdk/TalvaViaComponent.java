package com.belrazo.meetsdk;

/**
 * The meeting's file presenting (pages shown to everyone, with their annotations) as this client
 * joined it (app.talvavia.TalvaViaProviderImpl is it, through AnnotationHostView).
 */
public interface TalvaViaComponent {
    /** The annotator of the shared page. */
    MeetAnnotator getAnnotator();

    /** What the joiner hears of the presenting. */
    interface TalvaViaOptions {
        /** The presenting stopped, whoever stopped it. */
        void onPresentingStopped(TalvaViaComponent component);

        /** A file could not be uploaded to the presenting because the user may not upload. */
        default void showFileUploadingDeniedAlert() {
        }
    }
}
