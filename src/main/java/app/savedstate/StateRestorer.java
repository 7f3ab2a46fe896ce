package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

// Handles the state restoring from the bundle for an owner.
public final class StateRestorer
{
    private final StateOwner owner;
    private final SavedStateRegistry registry;
    private boolean restored;


    /**
     * Private constructor: instances come only through the shared factory, which create()
     * delegates to.
     */
    private StateRestorer( StateOwner owner )
    {
        super();

        this.owner = owner;
        this.registry = new SavedStateRegistry( );
    }


    /**
     * Creates a new state restorer.
     *
     * @return New instance
     *
     * @param owner State owner
     */
    public static final StateRestorer create( StateOwner owner )
    {
        return factory.create(owner);
    }


    /**
     * The state registry.
     *
     * @return Registry.
     */
    public final SavedStateRegistry getRegistry()
    { return registry; }


    /**
     * Initialize state restoring. Only allowed while the owner is being initialized.
     */
    public final void attach()
    {
        Lifecycle lifecycle = owner.getLifecycle( );

        // Attaching is allowed only while the owner's lifecycle is still INITIALIZED; any later
        // state throws.
        if( lifecycle.getCurrentState( ) != Lifecycle.State.INITIALIZED )
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");

        lifecycle.addObserver( new Recreator( owner ) );
        registry.e(lifecycle);
        // Set last, so it becomes true only after the observer is added and the registry call
        // returns. performRestore then skips attach.
        restored = true;
    }


    /**
     * Restore the state from the bundle to the owner.
     *
     * @param savedState Bundle containing owner's state.
     */
    public final void performRestore( Bundle savedState )
    {
        // If attach() was not called first, it runs here. It therefore throws unless the owner is
        // still INITIALIZED.
        if(!restored)
            attach();

        Lifecycle lifecycle = owner.getLifecycle();

        // Restoring is accepted only before STARTED (INITIALIZED or CREATED). At STARTED or later
        // it throws.
        if(lifecycle.getCurrentState().isAtLeast( Lifecycle.State.STARTED))
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());

        registry.f( savedState );
    }


    /**
     * Save the state of the owner to the requested bundle.
     *
     * @param outBundle Bundle to store the state into.
     */
    public final void saveState( Bundle outBundle )
    {
        registry.g( outBundle );
    }


    /**
     * A single shared factory; create() delegates to it.
     */
    public static final Factory factory = new Factory();

    public static final class Factory
    {
        private Factory()
        {
        }


        /**
         * Creates a new state restorer for the owner.
         *
         * @return New restorer.
         *
         * @param owner State owner.
         */
        public final StateRestorer create( StateOwner owner )
        {
            return new StateRestorer(owner );
        }
    }
}
