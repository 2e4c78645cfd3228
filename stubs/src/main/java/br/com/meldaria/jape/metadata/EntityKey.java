// Stand-in for the ERP host's entity key (not the real product): the fields of an entity's primary key.
package br.com.meldaria.jape.metadata;

import java.util.List;

public class EntityKey {
	private final List<EntityKeyMember> members;

	public EntityKey(List<EntityKeyMember> members) {
		this.members = members;
	}

	public List<EntityKeyMember> getMembers() {
		return members;
	}
}
