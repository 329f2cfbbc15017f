/*
 * RPC result that also carries a member id, read through getMemberid.
 */
package com.velrinix.rpc;

public class MemberRpcSerializable extends RpcSerializable {
	private int memberid;

	public int getMemberid() {
		return memberid;
	}
	
}
