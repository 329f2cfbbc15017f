/*
 * Remote calls that page a member's files and delete one file by id.
 */
package com.velrinix.dao;

import com.velrinix.rpc.FilesRpc;
import com.velrinix.rpc.RpcSerializable;

public interface FilesDao {
	FilesRpc pageByUser(int catalog, int memberid, int pagesize, int page);

	RpcSerializable deleteByid(int id);
}
