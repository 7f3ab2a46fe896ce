package app.savedstate;

import android.view.View;

import androidx.savedstate.R;
import androidx.savedstate.SavedStateRegistryOwner;

public abstract class OwnerTags
{
    /**
     * Adds the owner to the specified view.
     *
     * @param view Tagged view.
     * @param owner To add
     */
    static public final void setOwner( View view, SavedStateRegistryOwner owner )
    {
        // Stored under the view_tree_saved_state_registry_owner key, so setting it again replaces the previous owner.
        view.setTag( R.id.view_tree_saved_state_registry_owner, owner );
    }
}
