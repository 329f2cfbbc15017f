/*
 * A TypeChecker that accepts every class, interface and method, so validation never rejects or
 * throws, whatever the throwException flag says.
 */
package org.json.rpc.commons;

import java.lang.reflect.Method;

public class AllowAllTypeChecker extends TypeChecker {

	@Override
	public boolean isValidType(Class<?> clazz, boolean throwException) {
		return true;
	}

	@Override
	public boolean isValidInterface(Class<?> clazz) {
		return true;
	}

	@Override
	public boolean isValidMethod(Method method, boolean throwException) {
		return true;
	}

	@Override
	public boolean isValidInterface(Class<?> clazz, boolean throwException) {
		return true;
	}

}
