/*
 * Stand-in for the JSON-RPC client library, which no package registry serves: a proxy of the
 * handle's interface that sends each call as {"id", "method": handle.name, "params"} and reads
 * "result" into the method's return type. A server that can't be reached answers null; an
 * "error" answer throws.
 */
package org.json.rpc.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

public class JsonRpcInvoker {
	private final Gson gson = new Gson();
	private final AtomicInteger ids = new AtomicInteger();

	public <T> T get(final HttpJsonRpcClientTransport transport, final String handle, Class<T> clazz) {
		return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(this, args);
						}
						JsonObject request = new JsonObject();
						request.addProperty("id", ids.incrementAndGet());
						request.addProperty("method", handle + "." + method.getName());
						request.add("params", gson.toJsonTree(args == null ? new Object[0] : args));
						String answer;
						try {
							answer = transport.call(request.toString());
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
						JsonObject response = JsonParser.parseString(answer).getAsJsonObject();
						JsonElement error = response.get("error");
						if (error != null && !error.isJsonNull()) {
							throw new IllegalStateException("JSON-RPC error: " + error);
						}
						return gson.fromJson(response.get("result"), method.getGenericReturnType());
					}
				}));
	}
}
