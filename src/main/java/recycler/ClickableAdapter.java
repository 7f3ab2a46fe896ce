/*
 * Lets an adapter be given the listener that its cells' taps are reported to.
 */
package recycler;

/**
 * Adaptador que informa de los toques en sus celdas.
 */
public interface ClickableAdapter {

	void setItemClickListener(ItemClickListener listener);
}
