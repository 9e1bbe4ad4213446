/*
 * Deletes an edge. The edge is passed to DeleteNode as its node, so DeleteNode supplies all
 * behaviour.
 */
package drarovik.at3rdx.kernel.commands;

import drarovik.at3rdx.kernel.Edge;
import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;

/**
 * The deletion of an edge.
 */
public class DeleteEdge extends DeleteNode
{
	public DeleteEdge(Model model, Edge edge, ModelFactory factory)
	{
		super(model, edge, factory);
	}
}
