package net.sourceforge.soldefen.util;

/**
 * Thread type whose internal runnable can be retrieved.
 *
 * @param <T> A runnable.
 */
public final class RetrievableThread<T extends Runnable> extends Thread {
    
    private final T retrievableRunnable;
    
    /**
     * Initialize a retrievable thread.
     * @param target The runnable to make retrievable.
     */
    public RetrievableThread( T target ) {
        super( target );
        // The target is kept here because Thread gives no getter for its runnable. This lets
        // callers get it back with its own type.
        retrievableRunnable = target;
    }
    
    public T getRunnable() {
        return retrievableRunnable;
    }
}
