/*
 * Server reply that carries a result code and one page of poems in datas.
 */
package com.velrinix.rpc;

import com.velrinix.entity.Music;

import java.util.List;

public class MusicRpc extends RpcSerializable {
	private List<Music> datas;

	public List<Music> getDatas() {
		return datas;
	}

	public void setDatas(List<Music> datas) {
		this.datas = datas;
	}
}
