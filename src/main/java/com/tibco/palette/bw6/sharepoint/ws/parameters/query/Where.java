package com.tibco.palette.bw6.sharepoint.ws.parameters.query;

/**
 * A CAML Where clause. Conditions are joined two at a time, as CAML wants: a, b, c joined with And
 * give And(And(a, b), c).
 */
public class Where {

	private String condition;

	public Where and(String other) {
		return join("And", other);
	}

	public Where or(String other) {
		return join("Or", other);
	}

	private Where join(String operator, String other) {
		condition = condition == null ? other : "<" + operator + ">" + condition + other + "</" + operator + ">";
		return this;
	}

	public boolean isEmpty() {
		return condition == null;
	}

	@Override
	public String toString() {
		return isEmpty() ? "<Where />" : "<Where>" + condition + "</Where>";
	}
}
