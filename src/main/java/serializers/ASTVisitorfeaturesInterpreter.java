/*
 * Builds a feature model from a parsed ANTLR tree. visitModel finds the "FeatureModel" meta-model
 * in the VirtualMachine, creates a model named by child 0, sets its "pot" from child 1, then
 * dispatches each later child to the top-feature or feature visitor. Each visitor makes a
 * "Feature" element, sets its isAlt, isOr and isTop flags, may set "pot" from a trailing integer
 * leaf, and appends every feature named by a TFEATURENAME_NODE child to its "children" field. Name
 * lookups in the model let a feature first created as a child be completed later by its own
 * TFEATURE_NODE.
 */
package serializers;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.ModelFactory;
import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.VirtualMachine;
import drarovik.at3rdx.parse.ASTVisitor;
import drarovik.at3rdx.parse.Interpreter;
import drarovik.at3rdx.parse.exceptions.MDParseUnknownMetaModel;
import drarovik.at3rdx.parse.exceptions.MDinvalidElementCreation;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

public class ASTVisitorfeaturesInterpreter extends ASTVisitor {
	/**
	 * Throws MDParseUnknownMetaModel when no "FeatureModel" is registered, and
	 * MDinvalidElementCreation when that meta-model has no factory.
	 */
	public Model visitModel(CommonTree m, Model mod, boolean isTemplate)
			throws Exception {
		CommonTree c = m;
		VirtualMachine vm = VirtualMachine.instance();
		if (vm.debug())
			System.out.println("Creating FeatureModel" + m.getText());

		Model context = null;
		Model metaModel = null;

			metaModel = VirtualMachine.instance().getModel(
					"FeatureModel");
			if (metaModel == null) {
				throw new MDParseUnknownMetaModel("FeatureModel");
			}
			ModelFactory mf = metaModel.getFactory();
			if (mf == null) {
				throw new MDinvalidElementCreation(m.getText(), metaModel);
			}

			context = mf.createModel(((CommonTree) m.getChild(0))
					.getText());

			visitFieldValue(intrp.getSymbolTable(), m, context,
					"pot", 1);

			List<QualifiedElement> lTTopFeature = new ArrayList<QualifiedElement>();
			List<QualifiedElement> lTMandatoryAltFeature = new ArrayList<QualifiedElement>();
			// The loop starts at 2 because child 0 is the model name and child 1 its potency. A
			// child whose text starts with neither prefix is skipped.
			for (int i = 2; i < m.getChildCount(); i++) {
				c = (CommonTree) m.getChild(i);
				if (c.getText().startsWith("TTOPFEATURE_NODE")) {
					lTTopFeature.add(visitTTOPFEATURE_NODE(context, c));
				} else if (c.getText().startsWith("TFEATURE_NODE")) {
					lTMandatoryAltFeature.add(visitTFEATURE_NODE(context, c));
				}
			}

			return context;
	}

	/**
	 * When the node has children, its first child is the real feature subtree, and the name and
	 * flags are read from there.
	 */
	public QualifiedElement visitTTOPFEATURE_NODE(Model context, CommonTree m)
			throws Exception {
		CommonTree c = m;
		if (m.getChildCount() > 0)
			c = (CommonTree) m.getChild(0);

		String name = null;

		name = ((CommonTree) c.getChild(0)).getText();

		System.out.println("Creating node of type: TopFeature");

		// Elements are created by the factory of the context's type, which is the meta-model, not
		// by the model itself.
		ModelFactory mf = ((Model) context.getType()).getFactory();

		QualifiedElement nn = mf.createQE("Feature", name, context);

		nn.get("isAlt").set(isAltNode(c));
		nn.get("isOr").set(isOrNode(c));
		nn.get("isTop").set(true);

		// modify potency/candinality if  it is needed:
		if (hasPotency(c)) {
			// The potency value is read from the last child, the same leaf hasPotency has just
			// checked.
			visitFieldValue(intrp.getSymbolTable(), c, nn, "pot", c.getChildCount()-1);
		}

		List<QualifiedElement> lTFeatureName = new ArrayList<QualifiedElement>();
		// Child 0 is the name; only TFEATURENAME_NODE children are handed to
		// visitTFEATURENAME_NODE, so potency and kind leaves are skipped.
		for (int i = 1; i < c.getChildCount(); i++) {
			CommonTree cc = (CommonTree) c.getChild(i);
			if (isFeatureName(cc)) {
				lTFeatureName.add(visitTFEATURENAME_NODE(context, cc));
			}
		}
		for (QualifiedElement qe : lTFeatureName) {
			nn.get("children").add(qe);
		}

		return nn;
	}

