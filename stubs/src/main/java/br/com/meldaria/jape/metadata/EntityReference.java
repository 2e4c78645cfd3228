// Stand-in for the ERP host's entity reference (not the real product): a named relation from one entity to
// another, joined by pairs of fields (local = target); relation type 0 is to-one, 1 is to-many.
package br.com.meldaria.jape.metadata;

import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;

import java.util.ArrayList;
import java.util.List;

public class EntityReference {
	public static final int TO_ONE = 0;
	public static final int TO_MANY = 1;

	private final String name;
	private final String targetEntity;
	private final List<DynamicReferenceLink> members = new ArrayList<DynamicReferenceLink>();
	private final int relationType;
	private final String criteria;

	public EntityReference(String name, String targetEntity, List<String[]> members, int relationType, String criteria) {
		this.name = name;
		this.targetEntity = targetEntity;
		for (String[] m : members)
			this.members.add(new DynamicReferenceLink(m[0], m[1]));
		this.relationType = relationType;
		this.criteria = criteria;
	}

	public String getName() {
		return name;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	/** The pairs of fields (local field, target field) that join the two entities. */
	public List<DynamicReferenceLink> getMembers() {
		return members;
	}

	public int getRelationType() {
		return relationType;
	}

	public String getCriteria() {
		return criteria;
	}
}
