package com.amazon.android.app;

/** Stand-in for the device framework's content support manager: its progress listener only. */
public interface IContentSupportManager {

    /** Hears the state and the progress of a pack's download and install. */
    interface ProgressListener {
        void onStateUpdate(int state, long reason);

        void onProgressUpdate(long currentSteps, long totalSteps);
    }
}
