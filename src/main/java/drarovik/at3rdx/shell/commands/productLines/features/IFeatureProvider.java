package drarovik.at3rdx.shell.commands.productLines.features;

import java.util.List;

/**
 * The features of a feature model and the values a configuration gives them.
 */
public interface IFeatureProvider {

	/**
	 * The features in a fixed order; a feature's place in this list numbers it for the solver.
	 */
	public List<IFeature> getFeatures();

	/**
	 * True if the configuration gives the feature a value.
	 */
	public boolean hasValue(IFeature f);

	/**
	 * The value the configuration gives the feature; false if it gives none.
	 */
	public boolean getValue(IFeature f);
}
