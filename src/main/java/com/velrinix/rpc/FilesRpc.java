/*
 * Server reply that carries a result code and one page of files in datas.
 */
package com.velrinix.rpc;

import com.velrinix.entity.Files;

import java.util.List;

public class FilesRpc extends RpcSerializable {
	private List<Files> datas;

	public List<Files> getDatas() {
		return datas;
	}

	public void setDatas(List<Files> datas) {
		this.datas = datas;
	}
}
