/*
 * Stand-in for the JSON-RPC client library, which no package registry serves: its TypeChecker
 * type, as the project's AllowAllTypeChecker extends it.
 */
package org.json.rpc.commons;

import java.lang.reflect.Method;

public abstract class TypeChecker {

	public abstract boolean isValidType(Class<?> clazz, boolean throwException);

	public abstract boolean isValidInterface(Class<?> clazz);

	public abstract boolean isValidMethod(Method method, boolean throwException);

	public abstract boolean isValidInterface(Class<?> clazz, boolean throwException);
}
