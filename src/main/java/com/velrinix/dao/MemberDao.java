package com.velrinix.dao;

import com.velrinix.entity.Member;
import com.velrinix.rpc.MemberRpc;
import com.velrinix.rpc.MemberRpcSerializable;
import com.velrinix.rpc.RpcSerializable;

public interface MemberDao {
	MemberRpc pageByMemberTime(int pagesize, int page);

	RpcSerializable updateKey(int id, String key, String value);

	Member findById(int id);

	/** The member id of this device, new on its first call. */
	MemberRpcSerializable buildId(String deviceid);
}
