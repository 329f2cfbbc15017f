package com.velrinix.dao;

import com.velrinix.rpc.MusicRpc;
import com.velrinix.rpc.RpcSerializable;

public interface MusicDao {
	MusicRpc pageBySpecialTop(int special, int catalog, int pagesize, int page);

	/** Counts one offline copy of the poem. */
	RpcSerializable down(int id);
}
