/**
 * The model language (.mdl files): untyped models of nodes, fields, enumerations and
 * constraints, and models typed by a loaded model, whose elements set slots. TextDumper writes
 * models in this syntax. For example:
 *
 *   load "other.mdl";
 *   @Tag(n = 1, s = "x")
 *   Model Process@2 extends Base imports Lib {
 *     Enum Status { open, closed }
 *     abstract Node Item@2 { name : String; }
 *     Node Task@2[0..*] extends Item {
 *       duration@1 : int = 0;  next : Task[0..*];  total : int = $self.duration * 2$;
 *       constraint positive@1 : $self.duration >= 0$;  constraint few create : $Task.all.size() < 9$;
 *     }
 *   }
 *   Process Dev { Task coding { name = "Coding"; next = [review]; }  Task review { } }
 *
 * A potency or a maximum * stands for -1; "Node" elements of typed models are untyped.
 */
grammar Model;

options {
	output = AST;
	ASTLabelType = CommonTree;
	superClass = MetaDepthParserBase;
}

tokens {
	LOAD = 'load';
	ABSTRACT = 'abstract';
	ENUM = 'Enum';
	CONSTRAINT = 'constraint';
	CREATE = 'create';
	EXTENDS = 'extends';
	IMPORTS = 'imports';
	DOCUMENT;
	MODEL;
	NODE;
	FIELD;
	SLOT;
	ANNOTATION;
	PARAM;
	POTENCY;
	CARD;
	SUPERS;
	INIT;
	DERIVED;
	LIST;
}

@header {
package drarovik.at3rdx.parse;
}

@lexer::header {
package drarovik.at3rdx.parse;

import java.util.ArrayList;
import java.util.List;
}

@lexer::members {
	/** The lexical problems, each as "line L:C message" */
	private List<String> problems = new ArrayList<String>();

	@Override
	public String getErrorHeader(RecognitionException e) {
		return "line " + e.line + ":" + e.charPositionInLine;
	}

	@Override
	public void emitErrorMessage(String msg) {
		problems.add(msg);
	}

	public List<String> getProblems() {
		return problems;
	}
}

document
	: topLevel* EOF -> ^(DOCUMENT topLevel*)
	;

topLevel
	: loadStmt
	| model
	;

loadStmt
	: LOAD STRING ';' -> ^(LOAD STRING)
	;

/** "Model Name" for an untyped model, "TypeModel Name" for an instance of a loaded model */
model
	: annotation* type=ID name=ID potency? supers? imports? '{' modelMember* '}'
		-> ^(MODEL $type $name potency? supers? imports? annotation* modelMember*)
	;

modelMember
	: annotation*
		( ABSTRACT type=ID name=ID potency? cardinality? supers? '{' nodeMember* '}'
			-> ^(NODE $type $name ABSTRACT potency? cardinality? supers? annotation* nodeMember*)
		| type=ID name=ID potency? cardinality? supers? '{' nodeMember* '}'
			-> ^(NODE $type $name potency? cardinality? supers? annotation* nodeMember*)
		| name=ID potency? ':' ftype=ID cardinality? fieldInit? ';'
			-> ^(FIELD $name $ftype potency? cardinality? fieldInit? annotation*)
		)
	| slot
	| enumeration
	| constraint
	;

nodeMember
	: field
	| slot
	| constraint
	;

field
	: annotation* name=ID potency? ':' ftype=ID cardinality? fieldInit? ';'
		-> ^(FIELD $name $ftype potency? cardinality? fieldInit? annotation*)
	;

fieldInit
	: '=' value -> ^(INIT value)
	| '=' EOL -> ^(DERIVED EOL)
	;

slot
	: ID '=' value ';' -> ^(SLOT ID value)
	;

enumeration
	: ENUM ID '{' (word (',' word)*)? '}' -> ^(ENUM ID word*)
	;

/** A name, where the keyword create may also stand (e.g. the hook trigger literal) */
word
	: ID
	| CREATE -> ID[$CREATE]
	;

/** "create" makes the constraint also run when an instance is created, refusing it if false */
constraint
	: CONSTRAINT ID potency? CREATE? ':' EOL ';' -> ^(CONSTRAINT ID EOL potency? CREATE?)
	;

potency
	: '@' INT -> ^(POTENCY INT)
	| '@' '*' -> ^(POTENCY '*')
	;

cardinality
	: '[' INT '..' INT ']' -> ^(CARD INT INT)
	| '[' INT '..' '*' ']' -> ^(CARD INT '*')
	;

supers
	: EXTENDS ID (',' ID)* -> ^(SUPERS ID+)
	;

imports
	: IMPORTS ID (',' ID)* -> ^(IMPORTS ID+)
	;

annotation
	: '@' ID ('(' param (',' param)* ')')? -> ^(ANNOTATION ID param*)
	;

param
	: ID '=' value -> ^(PARAM ID value)
	;

value
	: literal
	| '[' (literal (',' literal)*)? ']' -> ^(LIST literal*)
	;

literal
	: STRING
	| INT
	| FLOAT
	| word
	;

ID
	: ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9')*
	;

/** An integer, or a FLOAT when a fraction or an exponent follows */
INT
	: '-'? DIGIT+
		( ('.' DIGIT) => '.' DIGIT+ EXPONENT? { $type = FLOAT; }
		| EXPONENT { $type = FLOAT; }
		)?
	;

/** Set by INT for numbers with a fraction or an exponent */
fragment
FLOAT
	: DIGIT+ '.' DIGIT+
	;

fragment
EXPONENT
	: ('e' | 'E') ('+' | '-')? DIGIT+
	;

fragment
DIGIT
	: '0'..'9'
	;

STRING
	: '"' ('\\' . | ~('"' | '\\'))* '"'
	;

/** EOL text, e.g. $self.duration >= 0$ */
EOL
	: '$' (~'$')* '$'
	;

WS
	: (' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = HIDDEN; }
	;

COMMENT
	: '/*' (options { greedy = false; } : .)* '*/' { $channel = HIDDEN; }
	;

LINE_COMMENT
	: '//' ~('\n' | '\r')* { $channel = HIDDEN; }
	;