	public boolean isFeatureName(CommonTree c) {
		return ("TFEATURENAME_NODE".equals(c.toString()));
	}

	/**
	 * Only a leaf whose text parses as an int counts. For example "2" is true, while "alt" or any
	 * node with children is false.
	 */
	public boolean isPotency(CommonTree c){
		if (c.getChildCount() == 0){
			try {
				Integer.parseInt(c.getText());
				return true;
			} catch ( NumberFormatException e){
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Only the last child is checked, so a potency must come after all feature names and kind
	 * markers.
	 */
	public boolean hasPotency(CommonTree ct){
		CommonTree c = (CommonTree) ct.getChild(ct.getChildCount()-1);
		return isPotency(c);
	}
	
    public boolean isAltNode(CommonTree ct) {
		return isNodeOf(ct, "alt");
	}

	/**
	 * Children are checked from the last one down to index 2, so a marker at index 0 or 1 is never
	 * seen. For example, children [name, x, "alt"] give true, while [name, "alt"] gives false
	 * because the loop does not run.
	 */
	private boolean isNodeOf(CommonTree ct, String kind) {
		if (ct.getChildCount() == 1)
			return false;
		for (int i = ct.getChildCount()-1; i > 1; i--) {
			CommonTree cc = (CommonTree) ct.getChild(i);
			if (cc.getChildCount() == 0){
				if (kind.equals(cc.getText())){
					return true;
				}
			}
		}
		return false;
	}

	public boolean isOrNode(CommonTree ct) {
		return isNodeOf(ct, "or");
	}
	
	/**
	 * Reuses an existing element of the same name, so a feature named in several places stays one
	 * element.
	 */
	public QualifiedElement visitTFEATURENAME_NODE(Model context, CommonTree m)
			throws Exception {
		Node n;

		String name = null;
		name = ((CommonTree) m.getChild(0)).getText();

		// try to find a node with the same name:
		n = (Node) context.getQualifiedElement(name);
		if (n == null) {
			ModelFactory mf = ((Model) context.getType()).getFactory();
			n = (Node) mf.createQE("Feature", name, context);
		}

		// The child count sets the result. One child makes the feature mandatory. Three children
		// make it optional with child 1 as its potency. Two children give optional for "?", and
		// otherwise child 1 is the potency, with isOptional left unchanged. Integer.valueOf throws
		// NumberFormatException when that child is not numeric.
		if (m.getChildCount() == 1) {
			n.get("isOptional").set(false);
		} else if (m.getChildCount() == 3) {
			n.get("isOptional").set(true);
			int potency = Integer.valueOf(m.getChild(1).getText());
			n.get("pot").set(potency);
		} else if (m.getChildCount() == 2) {
			Tree t = m.getChild(1);
			if (t.getText().equals("?")){
				n.get("isOptional").set(true);
			} else {
				int potency = Integer.valueOf(m.getChild(1).getText());
				n.get("pot").set(potency);
			}
			
		}
		return n;
	}

	public QualifiedElement visitTFEATURE_NODE(Model context, CommonTree m)
			throws Exception {
		CommonTree c = m;
		String name = null;
		name = ((CommonTree) m.getChild(0)).getText();

		ModelFactory mf = ((Model) context.getType()).getFactory();

		Node nn = (Node) context.getQualifiedElement(name);
		if (nn == null) {
			nn = (Node) mf.createQE("Feature", name, context);
		}

		// modify potency/candinality if  it is needed:
		if (hasPotency(c)) {
			visitFieldValue(intrp.getSymbolTable(), c, nn, "pot", c.getChildCount()-1);
		}

		nn.get("isAlt").set(isAltNode(c));
		nn.get("isOr").set(isOrNode(c));
		nn.get("isTop").set(false);

		List<QualifiedElement> lTFeatureName = new ArrayList<QualifiedElement>();
		// The loop reassigns c, so the potency and flag checks above must stay before it, while c
		// still refers to m.
		for (int i = 1; i < m.getChildCount(); i++) {
			c = (CommonTree) m.getChild(i);
			if (isFeatureName(c)) {
				lTFeatureName.add(visitTFEATURENAME_NODE(context, c));
			}
		}
		for (QualifiedElement qe : lTFeatureName) {
			nn.get("children").add(qe);
		}

		return nn;
	}

    public ASTVisitorfeaturesInterpreter(Interpreter i) {
        super(i);
    }
}
