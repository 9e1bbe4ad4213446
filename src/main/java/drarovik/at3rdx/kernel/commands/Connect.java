/*
 * Connects two nodes through an edge, keeping the end names for each side so the command can be
 * run and undone. execute delegates to the factory's event-free connect, and undo disconnects the
 * edge.
 */
package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Edge;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;

/**
 * The connection of two nodes through an edge.
 */
public class Connect extends ModellingCommand
{
	protected Edge edge;
	protected Node source, target;
	protected String end1, end2;

	public Connect(Edge e, ModelFactory factory, Node s, String end1, Node t, String end2)
	{
		// The command is bound to whichever model holds the edge when the command is built.
		super(e.container(), factory);
		this.edge = e;
		this.source = s;
		this.end1 = end1;
		this.target = t;
		this.end2 = end2;
	}

	public Object execute()
	{
		return factory.connectNoEvt(edge, source, end1, target, end2);
	}

	public boolean undo()
	{
		return edge.disconnect();
	}
}
