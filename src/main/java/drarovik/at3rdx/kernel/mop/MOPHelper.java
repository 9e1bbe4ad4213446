/*
 * Single shared record of running hooks and switched-off hook names. Executors check isActive,
 * push, run, then pop; deactivate and activate act on the top of the stack, so they do nothing
 * when no hook is running. Hooks are matched by name, so hooks sharing a name switch together.
 */
package drarovik.at3rdx.kernel.mop;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.shell.commands.Environment;

public class MOPHelper extends Node {
	private static final MOPHelper instance = new MOPHelper();
	
	private Stack<HookExecutor> hookExecutionStack;
	/**
	 * May hold duplicates: deactivating twice adds the name twice, and activate removes one
	 * occurrence, so two activates are needed.
	 */
	private List<String> deactivated;
	
	private MOPHelper(){
		super("MOPHelper");
		hookExecutionStack=new Stack<HookExecutor>();
		deactivated=new LinkedList<String>();
	}
	
	public boolean mopsActive(){
		String val = Environment.getEnv().getValue("MOP");
		if(val==null)return false;
		val=val.toLowerCase();
		//TODO more true or more false options?
		if(val.equals("true")||val.equals("yes"))return true;
		return false;
		
	}
	public void push(HookExecutor he){
		hookExecutionStack.push(he);
		
	}
	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	public HookExecutor pop(){
		if(hookExecutionStack.size()>0)
			return hookExecutionStack.pop();
		return null;
	}
	public void deactivate(){
		if(hookExecutionStack.size()>0){
			String name = hookExecutionStack.peek().modelledHook.name();
			deactivated.add(name);
		}
	}
	public void activate(){
		if(hookExecutionStack.size()>0){
			String name = hookExecutionStack.peek().modelledHook.name();
			deactivated.remove(name);
		}
	}
	public boolean isExecuting(String n){
		for(HookExecutor he :hookExecutionStack){
			if(he.modelledHook.name().equals(n))return true;
		}
		return false;
	}
	public boolean isActive(HookExecutor he){
		return !deactivated.contains(he.modelledHook.name());
	}
	public boolean isActive(String hn){
		return !deactivated.contains(hn);
	}
	public boolean inHook(){
		if(hookExecutionStack.size()>0) return true;
		return false;
	}
	public static MOPHelper instance(){
		return instance;
	}
	public String name_helper(){
		return "hello!!!";
	}
}
