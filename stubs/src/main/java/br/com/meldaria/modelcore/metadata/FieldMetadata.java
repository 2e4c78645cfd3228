// Stand-in for the ERP host's field metadata (not the real product): a field of an entity as the data dictionary
// tables describe it (its TDDCAM row, its options in TDDOPC, its properties in TDDPCO, its lookup link in TDDLIG).
package br.com.meldaria.modelcore.metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FieldMetadata {
	// Entity types (the Jape type of the field's value)
	private static final int TYPE_TIMESTAMP = 0;
	private static final int TYPE_STRING = 1;
	private static final int TYPE_INTEGER = 2;
	private static final int TYPE_DECIMAL = 3;
	private static final int TYPE_BINARY = 4;
	private static final int TYPE_DATE = 5;

	private final BigDecimal id;
	private final String name;
	private final String description;
	private final String userType;
	private final String presentationType;
	private final int order;
	private final boolean presentation;
	private final boolean primaryKey;
	private final boolean calculado;
	private final boolean searchable;
	private final boolean visibleSearchGrid;
	private boolean visible;
	private final String searchMetadata;
	private final Collection<FieldOption> options = new ArrayList<FieldOption>();
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public FieldMetadata(BigDecimal id, String name, String description, String userType, String presentationType,
			int order, boolean presentation, boolean primaryKey, boolean calculado, boolean searchable, boolean visibleSearchGrid,
			boolean visible, String searchMetadata) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.userType = userType;
		this.presentationType = presentationType;
		this.order = order;
		this.presentation = presentation;
		this.primaryKey = primaryKey;
		this.calculado = calculado;
		this.searchable = searchable;
		this.visibleSearchGrid = visibleSearchGrid;
		this.visible = visible;
		this.searchMetadata = searchMetadata;
	}

	/** NUCAMPO. */
	public BigDecimal getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The field's label. */
	public String getDescription() {
		return description;
	}

	/** The dictionary's type (TIPCAMPO): I integer, F decimal, S text, D date, H date and time, T time, B binary, C long text. */
	public String getUserType() {
		return userType;
	}

	/** The Jape type of the value: 0 date and time, 1 text, 2 integer, 3 decimal, 4 binary, 5 date. */
	public int getEntityType() {
		if (userType == null)
			return TYPE_STRING;
		switch (userType) {
		case "I":
			return TYPE_INTEGER;
		case "F":
			return TYPE_DECIMAL;
		case "D":
			return TYPE_DATE;
		case "H":
		case "T":
			return TYPE_TIMESTAMP;
		case "B":
			return TYPE_BINARY;
		default:
			return TYPE_STRING;
		}
	}

	/** How the screen shows it (TIPOAPRESENTACAO), e.g. I image. */
	public String getPresentationType() {
		return presentationType;
	}

	public int getOrder() {
		return order;
	}

	/** Whether it is the entity's description (presentation) field. */
	public boolean isPresentation() {
		return presentation;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isCalculado() {
		return calculado;
	}

	public boolean canSearch() {
		return searchable;
	}

	public boolean isVisibleSearchGrid() {
		return visibleSearchGrid;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The entity (instance) this field looks its value up in, through a to-one link of the dictionary; null if none. */
	public String getSearchMetadata() {
		return searchMetadata;
	}

	public Collection<FieldOption> getOptions() {
		return options;
	}

	/** A property of the field (TDDPCO), e.g. UIType, mascaraHierarquia; null when not set. */
	public String getProperty(String name) {
		return properties.get(name);
	}

	void addOption(FieldOption option) {
		options.add(option);
	}

	void putProperty(String name, String value) {
		properties.put(name, value);
	}
}
