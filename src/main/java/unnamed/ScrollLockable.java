package unnamed;

/**
 * A view whose scrolling can be locked.
 */
public interface ScrollLockable {
	boolean isScrollLocked();
}
