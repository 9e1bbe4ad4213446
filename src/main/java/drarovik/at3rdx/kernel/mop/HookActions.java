/*
 * Operations a hook's trigger field may name, matched by constant name.
 */
package drarovik.at3rdx.kernel.mop;

public enum HookActions {
	
	create,
	delete,
	write,
	read,
	connect,
	disconnect,
	verify,
	createModel,
	retype;
		
	
	
}
