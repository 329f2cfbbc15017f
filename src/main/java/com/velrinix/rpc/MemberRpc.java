/*
 * Server reply that carries a result code and one page of members in datas.
 */
package com.velrinix.rpc;

import com.velrinix.entity.Member;

import java.util.List;

public class MemberRpc extends RpcSerializable {
	private List<Member> datas;

	public List<Member> getDatas() {
		return datas;
	}

	public void setDatas(List<Member> datas) {
		this.datas = datas;
	}
}
