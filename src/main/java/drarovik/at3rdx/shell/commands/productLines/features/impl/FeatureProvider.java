package drarovik.at3rdx.shell.commands.productLines.features.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.shell.commands.productLines.features.IFeature;
import drarovik.at3rdx.shell.commands.productLines.features.IFeatureProvider;

/**
 * The features of a feature model (its nodes, in the model's order) and a configuration: the
 * values set for some of them.
 */
public class FeatureProvider implements IFeatureProvider {

	private List<IFeature> features = new ArrayList<>();
	private Map<IFeature, Boolean> values = new HashMap<>();

	public FeatureProvider(Model featureModel) {
		for (QualifiedElement qe : featureModel.getChildren()) {
			if (qe instanceof Node) {
				features.add(new Feature(qe.name()));
			}
		}
	}

	@Override
	public List<IFeature> getFeatures() {
		return features;
	}

	/**
	 * The feature with the given name, or null if the model has none.
	 */
	public IFeature getFeature(String name) {
		for (IFeature f : features) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Gives the named feature a value in the configuration.
	 */
	public void setValue(String name, boolean value) {
		IFeature f = getFeature(name);
		if (f == null) {
			throw new IllegalArgumentException("No feature " + name);
		}
		values.put(f, value);
	}

	@Override
	public boolean hasValue(IFeature f) {
		return values.containsKey(f);
	}

	@Override
	public boolean getValue(IFeature f) {
		Boolean v = values.get(f);
		return v != null && v;
	}

	/**
	 * A feature, known by its name.
	 */
	private static class Feature implements IFeature {
		private String name;

		Feature(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
