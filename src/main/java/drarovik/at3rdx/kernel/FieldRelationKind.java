package drarovik.at3rdx.kernel;

/**
 * How a synchronised field relates to the field it is synchronised with.
 */
public enum FieldRelationKind
{
	EQUALITY, COLLECTION, EXPRESSION
}
