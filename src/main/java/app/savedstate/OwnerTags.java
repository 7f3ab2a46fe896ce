package app.savedstate;

import android.view.View;

public abstract class OwnerTags
{
    /**
     * Adds the owner to the specified view.
     *
     * @param view Tagged view.
     * @param owner To add
     */
    static public final void setOwner( View view, StateOwner owner )
    {
        // Stored under the ViewTagKeys.owner key, so setting it again replaces the previous owner.
        view.setTag( ViewTagKeys.owner, owner );
    }
}
