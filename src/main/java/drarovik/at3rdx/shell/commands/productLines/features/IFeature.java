package drarovik.at3rdx.shell.commands.productLines.features;

/**
 * A feature of a feature model, as formulas refer to it.
 */
public interface IFeature {

	public String getName();
}
