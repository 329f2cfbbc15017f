/*
 * Base for serializable server replies, holding only an integer result code.
 */
package com.velrinix.rpc;

import java.io.Serializable;

public class RpcSerializable implements Serializable {
	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
