package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.exceptions.At3Exception;

/**
 * Something that can be executed and undone.
 */
public abstract class Command
{
	public abstract Object execute() throws At3Exception;

	public abstract boolean undo() throws At3Exception;
}
