package drarovik.at3rdx.kernel.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded commands and a cursor on the current one. A new command drops the commands after
 * the cursor and becomes current; back and next move the cursor, next never past the last one.
 * So undo is get().undo() then back(), and redo is next() then get().execute().
 */
public class EventQueue
{
	protected List<ModellingCommand> commands = new ArrayList<ModellingCommand>();
	protected int cursor = -1;

	public void addCommand(ModellingCommand c)
	{
		while (commands.size() > cursor + 1)
			commands.remove(commands.size() - 1);
		commands.add(c);
		cursor = commands.size() - 1;
	}

	public ModellingCommand get()
	{
		if (cursor < 0 || cursor >= commands.size())
			return null;
		return commands.get(cursor);
	}

	public ModellingCommand back()
	{
		if (cursor >= 0)
			cursor--;
		return get();
	}

	public ModellingCommand next()
	{
		if (cursor < commands.size() - 1)
			cursor++;
		return get();
	}

	public ModellingCommand last()
	{
		cursor = commands.size() - 1;
		return get();
	}

	public void delete(Command c)
	{
		int i = commands.indexOf(c);
		if (i < 0)
			return;
		commands.remove(i);
		if (i <= cursor)
			cursor--;
	}
}
