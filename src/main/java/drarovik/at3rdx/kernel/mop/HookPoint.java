/*
 * Points a hook's execPoint field may name, matched by constant name.
 */
package drarovik.at3rdx.kernel.mop;

public enum HookPoint {
	pre, post,around;
}
