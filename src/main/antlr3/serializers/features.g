/*
 * Feature models (.features files). For example:
 *
 *   load "other.features";
 *   FeatureModel Phone@2 {
 *     root Phone : Calls Screen GPS? ;
 *     Screen : Basic Color alt ;
 *   }
 *
 * The tree read by ASTVisitorfeaturesInterpreter:
 *   TDOCUMENT_NODE(load | TFEATUREMODEL_NODE ...)
 *   load(STRING)                        the file name, in quotes
 *   TFEATUREMODEL_NODE(name potency (TTOPFEATURE_NODE | TFEATURE_NODE) ...)
 *                                       potency is 1 when not written
 *   TTOPFEATURE_NODE(TFEATURE_NODE(name TFEATURENAME_NODE... (alt | or)? potency?))
 *   TFEATURE_NODE(name TFEATURENAME_NODE... (alt | or)? potency?)
 *   TFEATURENAME_NODE(name potency? '?'?)
 */
grammar features;

options {
	output = AST;
	superClass = MetaDepthParserBase;
}

tokens {
	TDOCUMENT_NODE;
	TFEATUREMODEL_NODE;
	TTOPFEATURE_NODE;
	TFEATURE_NODE;
	TFEATURENAME_NODE;
}

@header {
package serializers;

import drarovik.at3rdx.parse.MetaDepthParserBase;
}

@lexer::header {
package serializers;
}

@members {
	/**
	 * The lexer's problems first, then the parser's.
	 */
	@Override
	public List<String> getParseProblems() {
		List<String> problems = new ArrayList<String>();
		if (input.getTokenSource() instanceof featuresLexer)
			problems.addAll(((featuresLexer) input.getTokenSource()).getLexerProblems());
		problems.addAll(super.getParseProblems());
		return problems;
	}
}

@lexer::members {
	/**
	 * The problems found so far, each as "line L:C message"
	 */
	private List<String> lexerProblems = new ArrayList<String>();

	@Override
	public String getErrorHeader(RecognitionException e) {
		return "line " + e.line + ":" + e.charPositionInLine;
	}

	/**
	 * Keeps the message instead of printing it.
	 */
	@Override
	public void emitErrorMessage(String msg) {
		lexerProblems.add(msg);
	}

	public List<String> getLexerProblems() {
		return lexerProblems;
	}
}

document
	: element* EOF -> ^(TDOCUMENT_NODE element*)
	;

element
	: load
	| featureModel
	;

load
	: 'load' STRING ';' -> ^('load' STRING)
	;

featureModel
	: 'FeatureModel' ID (p=potency)? '{' feature* '}'
		-> {$p.tree != null}? ^(TFEATUREMODEL_NODE ID $p feature*)
		-> ^(TFEATUREMODEL_NODE ID INT["1"] feature*)
	;

feature
	: topFeature
	| childFeature
	;

topFeature
	: 'root' ID potency? (':' featureName+ kind?)? ';'
		-> ^(TTOPFEATURE_NODE ^(TFEATURE_NODE ID featureName* kind? potency?))
	;

childFeature
	: ID potency? (':' featureName+ kind?)? ';'
		-> ^(TFEATURE_NODE ID featureName* kind? potency?)
	;

featureName
	: ID potency? optional? -> ^(TFEATURENAME_NODE ID potency? optional?)
	;

potency
	: '@'! INT
	;

kind
	: 'alt'
	| 'or'
	;

optional
	: '?'
	;

ID
	: ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_')*
	;

INT
	: '0'..'9'+
	;

STRING
	: '"' ('\\' . | ~('"' | '\\'))* '"'
	;

WS
	: (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
	;

COMMENT
	: '//' ~('\n' | '\r')* { $channel = HIDDEN; }
	;

ML_COMMENT
	: '/*' (options { greedy = false; } : .)* '*/' { $channel = HIDDEN; }
	;
