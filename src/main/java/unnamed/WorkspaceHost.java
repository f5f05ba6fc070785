package unnamed;

import android.os.Bundle;

/**
 * Callbacks a host provides to restore a workspace and follow the suspend and resume cycle.
 */
public interface WorkspaceHost {
    
    /**
     * Restores a workspace from the given state.
     *
     * @param state The workspace state.
     * @return The workspace.
     */
    WorkspaceBase restoreWorkspace(Bundle state);

    /**
     * Called when the workspace is suspended.
     */
    void onSuspend();

    /**
     * Called when the session resumes.
     */
    void onResumeSession();
}
