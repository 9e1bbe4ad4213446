/*
 * Callback interface whose single update method carries no arguments.
 */
package drarovik.at3rdx.kernel;

public interface ModelObserver {
	public void update();
}
