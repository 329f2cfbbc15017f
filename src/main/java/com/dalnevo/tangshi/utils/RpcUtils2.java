/*
 * Builds client-side JSON-RPC proxies for three remote DAO interfaces. Each getter makes a new
 * HTTP transport to the same endpoint and asks a JsonRpcInvoker for a proxy bound to one remote
 * object name. Calls on the returned interface are then sent as JSON-RPC requests to that
 * endpoint. No proxy is cached, so every call creates a fresh transport and invoker.
 */
package com.dalnevo.tangshi.utils;

import com.velrinix.dao.FilesDao;
import com.velrinix.dao.MemberDao;
import com.velrinix.dao.MusicDao;

import java.net.URL;

import org.json.rpc.client.HttpJsonRpcClientTransport;
import org.json.rpc.client.JsonRpcInvoker;

public class RpcUtils2 {
		
	public static FilesDao getFilseDao() {
		FilesDao dao = null;
		try {
			HttpJsonRpcClientTransport transport;
			transport = new HttpJsonRpcClientTransport(new URL(
					"http://rpc.example:8080/iting/v4"
					));
			JsonRpcInvoker invoker = new JsonRpcInvoker();
			// The string is the remote object name, and each interface method call on the proxy
			// becomes a request addressed to it.
			dao = invoker.get(transport, "filesDao", FilesDao.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null if the URL cannot be parsed or proxy creation throws, so callers must check
		// for null or catch the resulting NullPointerException.
		return dao;
	}
	public static MemberDao getMemberDao() {
		MemberDao dao = null;
		try {
			HttpJsonRpcClientTransport transport;
			transport = new HttpJsonRpcClientTransport(new URL(
					"http://rpc.example:8080/iting/v4"
					));
			JsonRpcInvoker invoker = new JsonRpcInvoker();
			dao = invoker.get(transport, "memberDao", MemberDao.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dao;
	}
	public static MusicDao getMusicDao() {
		MusicDao dao = null;
		try {
			HttpJsonRpcClientTransport transport;
			transport = new HttpJsonRpcClientTransport(new URL(
					"http://rpc.example:8080/iting/v4"
					));
			JsonRpcInvoker invoker = new JsonRpcInvoker();
			dao = invoker.get(transport, "musicDao", MusicDao.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dao;
	}
}
